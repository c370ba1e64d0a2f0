/*
 * Reports the running SDK level and whether the screen size class counts as a tablet.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * 기기 종류와 OS 버전
 */
public class DeviceUtils {

	/** "TABLET" 또는 "PHONE" */
	public static String getDeviceType(Context context) {
		// The mask keeps only the size bits of screenLayout, so large and xlarge screens give
		// TABLET, and small or normal give PHONE.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "TABLET" : "PHONE";
	}

	public static int getOsVersion() {
		return Build.VERSION.SDK_INT;
	}
}
