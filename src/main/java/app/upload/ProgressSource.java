/*
 * Okio source that DownloadClient.ProgressResponseBody places under each download body. Every read
 * adds its byte count to bytesRead and posts a DismissDialogTask to the main thread 100 ms later.
 * When the delegate returns -1 for end of stream, it also dismisses the activity's progress dialog
 * at once.
 */
package app.upload;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import mobile.client.utils.communication.ActivityForImageView;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

public class ProgressSource extends ForwardingSource {
    public final DownloadClient.ProgressResponseBody body;
    public long bytesRead = 0;

    public ProgressSource(DownloadClient.ProgressResponseBody body, Source delegate) {
        super(delegate);
        this.body = body;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        long read = super.read(sink, byteCount);
        // -1 marks end of stream and is not added. For example, reads of 8192, 4000 and -1 leave
        // bytesRead at 12192.
        bytesRead += read != -1 ? read : 0;

        DownloadClient.ProgressListener listener = body.progressListener;
        body.body.contentLength();
        boolean done = read == -1;

        DismissDialogTask dtask = new DismissDialogTask ((ViewRef)listener, done);
        new Handler(Looper.getMainLooper()).postDelayed(dtask, 100);

        if (done) {
            ActivityForImageView v = ((ViewRef) listener).view;
            if (v.progressDialog != null && v.progressDialog.isShowing()) {
                try {
                    v.progressDialog.dismiss();
                } catch(IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return read;
    }
}
