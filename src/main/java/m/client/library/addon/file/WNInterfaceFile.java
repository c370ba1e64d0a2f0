/*
 * Exposes file copy and move to page scripts, both built on copy, which resolves both paths, runs
 * a FileCopyTask on its own thread, waits for it to end and builds a JSON result from the
 * CopyResult listener. The wnFileIo pair call copy on the caller's thread and return its result
 * text directly. The wn2 pair return PROCESSING at once, run copy on a new thread and later load
 * the callback with the result into the WebView on the UI thread. Move differs from copy only by
 * the deleteSource flag passed to the task.
 */
package m.client.library.addon.file;

import android.text.TextUtils;
import android.webkit.WebView;

import client.android.library.core.control.NativeInterface;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File add-on: copy and move of a file or a folder tree through FileCopyTask.
 * wnFileIoCopy / wnFileIoMove ({source, destination, overwrite, option}) answer when the copy is
 * done; wn2FileCopy / wn2FileMove (fileOption {path}, copyOption {destination, overwrite},
 * callback) answer PROCESSING and call the callback when the copy is done.
 */
public class WNInterfaceFile extends NativeInterface {

	public WNInterfaceFile(AbstractActivity callerObject, WebView webView) {
		super(callerObject, webView);
	}

	/** true, "true", "Y" and "YES" mean overwrite; FileCopyTask expects "YES". */
	private String toOverwrite(JSONObject obj) {
		// A missing overwrite becomes "" and so "NO"; matching ignores case, so "yes" or "True"
		// overwrite while "1" does not.
		String value = obj.optString("overwrite", "");
		return ("true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value) || "YES".equalsIgnoreCase(value)) ? "YES" : "NO";
	}

	/** Result of one copy, filled by the listener of its FileCopyTask. */
	private static class CopyResult extends FileCopyTask.CopyListener {
		/**
		 * Starts as FAIL so a task that ends without calling onComplete is reported as failed,
		 * with an empty error.
		 */
		String status = "FAIL";
		String error = "";

		@Override
		public void onProgress(String srcUrl, String dstUrl, int totalSize, int downloadSize, int remainSize, int progress) {
		}

		@Override
		public void onFail(String type, Exception e) {
			status = "FAIL";
			// Joins the failure type and exception message with ": ", or gives the type alone when
			// there is no exception.
			error = e != null ? type + ": " + e.getMessage() : type;
		}

		@Override
		public void onComplete(boolean fileType) {
			status = "SUCCESS";
		}
	}

	/**
	 * Runs the copy on its own thread and waits for it.
	 */
	private JSONObject copy(String source, String destination, String overwrite, boolean deleteSource) throws JSONException {
		JSONObject result = new JSONObject();
		// Checked before resolving so an empty path never reaches PathUtils or the task.
		if (TextUtils.isEmpty(source) || TextUtils.isEmpty(destination)) {
			result.put("status", "FAIL");
			result.put("error", "source/destination is empty.");
			return result;
		}
		String sourcePath = PathUtils.toAbsolutePath(callerObject, source);
		String targetPath = PathUtils.toAbsolutePath(callerObject, destination);

		CopyResult listener = new CopyResult();
		FileCopyTask task = new FileCopyTask(callerObject, sourcePath, targetPath, 0, listener, overwrite, deleteSource);
		task.start();
		try {
			// join makes copy synchronous and guarantees the listener fields written on the task
			// thread are visible when read below.
			task.join();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early; the result then reflects whatever the listener
			// holds, FAIL by default.
			Logger.exception(e);
		}

		result.put("status", listener.status);
		if ("SUCCESS".equals(listener.status)) {
			// On success the destination is reported three ways: the absolute path as source, plus
			// its relative and alias forms.
			result.put("source", targetPath);
			result.put("path", PathUtils.getRelativePath(targetPath));
			result.put("alias", PathUtils.getAliasPath(targetPath));
		} else {
			result.put("error", listener.error);
		}
		return result;
	}

	private String fileIo(String params, boolean deleteSource) {
		JSONObject result = new JSONObject();
		try {
			JSONObject obj = new JSONObject(params);
			// A missing source or destination becomes an empty string, which copy turns into a
			// FAIL result.
			result = copy(obj.optString("source"), obj.optString("destination"), toOverwrite(obj), deleteSource);
		} catch (JSONException e) {
			Logger.exception(e);
			try {
				// A params string that isn't valid JSON still returns a FAIL object carrying the
				// parser message.
				result.put("status", "FAIL");
				result.put("error", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	private String fileAsync(final String fileOption, final String copyOption, final String callback, final boolean deleteSource) {
		JSONObject result = new JSONObject();
		try {
			// PROCESSING is set first; if either option string fails to parse it is replaced by
			// FAIL and no thread starts.
			result.put("status", "PROCESSING");
			final JSONObject file = new JSONObject(fileOption);
			final JSONObject option = new JSONObject(copyOption);

			// copy blocks on join, so it runs on a fresh thread to leave the caller free.
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject copied;
					try {
						copied = copy(file.optString("path"), option.optString("destination"), toOverwrite(option), deleteSource);
					} catch (JSONException e) {
						Logger.exception(e);
						// A JSON error inside copy yields an empty object, which is still passed
						// to the callback.
						copied = new JSONObject();
					}
					// Without a callback name the copy still runs, but no script is told of its
					// result.
					if (TextUtils.isEmpty(callback)) {
						return;
					}
					// The result object is inlined as the call's argument, e.g.
					// onCopied({"status":"SUCCESS",...}).
					final String script = "javascript:" + callback + "(" + copied.toString() + ")";
					// WebView calls must run on the UI thread, hence the hop from the worker
					// thread.
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(script);
						}
					});
				}
			}).start();
		} catch (JSONException e) {
			Logger.exception(e);
			try {
				result.put("status", "FAIL");
				result.put("error", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	public String wnFileIoCopy(String params) {
		return fileIo(params, false);
	}

	public String wnFileIoMove(String params) {
		return fileIo(params, true);
	}

	public String wn2FileCopy(String fileOption, String copyOption, String callback) {
		return fileAsync(fileOption, copyOption, callback, false);
	}

	public String wn2FileMove(String fileOption, String moveOption, String callback) {
		return fileAsync(fileOption, moveOption, callback, true);
	}
}
