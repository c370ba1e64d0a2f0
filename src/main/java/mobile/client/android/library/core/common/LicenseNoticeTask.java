/*
 * When run, builds and shows a notice dialog that the user cannot cancel on the given activity.
 * Its confirm button hands control to DismissClickListener, which reads this task's reporter,
 * activity and proceed fields.
 */
package mobile.client.android.library.core.common;

import android.app.Activity;
import android.app.AlertDialog;

import m.client.android.library.core.utils.ContentUtil;

class LicenseNoticeTask implements Runnable {

	final AppConfig reporter;
	final Activity activity;
	/**
	 * This flag decides whether confirming the dialog moves on to the start page or just closes
	 * it.
	 */
	final boolean proceed;

	LicenseNoticeTask(AppConfig reporter, Activity activity, boolean proceed) {
		this.reporter = reporter;
		this.activity = activity;
		this.proceed = proceed;
	}

	@Override
	public void run() {

		// Local variables
		AlertDialog.Builder checkNotice = null;
		String msg = "이 버전은, 교육 목적 또는 개인 학습 목적에 한정하는 라이선스이므로, 상용서비스를 할 수 없습니다.\n"
				+ " 문의 : (주)예시회사  / 000-0000-0000";

		// Create checking dialog
		checkNotice = new AlertDialog.Builder(ContentUtil.getDialogContext(this.activity));
		// Back presses cannot close the dialog, so closing it normally goes through the confirm
		// button and its proceed check.
		checkNotice.setCancelable(false);
		checkNotice.setTitle("알림");
		checkNotice.setMessage(msg);

		checkNotice.setPositiveButton("확인", new DismissClickListener(this));

		// Display dialog
		checkNotice.show();
	}
}
