package m.client.library.addon.media.crop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;

import m.client.android.library.core.utils.BitmapRotationHelper;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PathUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crop screen of wn2MediaCrop (request code 61468). The request comes as the JSON text of extra
 * "req-json-object": path (image to crop), callback, and optionally destination (default: the
 * image's folder, name + "_crop.jpg"; a .png destination is written as PNG, anything else as
 * JPEG). OK writes the framed part and returns RESULT_OK with extra "CROP_RESULT_OBJ", the JSON
 * text {status, callback, path, alias, source} that MainActivity hands to the callback. An image
 * that can't be read or written returns RESULT_OK with {status:"FAIL", error, callback}; Cancel
 * and Back return RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

	public static final String EXTRA_REQUEST = "req-json-object";
	public static final String EXTRA_RESULT = "CROP_RESULT_OBJ";

	/** Longest side of the bitmap kept in memory for cropping. */
	private static final int MAX_SIDE = 2048;

	private String callback = "";
	private String targetPath = null;
	private Bitmap bitmap = null;
	private CropImageView cropImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Resources res = getResources();
		setContentView(res.getIdentifier("addon_media_crop", "layout", getPackageName()));
		cropImageView = (CropImageView) findViewById(res.getIdentifier("cropImageView", "id", getPackageName()));

		String sourcePath;
		try {
			JSONObject request = new JSONObject(getIntent().getStringExtra(EXTRA_REQUEST));
			callback = request.optString("callback", "");
			sourcePath = PathUtils.toAbsolutePath(this, request.getString("path"));
			String destination = request.optString("destination", "");
			if (TextUtils.isEmpty(destination)) {
				File source = new File(sourcePath);
				String name = source.getName();
				int dot = name.lastIndexOf(".");
				if (dot > 0) {
					name = name.substring(0, dot);
				}
				targetPath = new File(source.getParentFile(), name + "_crop.jpg").getAbsolutePath();
			} else {
				targetPath = PathUtils.toAbsolutePath(this, destination);
			}
		} catch (Exception e) {
			Logger.exception(e);
			finishWithError("Invalid request.");
			return;
		}

		bitmap = loadBitmap(sourcePath);
		if (bitmap == null) {
			finishWithError("Can't read the image: " + sourcePath);
			return;
		}
		cropImageView.setImageBitmap(bitmap);

		findViewById(res.getIdentifier("okBtn", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
		findViewById(res.getIdentifier("cancelBtn", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Decodes the image at most MAX_SIDE pixels on its longest side, turned upright by its EXIF
	 * orientation.
	 */
	private Bitmap loadBitmap(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		if (decoded == null) {
			return null;
		}
		BitmapRotationHelper rotationHelper = new BitmapRotationHelper(this);
		return rotationHelper.rotate(decoded, rotationHelper.getRotation(path));
	}

	private void saveAndFinish() {
		Rect rect = cropImageView.getCropRect();
		FileOutputStream out = null;
		try {
			Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
			File target = new File(targetPath);
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			out = new FileOutputStream(target);
			boolean written;
			if (targetPath.toLowerCase().endsWith(".png")) {
				written = cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				written = cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			out.flush();
			if (!written) {
				finishWithError("Can't save the image: " + targetPath);
				return;
			}

			JSONObject result = new JSONObject();
			result.put("status", "SUCCESS");
			result.put("callback", callback);
			result.put("path", PathUtils.getRelativePath(targetPath));
			result.put("alias", PathUtils.getAliasPath(targetPath));
			result.put("source", targetPath);
			finishWithResult(result);
		} catch (Exception e) {
			Logger.exception(e);
			finishWithError("Can't save the image: " + targetPath);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Logger.exception(e);
				}
			}
		}
	}

	private void finishWithError(String message) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", "FAIL");
			result.put("error", message);
			result.put("callback", callback);
		} catch (JSONException e) {
			Logger.exception(e);
		}
		finishWithResult(result);
	}

	private void finishWithResult(JSONObject result) {
		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT, result.toString());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
