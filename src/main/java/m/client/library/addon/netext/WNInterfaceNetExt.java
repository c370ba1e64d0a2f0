package m.client.library.addon.netext;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Objects;

import client.android.library.core.control.NativeInterface;
import client.android.library.core.managers.FileUploadManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;
import mobile.client.library.addon.netext.FtpTransferTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Net extension add-on: FTP transfers and multipart upload, called by the page script's
 * WNFtpFileUpload, WNFtpFileDownload, WNFtpListDownload and WNHttpFileUpload. Each method answers
 * {"status":"PROCESSING"} (or {"status":"FAIL","error":...}) at once and later calls the page
 * function named in the task's "callback" with {"status":"SUCCESS",...} or {"status":"FAIL","error":...}.
 */
public class WNInterfaceNetExt extends NativeInterface {

	public WNInterfaceNetExt(AbstractActivity ctx, WebView webView) {
		super(ctx, webView);
	}

	/**
	 * FTP upload.
	 * @param host {"host", "port", "username", "password"}
	 * @param trcode {"files": [{"localpath", "targetdir", "targetname"}], "indicator": "Y"|"N", "callback"}
	 */
	public String wnRequestFtpFileTrans(String host, String trcode, String compression) {
		return startFtp(host, trcode, 0);
	}

	/**
	 * FTP download into Android/data/test/{localpath} of the external storage.
	 * @param trcode {"localpath", "serverfiles": ["remote path", ...], "indicator", "callback"}
	 */
	public String wnRequestFtpFileDownload(String host, String trcode, String compression) {
		return startFtp(host, trcode, 1);
	}

	/**
	 * FTP directory listing; the callback gets {"status":"SUCCESS","list":[{"name","type","size","date"}]}.
	 * @param trcode {"serverpath", "indicator", "callback"}
	 */
	public String wnRequestFtpFileDownloadListinfo(String host, String trcode, String compression) {
		return startFtp(host, trcode, 2);
	}

	/**
	 * FtpTransferTask calls back only when it shows its dialog, so "indicator" defaults to "Y".
	 */
	private String startFtp(final String host, final String trcode, final int mode) {
		try {
			JSONObject options = new JSONObject(trcode);
			final String callback = options.optString("callback", "");
			final boolean indicator = !"N".equalsIgnoreCase(options.optString("indicator", "Y"));
			final FtpTransferTask.TransferCallback control = new FtpTransferTask.TransferCallback() {
				@Override
				public void onSuccess(String message) {
					try {
						JSONObject result = new JSONObject();
						result.put("status", "SUCCESS");
						if (mode == 2) {
							result.put("list", new JSONArray(message));
						}
						sendCallback(callback, result);
					} catch (JSONException e) {
						Logger.e(e);
					}
				}

				@Override
				public void onError(String message) {
					sendCallback(callback, failure(message));
				}
			};
			// The task shows its dialog and toasts through a Handler of the thread that builds it.
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					new FtpTransferTask(host, trcode, indicator, control, callerObject, mode);
				}
			});
			return processing();
		} catch (Exception e) {
			Logger.e(e);
			return failure("invalid parameter").toString();
		}
	}

	/**
	 * Multipart upload to the path of the app manifest's server serverName.
	 * @param header request headers, JSON or "name=value&..."
	 * @param trcode {"params": {field: value}, "files": [{"name", "localpath", "mimetype"}],
	 *             "indicator": "Y"|"N", "cancelable": "Y"|"N", "callback",
	 *             "progress": optional function(total, received, remain, percent)}. The callback gets
	 *             {"status":"SUCCESS","header":{...},"body":{...}} or {"status":"FAIL","error"}.
	 */
	public String wnRequestHttpFileTrans(String serverName, String path, final String header, String trcode, String multi,
			String compression, final String encoding) {
		try {
			HashMap<String, Object> netInfo = commHandle.getSelectedNetInfo(serverName);
			final String url = netInfo.get("ADDRESS") + path;
			final String timeout = Objects.toString(netInfo.get("TIMEOUT"), null);
			JSONObject options = new JSONObject(trcode);
			final String callback = options.optString("callback", "");
			final String progress = options.optString("progress", "");
			final String params = options.has("params") ? options.get("params").toString() : "{}";
			final String files = String.valueOf(options.opt("files"));
			final boolean indicator = "Y".equalsIgnoreCase(options.optString("indicator", "N"));
			final boolean cancelable = "Y".equalsIgnoreCase(options.optString("cancelable", "N"));

			final FileUploadManager.FileUploadCallback control = new FileUploadManager.FileUploadCallback() {
				@Override
				public void onSuccess(String header, String body) {
					try {
						JSONObject result = new JSONObject();
						result.put("status", "SUCCESS");
						result.put("header", new JSONObject(header));
						result.put("body", new JSONObject(body));
						sendCallback(callback, result);
					} catch (JSONException e) {
						Logger.e(e);
						sendCallback(callback, failure("invalid response"));
					}
				}

				@Override
				public void onFail(String result) {
					sendCallback(callback, failure(result));
				}

				@Override
				public void onProgress(int total, int received, int remain, int percent) {
					if (progress.length() > 0) {
						sendScript(progress + "(" + total + ", " + received + ", " + remain + ", " + percent + ");");
					}
				}
			};
			// The manager builds Handlers and its dialog, so it is made on the UI thread.
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					new FileUploadManager(url, header, params, files, indicator, cancelable, control, callerObject,
						encoding, timeout);
				}
			});
			return processing();
		} catch (Exception e) {
			Logger.e(e);
			return failure("invalid parameter").toString();
		}
	}

	private String processing() throws JSONException {
		JSONObject resp = new JSONObject();
		resp.put("status", "PROCESSING");
		return resp.toString();
	}

	private JSONObject failure(String error) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", "FAIL");
			result.put("error", error);
		} catch (JSONException e) {
			Logger.e(e);
		}
		return result;
	}

	private void sendCallback(String func, JSONObject result) {
		if (func == null || func.length() == 0) {
			return;
		}
		sendScript(func + "(" + result.toString() + ");");
	}

	private void sendScript(final String script) {
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				if (webView != null) {
					webView.loadUrl("javascript:" + script);
				}
			}
		});
	}
}
