/*
 * Runnable that ProgressSource posts to the main thread; it closes the image activity's progress
 * dialog once the download stream is exhausted. When dismissOnDone is false, it does nothing.
 */
package app.upload;

import android.app.Dialog;

import mobile.client.utils.communication.ActivityForImageView;

public class DismissDialogTask implements Runnable {

    public final ViewRef holder;
    public final boolean dismissOnDone;

    public DismissDialogTask(ViewRef holder, boolean dismissOnDone) {
        this.holder = holder;
        this.dismissOnDone = dismissOnDone;
    }

    @Override
    public void run() {
        // When reading is finished, dismiss the dialog.
        if (dismissOnDone) {
            ActivityForImageView v = holder.view;
            Dialog dialog = v.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                // Dialog.dismiss throws IllegalArgumentException when the dialog's window is no
                // longer attached, so the exception is printed instead of escaping the main
                // thread.
                try {
                    v.progressDialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
