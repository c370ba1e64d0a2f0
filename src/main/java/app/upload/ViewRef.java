/*
 * Wraps the image activity as a DownloadClient.ProgressListener so ProgressSource and
 * DismissDialogTask can reach its progressDialog.
 */
package app.upload;

import mobile.client.utils.communication.ActivityForImageView;

public class ViewRef implements DownloadClient.ProgressListener {

    public final ActivityForImageView view;

    public ViewRef(ActivityForImageView view) {
        this.view = view;
    }
}
