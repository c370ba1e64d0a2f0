package m.client.android.library.core.utils;

import android.os.Environment;

import java.io.File;

import mobile.client.android.library.core.common.AppConfig;

/**
 * 저장 공간 크기 (byte)
 */
public class MemoryUtils {

	private static File internal() {
		return AppConfig.getInstance().getContext().getFilesDir();
	}

	private static File external() {
		return Environment.getExternalStorageDirectory();
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalMemoryAvailable() {
		return isExternalStorageAvailable();
	}

	public static long getAvailableInternalMemory() {
		return internal().getUsableSpace();
	}

	public static long getAvailableInternalMemorySize() {
		return getAvailableInternalMemory();
	}

	public static long getAvailableExternalMemory() {
		return isExternalStorageAvailable() ? external().getUsableSpace() : 0;
	}

	public static long getAvailableExternalMemorySize() {
		return getAvailableExternalMemory();
	}

	public static long getAvailableMemorySize() {
		return getAvailableExternalMemory();
	}

	public static long getTotalMemorySize() {
		return isExternalStorageAvailable() ? external().getTotalSpace() : 0;
	}
}
