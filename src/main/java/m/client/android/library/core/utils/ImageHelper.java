/*
 * Holds one BitmapRotationHelper and passes rotate to it, so a null bitmap or a multiple of 360
 * comes back unchanged.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 이미지 회전
 */
public class ImageHelper {

	private final BitmapRotationHelper helper;

	public ImageHelper(Context context) {
		helper = new BitmapRotationHelper(context);
	}

	public Bitmap rotate(Bitmap bitmap, int degrees) {
		return helper.rotate(bitmap, degrees);
	}
}
