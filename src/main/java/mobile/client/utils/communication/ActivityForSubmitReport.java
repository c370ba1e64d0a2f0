/*
 * Runs a small dimmed, dialog-style activity that uploads a report and returns its outcome to the
 * caller. The filesToUpload JSON array of paths picks the path: with at least one entry, the files
 * go through uploadFiles; otherwise only the userInputData text goes through uploadData. Both
 * methods configure a fresh UploadClient whose listener drives the status text, the percentage,
 * the progress bar and the button visibility. The close button ends the activity and, unless
 * result is "cancel", hands back result, statementNo and callback with RESULT_CODE. The resend
 * button restarts the same upload when close is visible and cancels the running one otherwise.
 */
package mobile.client.utils.communication;

import kr.go.galrovel.R;
import app.upload.CancelTimer;
import app.upload.UploadClient;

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
	 * Both codes come from the class hash code, so they are stable within one process run but are
	 * not fixed numbers; the result code is the request code plus 3.
	 */
	public static int REQUEST_CODE = ActivityForSubmitReport.class.hashCode();
	public static int RESULT_CODE = ActivityForSubmitReport.class.hashCode() + 3;

	public File[] files;

	public ProgressBar progressBar;

	public TextView statusView, percentView;

	public Button closeButton, resendButton;

	public LinearLayout buttonContainer;

	/**
	 * result is what the close button reports back, and the value "cancel" makes it finish without
	 * setting a result.
	 */
	public String userInput = "", statementNo = "", result = "", callback, urlToSaveFile, urlToSaveData;

	public UploadClient uploader;

	/**
	 * The back press is swallowed, so the activity ends only through close, directly or through
	 * performClick from the listeners.
	 */
	@Override
	public void onBackPressed() {

		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 타이틀 바 없애기
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 백그라운드 흐리게
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// Dims the content behind the window by 20 percent.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		layoutParams.dimAmount = 0.2f;
		this.getWindow().setAttributes(layoutParams);

		// 사이즈 조절
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels;
		double screenDensity = dm.densityDpi;

		// Width is 90 percent of the screen. Height is 170 dp converted to pixels, for example 170
		// × 480 / 160 = 510 px on a 480 dpi screen.
		this.getWindow().setLayout((int)(screenWidth * .9), (int)(170 * (screenDensity / 160)));

		this.setContentView(R.layout.activity_for_submit_report);

		progressBar = (ProgressBar)findViewById(R.id.progress);

		statusView = (TextView)findViewById(R.id.statusMsg);
		percentView = (TextView)findViewById(R.id.percentMsg);

		buttonContainer = (LinearLayout)findViewById(R.id.btnContainer);
		closeButton = (Button)findViewById(R.id.close);
		resendButton = (Button)findViewById(R.id.resend);

        closeButton.setOnClickListener(new View.OnClickListener() { // 끝내기 버튼

            public void onClick(View v) {

            	if (result.equals("cancel")) {

            		finish();
				} else {

					Intent intent = new Intent();
					intent.putExtra("result", result);
					intent.putExtra("sttemntNo", statementNo);
					intent.putExtra("callback", callback);

					// RESULT_CODE is passed instead of RESULT_OK, so the caller must compare
					// against this class's code.
					setResult(RESULT_CODE, intent);
					finish();
				}
            } });

        resendButton.setOnClickListener(new View.OnClickListener() { // 재전송 버튼

            public void onClick(View v) {

            	// The close button's visibility stands for the state. When it is visible, a press
            	// restarts the upload from the kept files or text and relabels resend for
            	// cancelling. When it is hidden, the press flags the running uploader as cancelled
            	// and starts a CancelTimer on it.
            	if (closeButton.getVisibility() == View.VISIBLE) {

            		resendButton.setText("취소");

					if (files != null && files.length > 0) {

						uploadFiles(files, userInput);
					} else {

						uploadData(userInput);
					}
				} else {

					if (uploader != null) {

		            	uploader.cancelled = true;
		                new CancelTimer(uploader, 200, 200).start();
					}
				}
            } });

        Intent intent = getIntent();

        String filesToUpload = intent.getStringExtra("filesToUpload");
        userInput = intent.getStringExtra("userInputData");
        callback = intent.getStringExtra("callback");

        urlToSaveFile = intent.getStringExtra("urlToSaveFile"); // 파일에 대한 업로드 요청을 받을 url
        urlToSaveData = intent.getStringExtra("urlToSaveData"); // 문자에 대한 업로드 요청을 받을 url

        ArrayList<String> filePaths = new ArrayList<>();

        // Malformed JSON throws here; the exception is printed and filePaths stays empty, so the
        // text-only upload runs instead.
        try {

			JSONArray jaryFiles = new JSONArray(filesToUpload);

			for (int i = 0; i < jaryFiles.length(); i++) {

				filePaths.add(jaryFiles.getString(i));
			}

		} catch (JSONException e) { e.printStackTrace(); }

        // ************************* 파일 업로드 시작 *******************************
		if (filePaths.size() > 0) {

			// One File per path, in array order, kept in the field so resend can reuse them.
			files = new File[filePaths.size()];

			for (int i = 0; i < files.length; i++) {

				files[i] = new File(filePaths.get(i));
			}

			uploadFiles(files, userInput);

		// ************************* 데이터 업로드 *******************************
		} else {

			uploadData(userInput);
		}
	}

	/**
	 * Text-only upload: the buttons are hidden and totalSize is set to 100, so progress is already
	 * a percentage, then submit sends data to urlToSaveData. A failure message shows the buttons
	 * again with the resend label.
	 */
	public final void uploadData(String data) {

        buttonContainer.setVisibility(View.INVISIBLE); // 버튼들을 감춤

		statusView.setText("");
		percentView.setText("0%");

		uploader = new UploadClient();

		String apiUrlToSaveData = urlToSaveData;

		UploadClient.UploadListener uploadListener =  new UploadClient.UploadListener() {

			@Override
			public void showMessage(String message, String percent, boolean success, boolean btnHide) {

				if (success) {

					statusView.setText(message);

				} else {

					statusView.setText(message);
					percentView.setText(percent);

		            buttonContainer.setVisibility(View.VISIBLE); // 버튼들을 보임
		            resendButton.setText("재전송");
		            resendButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure() {

			}

			@Override
			public void onRetry() {

				// Marks the result ResUpdate and closes through the normal close path, so the
				// caller receives it.
				result = "ResUpdate";

				closeButton.performClick();
			}

			@Override
			public void onFinished() {

				closeButton.performClick();
			}

			@Override
			public void onPathsUpdated(String[] filePath) {

				for (int i = 0; i < filePath.length; i++) {

					String path = filePath[i];
				}

				// Finishing with the returned paths always sets the bar to 100 percent.
				updateProgress(100);
			}

			@Override
			public void onProgress(int currentIndex, int uploadedPercent, int totalFile) {

				// Only the overall percentage is shown; the file index and count are not
				// displayed.
				updateProgress(uploadedPercent);
			}
		};

		uploader.report = ActivityForSubmitReport.this;
		uploader.endpoint = apiUrlToSaveData;
		uploader.listener = uploadListener;
		uploader.jsonParams = data;
		uploader.uploadedSize = 0;
		uploader.totalSize = 100;
		uploader.submit();
	}

	/**
	 * Multi-file upload. currentIndex starts at -1, before the first file, and attachmentPaths
	 * gets one slot per file. totalSize is the sum of the file lengths in bytes, so files of 2 MB
	 * and 3 MB give 5 MB. endpoint still receives the data URL, and the user text goes along as
	 * jsonParams.
	 */
	public final void uploadFiles(File[] files, String params) {

		statusView.setText("");
		percentView.setText("0%");

		uploader = new UploadClient();

		String apiUrlToSaveFile = urlToSaveFile;
		String apiUrlToSaveData = urlToSaveData;

		UploadClient.UploadListener uploadListener =  new UploadClient.UploadListener() {

			@Override
			public void showMessage(String message, String percent, boolean success, boolean btnHide) {

				if (success) {

					statusView.setText(message);

					// btnHide hides both buttons, which leaves no way out until a later failure
					// message shows them again.
					if (btnHide) {

						buttonContainer.setVisibility(View.INVISIBLE); // 버튼들을 감춤
			            resendButton.setVisibility(View.GONE);
			            closeButton.setVisibility(View.GONE);
					}
				} else {

					statusView.setText(message);
					percentView.setText(percent);

		            buttonContainer.setVisibility(View.VISIBLE); // 버튼들을 보임
		            resendButton.setText("재전송");
		            resendButton.setVisibility(View.VISIBLE);
		            closeButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure() {

			}

			@Override
			public void onRetry() {

				result = "ResUpdate";

				closeButton.performClick();
			}

			@Override
			public void onFinished() {

				closeButton.performClick();
			}

			@Override
			public void onPathsUpdated(String[] filePath) {

				updateProgress(100);
			}

			@Override
			public void onProgress(int currentIndex, int uploadedPercent, int totalFile) {

				updateProgress(uploadedPercent);
			}
		};

		uploader.report = ActivityForSubmitReport.this;
		uploader.endpoint = apiUrlToSaveData;
		uploader.listener = uploadListener;
		uploader.files = files;
		uploader.currentIndex = -1;
		uploader.uploadUrl = apiUrlToSaveFile;
		uploader.partName = "file";
		uploader.partUrl = "";
		uploader.jsonParams = params;
		uploader.uploadedSize = 0;
		uploader.totalSize = 0;
		uploader.attachmentPaths = new String[files.length];

		for (int i = 0; i < files.length; i++) {

			uploader.totalSize += files[i].length();
		}

		uploader.uploadNext();

        // After starting, the button area is shown with close hidden, which the resend handler
        // reads as an upload in progress.
        buttonContainer.setVisibility(View.VISIBLE); // 버튼들을 보임
        closeButton.setVisibility(View.GONE);
	}

	public void updateProgress(final int percent) {

        // Label and bar are set together; percent is expected in 0 to 100, the progress bar's
        // default range.
        percentView.setText(percent + "%");

		progressBar.setProgress(percent);
	}
}
