/*
 * Shows a document page in a WebView and downloads a file into the public Downloads directory on
 * request. The launching intent supplies the page URL, the download source ("origin"), the target
 * file name and two texts for the progress dialog. The download button starts a DownloadTask. Its
 * onPreExecute opens a DownloadProgressDialog, doInBackground streams the source into the file
 * while publishing percentages that onProgressUpdate shows, and onPostExecute closes the dialog
 * and warns on failure. The progressDialog field is shared between the task and onDestroy, which
 * also closes a dialog that is still showing.
 */
package kr.go.galrovel.implementation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import kr.go.galrovel.R;

public class DocumentViewerActivity extends Activity {

	/**
	 * Set by each DownloadTask's onPreExecute, so a second tap replaces the reference to an
	 * earlier dialog; read by the task callbacks and by onDestroy.
	 */
	DownloadProgressDialog progressDialog;
	public String showMsg;
	public String storagePos;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    Intent popupIntent = getIntent(); 
	    final String url = popupIntent.getStringExtra("url");
	    final String origin = popupIntent.getStringExtra("origin");
	    final String fileName = popupIntent.getStringExtra("fileName");
	    showMsg = popupIntent.getStringExtra("showMsg");
	    storagePos = popupIntent.getStringExtra("storagePos");

		// The no-title feature must be requested before setContentView; clearing the translucent
		// flag and enabling system bar backgrounds lets the black status bar color take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    Window window = getWindow();
	    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    window.setStatusBarColor(Color.parseColor("#000000"));
		
		setContentView(R.layout.activity_document_viewer);
		
		WebView docViewer = (WebView) findViewById(R.id.docViewer);
		WebSettings docViewerSettings = docViewer.getSettings();
		docViewerSettings.setJavaScriptEnabled(true);
		docViewer.loadUrl(url);
		
		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		Button downloadBtn = (Button) findViewById(R.id.downloadBtn);
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DownloadTask task = new DownloadTask();
				// The origin extra is passed first and is the address downloaded from; fileName is
				// the third parameter and names the file inside Downloads.
				task.execute(origin, url, fileName);
			}
		});
	}

	/**
	 * Used from the task's finally block: a null stream, left when the failure came before it was
	 * opened, is skipped, and a close error is only printed so it cannot change the task's result.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			try {                    
				progressDialog.dismiss();          
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	

	private class DownloadTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				File targetFile = new File(downloadDir, params[2]);
				// The name must resolve inside Downloads: "report.pdf" passes, while
				// "../report.pdf" resolves to the parent directory and is rejected. The added
				// separator also rejects a sibling such as Downloads2 whose path merely starts
				// with the same text.
				if (!targetFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid file name: " + params[2]);
				}

				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();
				// Only the length is read from this connection; url.openStream below opens a
				// second connection for the bytes.
				connection.connect();
				// getting file length
				int lenghtOfFile = connection.getContentLength();
	 
				// input stream to read file - with 8k buffer
				inputStream = new BufferedInputStream(url.openStream(), 8192);
				
				// output stream to write file
				outputStream = new FileOutputStream(targetFile);
	 
				byte data[] = new byte[1024];
	 
				long total = 0;
				int count = 0;
	 
				while ((count = inputStream.read(data)) != -1) {
					total += count;
					// publishing the progress....
					if (lenghtOfFile > 0) {
						// total is a long, so total*100 cannot overflow for large files; 512 bytes
						// read of 2048 gives "25". A length of 0 or -1 (unknown) publishes no
						// progress at all.
						publishProgress(""+(int)((total*100) / lenghtOfFile));
					}
	 
					// writing data to file
					outputStream.write(data, 0, count);
				}
	 
				// flushing output
				outputStream.flush();
	 
				// closing streams
				outputStream.close();
				inputStream.close();
	 
			} catch (Exception e) {
				// Any failure is logged and reported through a non-null result, so onPostExecute
				// closes the dialog and tells the user.
				Log.e("Error:", "Download failed", e);
				return "error";
			} finally {
				// Closes whatever is still open after a failure or an early exit; the normal path
				// has already closed both streams above.
				closeQuietly(outputStream);
				closeQuietly(inputStream);
			}
			// Null signals success; onPostExecute warns only on a non-null result.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog may already be gone through a touch outside it or onDestroy; a dismiss
			// that fails with IllegalArgumentException is only printed.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {                    
					progressDialog.dismiss();          
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			if (result != null) {
				Toast.makeText(DocumentViewerActivity.this, "다운로드에 실패했습니다.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// progressDialog is set in onPreExecute, which runs before any progress update; the
			// percentage travels as text and is parsed back here.
			progressDialog.progressBar.setProgress(Integer.parseInt(values[0]));
			progressDialog.percentText.setText(values[0]+"%");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new DownloadProgressDialog(DocumentViewerActivity.this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.show();
			progressDialog.messageText.setText(showMsg);
			progressDialog.storagePosText.setText(storagePos);
		}
		
	}
	
}
