package m.client.android.library.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 사진 파일의 EXIF 회전 각도를 읽고 이미지를 돌린다
 */
public class BitmapRotationHelper {

	public BitmapRotationHelper(Context context) {
	}

	public int getRotation(String path) {
		return ContentUtil.getFileOrientation(path);
	}

	/** degrees 만큼 돌린 이미지. 0 이거나 bitmap 이 null 이면 그대로 */
	public Bitmap rotate(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
