/*
 * Downloads one file from a URL into the public Downloads directory while DownloadProgressDialog
 * shows progress, then closes itself. onCreate reads the url, fileName, showMsg and storagePos
 * extras and starts DownloadTask. onPreExecute shows the dialog, doInBackground streams the file
 * and publishes percentages, and onProgressUpdate moves the bar. onPostExecute dismisses the
 * dialog, shows a toast on failure and finishes the activity.
 */
package kr.go.galrovel.implementation;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import kr.go.galrovel.R;

public class TransparentActivity extends Activity {

    public String message;
    public String storagePath;
    /**
     * Created in onPreExecute, then read by onProgressUpdate, onPostExecute and onDestroy.
     */
    DownloadProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // FLAG_DIM_BEHIND with a dimAmount of 0.1 dims the content behind this window by a tenth.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = (float) 0.1;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.activity_transparent);
        getWindow().getAttributes().width = 0;
        getWindow().getAttributes().height = 0;

        Intent ReceivedIntent = getIntent();
        String url = ReceivedIntent.getStringExtra("url");
        String fileName = ReceivedIntent.getStringExtra("fileName");
        message = ReceivedIntent.getStringExtra("showMsg");
        storagePath = ReceivedIntent.getStringExtra("storagePos");

        // url and fileName arrive in doInBackground as disingArgs[0] and disingArgs[1]. A missing
        // url makes the URL constructor throw, which ends in the failure toast.
        new DownloadTask().execute(url, fileName);

    }

    private class DownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... disingArgs) {
            int count;
            try {
                URL url = new URL(disingArgs[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // The length is -1 when the server does not send it, and then no progress is
                // published.
                int lenghtOfFile = connection.getContentLength();

                // url.openStream opens a second connection for the data; the first connection
                // supplied only the length.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                File downloadDir = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                File targetFile = new File(downloadDir + "/" + disingArgs[1]);
                String downloadDirPath = downloadDir.getCanonicalPath();
                // The canonical target must lie strictly inside Downloads. A name such as "../x"
                // resolves outside and is rejected, and the trailing separator also rejects a name
                // that resolves to the directory itself.
                if (!targetFile.getCanonicalPath().startsWith(downloadDirPath + File.separator)) {
                    input.close();
                    throw new IOException("Invalid file name: " + disingArgs[1]);
                }

                OutputStream output = null;
                try {
                output = new FileOutputStream(targetFile);
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (lenghtOfFile > 0) {
                        // total is a long, so total * 100 cannot overflow. For example, 512000 of
                        // 1024000 bytes gives "50". A value is sent for every 1024-byte chunk, so
                        // the same percentage can repeat.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                } finally {
                    if (output != null) {
                        output.close();
                    }
                    input.close();
                }

            } catch (Exception e) {
                // Any failure, including a rejected file name, is logged here. onPostExecute
                // still runs, tells the user, and closes the activity.
                Log.e("Error:", "" + e.getMessage());
                // A non-null return means failure and becomes the toast text; null means success.
                return "다운로드에 실패했습니다.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is cancelable, so the user may already have closed it; isShowing avoids
            // dismissing it twice.
            if (progressDialog!= null && progressDialog.isShowing()) {

                try {
                    progressDialog.dismiss();

                } catch ( IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }

            if (result != null) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
            // The activity finishes after success and after failure alike.
            finish();

        }
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The string parsed here is the integer percentage produced in doInBackground.
            progressDialog.progressBar.setProgress(Integer.parseInt(values[0]));
            progressDialog.percentText.setText(values[0] + "%");

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new DownloadProgressDialog(TransparentActivity.this);
            // No cancel listener is set, so closing the dialog hides it without stopping the
            // download task.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            // show() must come before these setText calls, because the dialog assigns its view
            // fields in onCreate.
            progressDialog.show();
            progressDialog.messageText.setText(message);
            progressDialog.storagePosText.setText(storagePath);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing when the activity is destroyed, for example
        // after a back press during the download.
        if (progressDialog!= null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();

            } catch ( IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

}
