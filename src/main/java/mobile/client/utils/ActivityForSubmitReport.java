/*
 * Runs an upload in a small, dimmed, dialog-sized activity. onCreate reads file paths, form data
 * and target URLs from the launching Intent, then starts either uploadFiles or uploadData through
 * FileUploader. Listener callbacks drive the shared widgets: updateProgress sets the bar and
 * percent text, and onStatus sets the message and button visibility. The resend button either
 * restarts the same upload or cancels it, depending on whether the close button is showing.
 */
package mobile.client.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityForSubmitReport extends Activity {

	/**
	 * Both codes come from the class hash. RESULT_CODE is that hash plus 3, and it is the code the
	 * close handler passes to setResult.
	 */
	public static int requestCode = ActivityForSubmitReport.class.hashCode();
	public static int RESULT_CODE = ActivityForSubmitReport.class.hashCode() + 3;

	/**
	 * Stays null unless onCreate parses at least one path. The resend handler checks it to choose
	 * between a file upload and a data-only upload.
	 */
	private File[] filesToUpload;
	private String userInputData = "";
	private String callbackUrl;
	private String fileUrl;
	private String dataUrl;
	
	/**
	 * Both start empty and are read by the close handler. A result equal to cancel makes that
	 * handler finish without setting a result.
	 */
	public String statementNo = "";
	public String result = "";

	private ProgressBar progressBar;
	private TextView statusMsg;
	private TextView percentMsg;
	private LinearLayout btnContainer;
	private Button closeButton;
	private Button resendButton;

	/**
	 * Each upload call replaces this, so cancelUpload reaches only the most recently started
	 * uploader.
	 */
	private FileUploader uploader;


	private void cancelUpload() {
		if (uploader != null) {
			uploader.cancel();
		}
	}

	
	/**
	 * Sends only the data to dataUrl. A status that is not done shows msg and param, reveals the
	 * button container and relabels the resend button.
	 */
	private void uploadData(String data) {

		btnContainer.setVisibility(View.INVISIBLE);
		statusMsg.setText("");
		percentMsg.setText("0%");

		uploader = new FileUploader();
		uploader.send(this, dataUrl, data,
			new FileUploader.UploadListener() {
				@Override
				public void onStatus(String msg, String param, boolean done, boolean success) {
					if (done) {
						statusMsg.setText(msg);
					} else {
						statusMsg.setText(msg);
						percentMsg.setText(param);
						btnContainer.setVisibility(View.VISIBLE);
						resendButton.setText("재전송");
						resendButton.setVisibility(View.VISIBLE); // 재전송
					}
				}

				@Override
				public void onCancel() {
					// Reuses the close handler, so cancelling ends the screen the same way
					// pressing close would.
					closeButton.performClick();
				}

				@Override
				public void onComplete(final String[] results) {
					for (int i = 0; i < results.length; i++) {
						String value = results[i];
					}
					updateProgress(100, 100);
				}

				@Override
				public void onProgress(int pos, int max, int level) {
					updateProgress(pos, max);
				}

				@Override
				public void onError() {

				}
			});

	}


	/**
	 * Sends the files to fileUrl under the form field name file, with the data and dataUrl. A done
	 * and successful status hides every button and leaves only the message. A status that is not
	 * done shows both resend and close.
	 */
	private void uploadFiles(File[] files, String data) {

		statusMsg.setText("");
		percentMsg.setText("0%");

		uploader = new FileUploader();
		uploader.sendFiles(this, fileUrl, dataUrl, "file", files, data,
				new FileUploader.UploadListener() {
					@Override
					public void onStatus(String msg, String param, boolean done, boolean success) {
						if (done) {
							statusMsg.setText(msg);
							if (success) {
								btnContainer.setVisibility(View.INVISIBLE);
								resendButton.setVisibility(View.GONE);
								closeButton.setVisibility(View.GONE);
							}
						} else {
							statusMsg.setText(msg);
							percentMsg.setText(param);
							btnContainer.setVisibility(View.VISIBLE);
							resendButton.setText("재전송");
							resendButton.setVisibility(View.VISIBLE); // 재전송
							closeButton.setVisibility(View.VISIBLE); // 닫기
						}
					}

					@Override
					public void onCancel() {
						closeButton.performClick();
					}

					@Override
					public void onComplete(final String[] results) {
						updateProgress(100, 100);
					}

					@Override
					public void onProgress(int pos, int max, int level) {
						updateProgress(pos, max);
					}

					@Override
					public void onError() {

					}
				});

		// Runs as soon as sendFiles returns, with close hidden. Until a status shows close again,
		// a resend click goes to cancelUpload.
		btnContainer.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.GONE); // 닫기

	}


	public void updateProgress(int pos, int max) {
		// Widening to long keeps pos * 100 from overflowing int. For example, pos 3 and max 8 give
		// 300 / 8 = 37, shown as 37%; max 0 gives 0%.
		int percent = max > 0 ? (int) ((long) pos * 100 / max) : 0;
		percentMsg.setText(percent + "%");
		progressBar.setProgress(percent);
	}


	/**
	 * Back presses are ignored, so the screen ends through the close handler.
	 */
	@Override
	public void onBackPressed() {}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.2f;
		getWindow().setAttributes(lp);

		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth=dm.widthPixels;
		Double screenDpi = Double.valueOf(dm.densityDpi);

		// Width is 90% of the screen, e.g. 972 px on a 1080 px display. Height is 170 dp in
		// pixels, e.g. 480 dpi gives 480 / 160 * 170 = 510 px.
		getWindow().setLayout((int)(screenWidth * 0.90), (int)((screenDpi/160) * 170)); 

		setContentView(LayoutId.activity_for_submit_report);

		progressBar = findViewById(ViewId.progress);
		statusMsg = findViewById(ViewId.statusMsg);
		percentMsg = findViewById(ViewId.percentMsg);

		btnContainer = findViewById(ViewId.btnContainer);
		closeButton = findViewById(ViewId.close);
		resendButton = findViewById(ViewId.resend);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (result.equals("cancel")) {
					finish();
				}else {
					// The extras use the key sttemntNo for the statement number, and setResult
					// comes before finish so the caller receives them.
					Intent intent = new Intent();
					intent.putExtra("result", result);
					intent.putExtra("sttemntNo", statementNo);
					intent.putExtra("callback", callbackUrl);
					setResult(RESULT_CODE, intent);
					finish();
				}
			}
		});
		
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While close is visible, a click relabels this button and restarts the same
				// upload with the saved data. While close is hidden, a click cancels the running
				// upload.
				if (closeButton.getVisibility() == View.VISIBLE) {
					resendButton.setText("취소");

					// Without files to upload, only the data is sent again
					if (filesToUpload != null && filesToUpload.length > 0) {
						uploadFiles(filesToUpload, userInputData);
					}else {
						uploadData(userInputData);
					}
				}else {
					cancelUpload();
				}
			}
		});


		Intent intent = getIntent();
		String filesData = intent.getStringExtra("filesToUpload");
		userInputData = intent.getStringExtra("userInputData");
		callbackUrl = intent.getStringExtra("callback");
		fileUrl = intent.getStringExtra("urlToSaveFile");
		dataUrl = intent.getStringExtra("urlToSaveData");

		// filesToUpload is read as a JSON array of path strings. A JSONException is only logged
		// and leaves the list empty, which leads to a data-only upload.
		ArrayList<String> files = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(filesData);
			for (int i = 0; i < jsonArray.length(); i++) {
				files.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (files.size() > 0) {
			filesToUpload = new File[files.size()];
			for (int i = 0; i < files.size(); i++) {
				filesToUpload[i] = new File(files.get(i));
			}
			uploadFiles(filesToUpload, userInputData);
		}else {
			uploadData(userInputData);
		}
	}

	


}
