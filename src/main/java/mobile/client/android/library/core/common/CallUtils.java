package mobile.client.android.library.core.common;

import android.content.Intent;
import android.net.Uri;

/**
 * 전화 걸기
 */
public class CallUtils {

	/** number 로 바로 전화를 건다 (CALL_PHONE 권한 필요) */
	public static void call(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppConfig.getInstance().getContext().startActivity(intent);
	}
}
