package kr.go.galrovel.util;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobile.client.android.library.core.common.AppConfig;

/**
 * Saves a bitmap for sharing with another app.
 */
public class ImageSaver {

	/**
	 * Writes the bitmap as a JPEG under the app's cache folder "share" and returns its content://
	 * address from the app's FileProvider, or null when there is no bitmap or it cannot be written.
	 */
	public static String saveBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Context context = AppConfig.getInstance().getContext();
		File dir = new File(context.getCacheDir(), "share");
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return FileProvider.getUriForFile(context, "kr.go.galrovel.provider", file).toString();
	}
}
