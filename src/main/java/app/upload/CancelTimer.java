/*
 * When its countdown ends, marks the upload's report as "cancel", tells the listener it finished,
 * and then cancels every call on ApiClient's shared client. httpClient is non-null only after
 * ApiClient.getRetrofit has run, which UploadClient's constructor does.
 */
package app.upload;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class CancelTimer extends CountDownTimer {
    public final UploadClient uploader;

    public CancelTimer(UploadClient uploader, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.uploader = uploader;
    }
    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        Handler handler = new Handler(Looper.getMainLooper());
        uploader.report.result = "cancel";
        uploader.listener.onFinished();
        Log.i("dddddddddd", "dddddd DataUploader cancelFileTransfer");
        ApiClient.httpClient.dispatcher().cancelAll();
    }
}
