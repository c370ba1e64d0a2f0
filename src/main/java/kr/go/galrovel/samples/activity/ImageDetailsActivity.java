/*
 * Displays a single picture in one of two image views and closes with the result of the tapped
 * button. The picture comes from a local file, an http URL or a video frame. onCreate reads every
 * setting from Intent extras, picks one of two layouts, wires the buttons, colours the button bar
 * and then loads the bitmap. Remote images go through BitmapLoadTask, which downloads on a
 * background thread and calls showImage when it finishes. The changeLayout field is set in
 * onCreate and read by showImage to add a formatted capture date label.
 */
package kr.go.galrovel.samples.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.go.galrovel.R;

import m.client.android.library.core.utils.BitmapRotationHelper;
import m.client.android.library.core.utils.Logger;

/**
 * Shows one image or video frame with OK and cancel buttons. OK returns RESULT_OK and cancel
 * returns RESULT_CANCELED.
 */
public class ImageDetailsActivity extends Activity {
	/**
	 * These ids are resolved by name at runtime by loadButtonIds, and they stay 0 until it runs.
	 */
	private int okButtonId = 0;
	private int cancelButtonId = 0;

	/**
	 * For local files, the value from getRotation is passed to rotate before the bitmap is shown.
	 */
	private BitmapRotationHelper imageHelper = null;
	
	/**
	 * Set from the "isChangeLayout" extra; it selects the layout and turns on the date label in
	 * showImage.
	 */
	private boolean changeLayout = false;
	
	/**
	 * This is called in onCreate after setContentView, because the ids are then used with
	 * findViewById on that layout.
	 */
	private void loadButtonIds(Context context) {
		Resources resources = context.getResources();
		okButtonId = resources.getIdentifier("okBtn", "id", context.getPackageName());
		cancelButtonId = resources.getIdentifier("cancelBtn", "id", context.getPackageName());
	}
	
	/**
	 * zoomMode picks which of the two ImageViews receives the bitmap; the other one is hidden.
	 */
	private void showImage(boolean zoomMode, Bitmap pBitmap)
	{
		if (zoomMode) {
			ImageView image = (ImageView) findViewById(R.id.zoom_image);
			image.setImageBitmap(pBitmap);
			ImageView gone_image = (ImageView) findViewById(R.id.image);
			gone_image.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);

		} else {
			ImageView image = (ImageView) findViewById(R.id.image);
			image.setImageBitmap(pBitmap);
			ImageView gone_image = (ImageView) findViewById(R.id.zoom_image);
			gone_image.setVisibility(View.GONE);

			image.setVisibility(View.VISIBLE);
		}
		
