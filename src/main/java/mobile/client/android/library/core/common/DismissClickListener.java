/*
 * Handles the notice dialog's confirm button. It opens the start page for the owner's activity
 * only when the owning task was built with proceed set to true.
 */
package mobile.client.android.library.core.common;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

	private final LicenseNoticeTask owner;

	DismissClickListener(LicenseNoticeTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reads the owner's fields on each click, so the listener needs no state of its own beyond
		// the task reference.
		if (this.owner.proceed == true) {
			this.owner.reporter.openStartPage(this.owner.activity);
		}
	}
}
