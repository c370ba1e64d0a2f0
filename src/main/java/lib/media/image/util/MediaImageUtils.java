package lib.media.image.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Helpers for an image the camera saved into the media store: its file path, a small thumbnail
 * and that thumbnail as Base64 text.
 */
public class MediaImageUtils {

	/**
	 * The file path of the image named displayName in the media-store folder (bucket) named
	 * bucketName. The path is read from the media store; when it has none, it is built from the
	 * shared folder of that name.
	 */
	@SuppressWarnings("deprecation")
	public static String getImagePath(Context context, String bucketName, String displayName) {
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media.DATA},
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? AND " + MediaStore.Images.Media.DISPLAY_NAME + " = ?",
					new String[]{bucketName, displayName}, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (path == null || path.length() == 0) {
			File dir = bucketName == null
					? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					: Environment.getExternalStoragePublicDirectory(bucketName);
			path = new File(dir, displayName).getAbsolutePath();
		}
		return path;
	}

	/**
	 * Decodes the image at path scaled so that its longer side is size pixels, turned by
	 * orientation degrees. Returns null when the file cannot be decoded.
	 */
	public static Bitmap createThumbnail(String path, int size, int orientation) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int longer = Math.max(bounds.outWidth, bounds.outHeight);
		if (longer <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (longer / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		if (decoded == null) {
			return null;
		}
		float scale = (float) size / Math.max(decoded.getWidth(), decoded.getHeight());
		Matrix matrix = new Matrix();
		if (scale < 1f) {
			matrix.postScale(scale, scale);
		}
		if (orientation != 0) {
			matrix.postRotate(orientation);
		}
		Bitmap thumbnail = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
		if (thumbnail != decoded) {
			decoded.recycle();
		}
		return thumbnail;
	}

	/**
	 * The bitmap as JPEG bytes in Base64 text, or "" for no bitmap.
	 */
	public static String toBase64(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
