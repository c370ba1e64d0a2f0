package m.client.android.library.core.utils;

import android.Manifest;
import android.content.pm.PackageManager;

/**
 * 브리지 메소드가 실행 전에 받아야 하는 권한
 */
public class PermissionUtils {

	private static final String[] CAMERA = { Manifest.permission.CAMERA };
	private static final String[] AUDIO = { Manifest.permission.RECORD_AUDIO };
	private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	/** 메소드에 필요한 권한, 없으면 null */
	public static String[] getRequiredPermissions(String method) {
		switch (method) {
		case "wn2MediaCamera":
		case "wn2TakePhoto":
		case "wnTakePhoto":
		case "wn2TakeMovie":
		case "wnTakeMovie":
			return CAMERA;
		case "wn2MediaRecord":
		case "wn2MediaTakeVoice":
		case "wnTakeVoice":
			return AUDIO;
		case "wn2PluginLocationGetCurrentPosition":
			return LOCATION;
		default:
			return null;
		}
	}

	public static boolean isAllGranted(int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