		if(changeLayout) {
			String createdDate = getIntent().getStringExtra("createdDate"); 
			String langType = getIntent().getStringExtra("langType");
			
			// 날짜 변경.
			String dateOrgTxt = "촬영일시:";
			String dateTakenTxt = "Date taken:";
			// A langType of "en-us" gives the English label; any other value keeps the Korean one.
			if(langType.equals("en-us")) {
				dateOrgTxt = dateTakenTxt;
			}
			
			// Needs at least 14 characters, read as yyyyMMddHHmmss. For example "YYYYMMDDhhmmss"
			// becomes the label followed by "YYYY/MM/DD hh:mm:ss". A shorter value is shown as is,
			// without the label.
			if(createdDate != null && createdDate.length() > 13) {
				dateOrgTxt += createdDate.substring(0, 4);
	            dateOrgTxt += "/"+createdDate.substring(4, 6);
	            dateOrgTxt += "/"+createdDate.substring(6, 8);
	            dateOrgTxt += " "+createdDate.substring(8, 10);
	            dateOrgTxt += ":"+createdDate.substring(10, 12);
	            dateOrgTxt += ":"+createdDate.substring(12, 14);
	            
	            createdDate = dateOrgTxt;
				
			}
			
			TextView det = (TextView) findViewById(R.id.createdDate);
			det.setText(createdDate);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int SDK_INT = Build.VERSION.SDK_INT;
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because the platform rejects
		// window features once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		changeLayout = getIntent().getBooleanExtra("isChangeLayout", false);
		if(!changeLayout) {
			setContentView(R.layout.image_details_activity);
		} else {
			setContentView(R.layout.image_details_activity_with_createdate);
		}
		
		
		loadButtonIds(this);
		imageHelper = new BitmapRotationHelper(getApplicationContext());

		findViewById(cancelButtonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageDetailsActivity.this.setResult(RESULT_CANCELED);
				ImageDetailsActivity.this.finish();
			}
		});

		findViewById(okButtonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageDetailsActivity.this.setResult(RESULT_OK);
				ImageDetailsActivity.this.finish();
			}
		});

		// Without extras, the path is treated as an image and shown in the normal, non-zoom view.
		boolean imageMode = getIntent().getBooleanExtra("imageMode", true);
		boolean zoomMode = getIntent().getBooleanExtra("zoomMode", false);
		String imagePath = getIntent().getStringExtra("imagePath");
		String buttonMode = getIntent().getStringExtra("buttonMode");
		String langType = getIntent().getStringExtra("langType");
		String backgroundColor = getIntent().getStringExtra("backgroundColor");
		
		int imageBGColor;
		// A value of "1" selects the unusual colour and any other value selects normal. On API 23
		// and later the theme-aware getColor overload is used.
		if(backgroundColor.equals("1")) {
			if(SDK_INT >= Build.VERSION_CODES.M) {
				imageBGColor = getResources().getColor(R.color.unusual, getTheme());
			} else {
				imageBGColor = getResources().getColor(R.color.unusual);
			}
		} else {
			if(SDK_INT >= Build.VERSION_CODES.M) {
				imageBGColor = getResources().getColor(R.color.normal, getTheme());
			} else {
				imageBGColor = getResources().getColor(R.color.normal);
			}
		}
		
		findViewById(R.id.buttons).setBackgroundColor(imageBGColor);
		
		// In TWO_BUTTON mode, cancel is hidden and OK is relabelled as close, but it still returns
		// RESULT_OK.
		if(!TextUtils.isEmpty(buttonMode) && "TWO_BUTTON".equals(buttonMode)) {
			
			findViewById(cancelButtonId).setVisibility(View.GONE);
			Button okBtn = (Button) findViewById(okButtonId);
			// 버튼 이름 변경.
			if(langType.equals("en-us")) {
				okBtn.setText("Close");
			} else {
				okBtn.setText("닫기");
			}
		}
		
		
        Bitmap bitmap;

        if (imageMode) {

            // Both http and https URLs match this check; showImage then runs later from
            // onPostExecute rather than here.
            if (imagePath.startsWith("http")) {
                new BitmapLoadTask(zoomMode, imagePath).execute();
            } else {
            	BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each dimension, so a 4000x3000 image decodes as
                // 2000x1500, a quarter of the pixels.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(imagePath, options);
                      
                // 이미지 로테이션 고려.
                int mRotation = imageHelper.getRotation(imagePath);
                bitmap = imageHelper.rotate(bitmap, mRotation);
                
            	showImage(zoomMode, bitmap);

            }
        } else {
            // When imageMode is false, the path is taken as a video file and a full-screen frame
            // is shown.
            bitmap = ThumbnailUtils.createVideoThumbnail(imagePath,
                    MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            showImage(zoomMode, bitmap);
        }

	}

	/**
	 * onPreExecute shows a spinner on the UI thread, doInBackground downloads and decodes, and
	 * onPostExecute dismisses the spinner and shows the result.
	 */
	class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private ProgressDialog progressDialog;
		private boolean zoomMode = false;
		private String imageUrl = "";

        public BitmapLoadTask(boolean pZoomMode, String pImageUrl) {
        	zoomMode = pZoomMode;
        	imageUrl = pImageUrl;
        };

		@SuppressWarnings("static-access")
        @Override
		protected Bitmap doInBackground(Void... unused) {
			Bitmap bitmap = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
                // 이미지 주소 url 공백시 자동 '%20'으로 변환
                imageUrl = imageUrl.replaceAll(" ", "%20");
                
				// Only spaces are encoded before parsing; every other character in the URL is
				// passed on unchanged.
				URL url = new URL(imageUrl);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
				
				BitmapFactory.Options options = new BitmapFactory.Options();
	            // Uses the same half-size sampling as the local file path.
	            options.inSampleSize = 2;
	            bitmap = BitmapFactory.decodeStream(is, null, options);
			} catch (IOException e) {
				Logger.e(e);
				System.out.println("Exception occured.");
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Logger.e(e);
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// An IllegalArgumentException from dismiss is caught and printed instead of being
			// thrown.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			
			// A null bitmap, from a failed download or decode, leaves both image views as they
			// were.
			if (bitmap != null) {
				showImage(zoomMode, bitmap);
			}
		}

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(ImageDetailsActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("이미지 로딩중입니다..");
			progressDialog.show();

			super.onPreExecute();
		}

	}
}
