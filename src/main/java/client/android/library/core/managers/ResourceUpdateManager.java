/*
 * Downloads resource bundles listed in a JSON array, one bundle after another, with each bundle's
 * files downloaded on parallel threads. The constructor sums total_file_size for progress and
 * starts a ResourceBatchThread for the first bundle. That thread deletes the bundle's remove_files
 * entries, then starts one ResourceDownloadThread per file. Each download thread fetches a zip,
 * checks its MD5, unzips it, deletes it, marks its entry done and calls onFileDownloaded. That
 * call starts the next bundle once every file of the current one is done, or reports success after
 * the last. The callback, byte counters and failed flag are static, so all instances and threads
 * share them.
 */
package client.android.library.core.managers;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.FileHashUtil;
import m.client.android.library.core.utils.FileProviderUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceUpdateManager {
	private JSONObject[] resources;
	private String baseDir;
	private String pluginKey;
	/**
	 * Static, so a newly constructed manager replaces the callback used by any earlier one still
	 * running.
	 */
	private static ResourceUpdateCallback callback;
	/**
	 * Index of the next bundle to start, so the bundle in progress is currentIndex - 1.
	 */
	private static int currentIndex;
	/**
	 * Set when the size sum is zero. Each download thread then resets totalBytes to its own
	 * Content-Length and receivedBytes to 0.
	 */
	private static boolean noFiles;
	/**
	 * Once set, the copy and unzip loops stop early and notifyFailure stays silent. The
	 * constructor resets it.
	 */
	private static boolean failed;

	private static int totalBytes;
	private static int receivedBytes;
	private static int sumBytes;

	/**
	 * The last percent % 10 value that reportProgress passed on.
	 */
	static int lastPercent = -1;


	abstract public static class ResourceUpdateCallback {
		abstract public void onSuccess2(String updated, final String roleId);

		abstract public void onFail(String errorCode, Exception e);

		abstract public void onFinished();

		/**
		 * Has an empty body, so overriding it is optional, unlike the other three callbacks.
		 */
		public void onProgress(final int total, final int received, final int remain, final int percent) {
		}
	}

	/**
	 * resources must not be null. An empty array starts nothing and never calls the callback.
	 * Sizes of 300 and 700 give totalBytes 1000. If reading a size throws, summing stops there,
	 * and totalBytes and noFiles keep their old values.
	 */
	public ResourceUpdateManager(JSONObject[] resources, String resourceDir, String pluginKey, ResourceUpdateCallback callback, AbstractActivity a) {
		this.resources = resources;
		this.baseDir = resourceDir;
		this.pluginKey = pluginKey;
		this.callback = callback;
		this.currentIndex = 0;
		failed = false;
		sumBytes = 0;
		receivedBytes = 0;

		if (resources.length > 0) {
			try {

				for (int i = 0; i < this.resources.length; i++) {
					if (!this.resources[i].isNull("total_file_size")) {
						sumBytes += this.resources[i].getInt("total_file_size");
					}
				}
				totalBytes = sumBytes;
				if (totalBytes == 0) {
					noFiles = true;
				}
			} catch (Exception e) {
			}
			// Only the first bundle starts here; later ones are chained from onFileDownloaded.
			ResourceBatchThread runningTask = new ResourceBatchThread(resources[currentIndex++]);
			runningTask.start();
		}
	}

	/**
	 * Synchronized on the instance, so threads that finish together check completion one at a
	 * time. The resource argument is replaced by the current bundle. The method returns early
	 * until every file entry has done=true, so only the call that sees all entries done advances
	 * the chain.
	 */
	private synchronized void onFileDownloaded(JSONObject resource) {
		try {
			JSONArray files = resources[currentIndex - 1].getJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				if (files.getJSONObject(i).isNull("done")
						|| !files.getJSONObject(i).getBoolean("done")) {
					Logger.d("UpdateResource RES", "Resource download is not finished.");
					return;
				}
			}

			resource = resources[currentIndex - 1];

			Logger.d("UpdateResource RES", "Resource download is successed!!");

			String role_id = null;
			if (resource.has("role_id")) {
				role_id = resource.getString("role_id");
			}

			if (currentIndex < resources.length) {
				resource = resources[currentIndex++];
				ResourceBatchThread runningTask = new ResourceBatchThread(resource);
				runningTask.start();
			} else {
				// After the last bundle, reports that bundle's version and role_id, then a final
				// 100 percent progress.
				callback.onSuccess2(resource.getString("version"), role_id);
				if(callback != null){
					callback.onProgress(100, 100, 0, 100);
					callback.onFinished();
				}
			}
		} catch (Exception e) {
			notifyFailure();
			Logger.d("UpdateResource RES", "httpUpdateCallBack.onFail #4");
		}
	}

	/**
	 * ok turns false when the checksum or unzip step fails. received holds the response's
	 * Content-Length.
	 */
	public class ResourceDownloadThread extends Thread {
		boolean ok = true;
		private String url;
		private String expectedMd5;

		private File file;
		private JSONObject resource;
		long received = 0;

		/**
		 * If md5 or url is missing, the fields assigned after it stay unset, and the error is only
		 * printed. filename is appended to baseDir with no separator added, so baseDir must end
		 * with one.
		 */
		public ResourceDownloadThread(JSONObject resource, String filename) {
			try {
				expectedMd5 = resource.getString("md5").trim();
				url = resource.getString("url").trim();
				this.resource = resource;
				this.file = new File(baseDir + filename);
				Logger.d("DownloadResourcesThread", url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Lets the configured network manager take over the download through reflection; false if it cannot.
		private boolean tryExtendedDownload(String url, File f, ResourceDownloadThread t) {
			// Returns true whenever the method is invoked, whatever it returns. A missing method
			// or an exception thrown inside it makes this return false, so the built-in download
			// runs.
			try {
				HashMap<String, Object> netInfo = (HashMap<String, Object>) AppConfig.getInstance().netInfoMap.get(pluginKey);
				Object mgr = AppConfig.getInstance().getNetworkManager(netInfo);
				Object result = mgr.getClass().getMethod("extendResourceFileDownload", String.class, File.class, ResourceDownloadThread.class)
						.invoke(mgr, url, f, t);
				Logger.d("HttpAppUpdatingManager", "extendResourceFileDownload " + (result != null ? result.getClass().getName() : null) + " : " + result);
				return true;
			} catch (IllegalAccessException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException e) {
				return false;
			}
		}

		public void run() {

			if (!tryExtendedDownload(url, file, this)) {
				try {
					Logger.d("onProgress", "내부 모듈을 이용하여 다운로드 합니다.");
					Logger.d("onProgress",
							"Will download res file[" + file.getPath() + "]");

					HttpURLConnection conn = null;

					// follow redirects until no Location header is returned
					do {
						// Each pass opens a new GET to the previous response's Location. The loop
						// ends when the response is not 301, 302 or 307.
						conn = openConnection(url);
					} while ((url = getRedirectUrl(conn)) != null);

					received = conn.getContentLength();
					byte[] buf = new byte[10240];
					BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
					BufferedInputStream reader = new BufferedInputStream(conn.getInputStream());
					// In this mode progress covers a single file. With several files downloading
					// at once, they overwrite the same shared counters.
					if(noFiles) {
						totalBytes = conn.getContentLength();
						receivedBytes = 0;
					}

					int size = 0;
					try {
						while ((size = reader.read(buf)) != -1) {
							// A failure on another thread ends this copy early. The finally block
							// still closes both streams and the connection.
							if (failed) {
								return;
							}
							output.write(buf, 0, size);
							reportProgress(size);
						}
						output.flush();
					} finally {
						output.close();
						reader.close();
						conn.disconnect();
					}

					// check if the file is corrupted
					if (!expectedMd5.equalsIgnoreCase(FileHashUtil.getMd5(file.getPath())) ||
							received != file.length() &&
							AppConfig.getInstance().isExtStorageFlag()) {
						// Reached when the MD5 differs, or when the length differs and
						// isExtStorageFlag is true, because && binds tighter than ||.
						ok = false;
						DebugLog.debug("MD5 CHECK ERROR");
					} else {
						String path = file.getPath();
						// Extracts into the zip's own directory, so "/res/x0.zip" unpacks into
						// "/res/".
						path = path.substring(0, path.lastIndexOf('/') + 1);

						// unzip
						if (!unzipStream(new FileInputStream(file),
								new File(path))) {
							ok = false;
							DebugLog.debug("UNZIP ERROR");
						}
					}
					// The zip is deleted whether or not the checks passed.
					FileProviderUtils
							.deleteFile(ContentUtil.normalizePath(file
									.getPath()));

					if (!ok) {
						notifyFailure();
						Log.i("UpdateResource RES",
								"httpUpdateCallBack.onFail #2");
						return;
					}

					// Marked done before onFileDownloaded, which needs every entry in the bundle
					// to be done.
					resource.put("done", true);
					onFileDownloaded(resource);

				} catch (Exception e) {
					e.printStackTrace();
					ResourceUpdateManager.notifyFailure();
					Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3");
				}
			}
		}
	}

	/**
	 * If files or remove_files is missing, the field stays null. run then throws inside its try,
	 * and the bundle is reported as a failure.
	 */
	private class ResourceBatchThread extends Thread {
		private JSONArray files;
		private JSONArray removeFiles;
		JSONObject resource = null;

		public ResourceBatchThread(JSONObject resource) {
			try {
				this.resource = resource;
				files = resource.getJSONArray("files");
				removeFiles = resource.getJSONArray("remove_files");
			} catch (Exception e) {
			}
		}

		public void run() {
			boolean finished = false;
			try {
				for (int i = 0; i < removeFiles.length(); i++) {
					// Each listed path is deleted both as written and with ".enc" appended.
					FileProviderUtils.deleteFile(removeFiles.getString(i)
							.trim());
					FileProviderUtils.deleteFile(removeFiles.getString(i)
							.trim() + ".enc");
				}

				for (int i = 0; i < files.length(); i++) {
					@SuppressWarnings("all")
					Calendar currentTime = Calendar.getInstance();
					// The name is the current milliseconds followed by the index, so 1000 ms and
					// index 2 give "10002.zip". The one-second sleep keeps later names from
					// colliding.
					String filename = Long.toString(currentTime
							.getTimeInMillis()) + i + ".zip";

					ResourceDownloadThread runningTask = new ResourceDownloadThread(
							files.getJSONObject(i), filename);
					runningTask.start();
					Thread.sleep(1000);
				}

				// A bundle with no files is marked done at once, so the chain moves on to the next
				// bundle.
				if (files.length() <= 0) {
					resource.put("done", true);
					onFileDownloaded(resource);
				}
				finished = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Failure is reported only when the loop did not finish and a callback exists.
			if (callback != null && !finished) {
				notifyFailure();
				Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #1");
			}
		}
	}

	/**
	 * Synchronized on the class because every download thread adds to the same static counters.
	 * With totalBytes 1000 and 250 received, percent is 25 and the step is 5. It is reported
	 * unless the last step was also 5. If totalBytes is 0, the division gives infinity, which
	 * casts to Integer.MAX_VALUE, so every chunk is reported.
	 */
	public static void reportProgress(int received) {
		synchronized (ResourceUpdateManager.class) {
			receivedBytes += received;
			int currentReceived = receivedBytes;

			int remain = totalBytes - currentReceived;
			int percent = (int) ((currentReceived / (double) totalBytes) * 100);
			int percentStep = percent % 10;

			if (percent >= 100) {
				// received here is the size of this chunk, not the running total.
				callback.onProgress(totalBytes, received, remain, percent);
				Logger.d("UpdateResource RES", "deliveryProgressInfo total[" + totalBytes + "], received[" + receivedBytes + "], remain[" + remain + "]" + ", percentage[" + percent + "]");
			} else if (lastPercent != percentStep) {
				lastPercent = percentStep;
				callback.onProgress(totalBytes, received, remain, percent);
				Logger.d("UpdateResource RES", "deliveryProgressInfo total[" + totalBytes + "], received[" + receivedBytes + "], remain[" + remain + "]" + ", percentage[" + percent + "]");
			}
		}

	}

	private HttpURLConnection openConnection(String url) throws IOException {

		// These flags are static, so this changes redirect handling for every HttpURLConnection in
		// the process.
		HttpURLConnection.setFollowRedirects(true);
		HttpsURLConnection.setFollowRedirects(true);

		HttpURLConnection conn;

		URL url_obj = new URL(url);
		if (url_obj.getProtocol().toLowerCase().equals("https")) {
			HttpsURLConnection https = (HttpsURLConnection) url_obj
					.openConnection();

			conn = https;
		} else {
			conn = (HttpURLConnection) url_obj.openConnection();
		}
		conn.setRequestMethod("GET");
		// Connect and read each time out after 180 seconds.
		conn.setConnectTimeout(180000);
		conn.setReadTimeout(180000);
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.connect();

		return conn;

	}

	/**
	 * Returns Location only for 301, 302 or 307. Other codes, a missing header or an exception
	 * return null, which ends the redirect loop.
	 */
	private String getRedirectUrl(HttpURLConnection conn) {
		if (conn == null)
			return null;

		String redirect_url = null;

		try {
			if (conn.getResponseCode() == 301 || conn.getResponseCode() == 307
					|| conn.getResponseCode() == 302) {
				DebugLog.debug("" + conn.getResponseCode());

				redirect_url = conn.getHeaderField("Location");
			}
		} catch (Exception e) {
		}

		return redirect_url;
	}

	/**
	 * Reports onFail at most once until a new manager resets failed, even when several threads
	 * fail.
	 */
	public static synchronized void notifyFailure() {
		if(!failed) {
			failed = true;
			callback.onFail("UPDATE_RESOURCE_ERROR", null);
		}
	}

	final static HostnameVerifier allTrustVerifier = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Each entry is resolved against baseDir, and an entry that lands outside it aborts the whole
	 * extraction with false. Writing "a.js.enc" deletes "a.js", and writing "a.js" deletes
	 * "a.js.enc", so only one form remains. The test uses contains and replace, so ".enc" anywhere
	 * in the name counts.
	 */
	private boolean unzipStream(InputStream is, File baseDir)
			throws IOException {
		ZipInputStream zipis = new ZipInputStream(is);

		ZipEntry ze;

		while ((ze = zipis.getNextEntry()) != null) {
			// Checked for each entry, so a failure elsewhere stops extraction between files.
			if(failed) {
				zipis.close();
				return false;
			}

			String szFileNameToUnzip = ze.getName();
			Logger.d("UpdateResource RES",
					"fileNameToUnzip => [ " + szFileNameToUnzip + " ]");

			File file = new File(baseDir, szFileNameToUnzip);
			if (!isInsideDir(baseDir, file)) {
				DebugLog.debug("UNZIP ENTRY OUTSIDE TARGET: " + szFileNameToUnzip);
				zipis.close();
				return false;
			}

			if (ze.isDirectory()) {
				file.mkdir();
			} else {
				File parent = new File(file.getParent());
				if (!parent.exists()) {
					parent.mkdirs();
				}

				try {
					writeStream(zipis, file);

					if (szFileNameToUnzip.contains(".enc")) {
						File delFile = new File(baseDir, szFileNameToUnzip
								.replace(".enc", ""));
						if (isInsideDir(baseDir, delFile) && delFile.exists()) {
							delFile.delete();
							DebugLog.info(delFile.getName() + "  deleted");
						}
					} else {

						File delFile = new File(baseDir, szFileNameToUnzip
								+ ".enc");
						if (isInsideDir(baseDir, delFile) && delFile.exists()) {
							delFile.delete();
							DebugLog.info(delFile.getName() + "  deleted");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					zipis.close();
					return false;
				}
			}
		}
		zipis.close();

		return true;

	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator keeps "/res2/x" from
	 * counting as inside "/res".
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String target = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * ZipInputStream.read returns -1 at the end of the current entry, so this copies one entry and
	 * leaves the stream open for the next.
	 */
	private File writeStream(ZipInputStream input, File dest)
			throws IOException {

		FileOutputStream fos = null;
		BufferedOutputStream os = null;

		try {
			fos = new FileOutputStream(dest);
			os = new BufferedOutputStream(fos);

			final int BUFFER_SIZE = 10240;
			int readLen = 0;

			byte[] inbuf = new byte[BUFFER_SIZE];

			while ((readLen = input.read(inbuf)) != -1) {
				os.write(inbuf, 0, readLen);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			os.flush();
			if (fos != null) {
				fos.close();
			}
			if (os != null) {
				os.close();
			}
		}

		return dest;
	}
}
