package m.client.library.addon.netext;

import android.webkit.WebView;

import java.util.HashMap;

import client.android.library.core.control.NativeInterface;
import client.android.library.core.managers.FileUploadManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;
import mobile.client.library.addon.netext.FtpTransferTask;
import mobile.client.library.addon.netext.HttpDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Net extension add-on: FTP transfers, HTTP download and multipart upload. Each method takes the
 * page's JSON, answers {"status":"PROCESSING"} (or {"status":"FAIL","error":...}) at once and
 * later calls the page function named in "callback" with {"status":"SUCCESS",...} or
 * {"status":"FAIL","error":...}.
 */
public class WNInterfaceNetExt extends NativeInterface {

	/** Running HTTP downloads by URL, for wn2NetHttpDownloadCancel. */
	private static final HashMap<String, HttpDownloader> downloads = new HashMap<String, HttpDownloader>();

	public WNInterfaceNetExt(AbstractActivity ctx, WebView webView) {
		super(ctx, webView);
	}

	/**
	 * FTP upload.
	 * @param json {"host", "port", "username", "password",
	 *             "files": [{"localpath", "targetdir", "targetname"}], "indicator": "Y"|"N", "callback"}
	 */
	public String wn2NetFtpUpload(String json) {
		return startFtp(json, 0);
	}

	/**
	 * FTP download into Android/data/test/{localpath} of the external storage.
	 * @param json {"host", "port", "username", "password", "localpath", "serverfiles": ["remote path", ...],
	 *             "indicator", "callback"}
	 */
	public String wn2NetFtpDownload(String json) {
		return startFtp(json, 1);
	}

	/**
	 * FTP directory listing; the callback gets {"status":"SUCCESS","list":[{"name","type","size","date"}]}.
	 * @param json {"host", "port", "username", "password", "serverpath", "indicator", "callback"}
	 */
	public String wn2NetFtpList(String json) {
		return startFtp(json, 2);
	}

	/**
	 * FtpTransferTask calls back only when it shows its dialog, so "indicator" defaults to "Y".
	 */
	private String startFtp(final String json, final int mode) {
		try {
			JSONObject options = new JSONObject(json);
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
					new FtpTransferTask(json, json, indicator, control, callerObject, mode);
				}
			});
			return processing();
		} catch (Exception e) {
			Logger.e(e);
			return failure("invalid parameter").toString();
		}
	}

	/**
	 * HTTP download into a folder.
	 * @param json {"url", "path": save folder, "method": "GET"|"POST", "header": {...}, "body": {...},
	 *             "encoding", "timeout": ms, "overwrite": "Y" (else a free name is picked), "callback",
	 *             "progress": optional function(total, received)}. The callback gets
	 *             {"status":"SUCCESS","code","source","path","alias"} for 200, else {"status":"FAIL","code","error"}.
	 */
	public String wn2NetHttpDownload(String json) {
		try {
			JSONObject options = new JSONObject(json);
			final String url = options.getString("url");
			final String callback = options.optString("callback", "");
			final String progress = options.optString("progress", "");
			// HttpDownloader parses the headers to report a failure, so they are always JSON text.
			String header = options.has("header") ? options.get("header").toString() : "{}";
			String body = options.has("body") ? options.get("body").toString() : "";

			HttpDownloader.DownloadListener2 listener = new HttpDownloader.DownloadListener2() {
				@Override
				public void onFailure(int errCode, JSONObject inputParams) {
					synchronized (downloads) {
						downloads.remove(url);
					}
					JSONObject result = failure("download failed");
					try {
						result.put("code", errCode);
					} catch (JSONException e) {
						Logger.e(e);
					}
					sendCallback(callback, result);
				}

				@Override
				public void onSuccess(int statusCode, JSONObject inputParams, JSONObject responseData) {
					synchronized (downloads) {
						downloads.remove(url);
					}
					try {
						JSONObject result;
						if (statusCode == 200) {
							result = new JSONObject(responseData.toString());
							result.put("status", "SUCCESS");
						} else {
							result = failure("HTTP " + statusCode);
						}
						result.put("code", statusCode);
						sendCallback(callback, result);
					} catch (JSONException e) {
						Logger.e(e);
					}
				}

				@Override
				public void onProgress(long finalSize, long received) {
					if (progress.length() > 0) {
						sendScript(progress + "(" + finalSize + ", " + received + ");");
					}
				}
			};

			HttpDownloader downloader = new HttpDownloader(callerObject, listener, url,
				options.optString("path", ""), options.optString("method", "GET"), header, body,
				options.optString("encoding", "UTF-8"), options.optString("timeout", "30000"),
				options.optString("overwrite", "N"));
			synchronized (downloads) {
				downloads.put(url, downloader);
			}
			return processing();
		} catch (Exception e) {
			Logger.e(e);
			return failure("invalid parameter").toString();
		}
	}

	/**
	 * Stops a running download; its callback is not called.
	 * @param json {"url"}
	 */
	public String wn2NetHttpDownloadCancel(String json) {
		try {
			String url = new JSONObject(json).getString("url");
			HttpDownloader downloader;
			synchronized (downloads) {
				downloader = downloads.remove(url);
			}
			if (downloader == null) {
				return failure("no download for " + url).toString();
			}
			downloader.cancel(url);
			JSONObject result = new JSONObject();
			result.put("status", "SUCCESS");
			return result.toString();
		} catch (Exception e) {
			Logger.e(e);
			return failure("invalid parameter").toString();
		}
	}

	/**
	 * Multipart upload.
	 * @param json {"url", "header": {...}, "body": {field: value}, "files": [{"name", "localpath", "mimetype"}],
	 *             "indicator": "Y"|"N", "cancelable": "Y"|"N", "encoding", "timeout": ms, "callback",
	 *             "progress": optional function(total, received, remain, percent)}. The callback gets
	 *             {"status":"SUCCESS","header":{...},"body":{...}} or {"status":"FAIL","error"}.
	 */
	public String wn2NetHttpUpload(String json) {
		try {
			JSONObject options = new JSONObject(json);
			final String url = options.getString("url");
			final String callback = options.optString("callback", "");
			final String progress = options.optString("progress", "");
			final String header = options.has("header") ? options.get("header").toString() : "";
			final String body = options.has("body") ? options.get("body").toString() : "{}";
			final String files = options.has("files") ? options.get("files").toString() : "[]";
			final boolean indicator = "Y".equalsIgnoreCase(options.optString("indicator", "N"));
			final boolean cancelable = "Y".equalsIgnoreCase(options.optString("cancelable", "N"));
			final String encoding = options.optString("encoding", "UTF-8");
			final String timeout = options.optString("timeout", "");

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
					new FileUploadManager(url, header, body, files, indicator, cancelable, control, callerObject,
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
