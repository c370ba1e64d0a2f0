/*
 * Gives a web page zip and unzip through native calls. wn2Unzip and wn2Zip take one JSON options
 * string and return a status JSON: "PROCESSING" once the work has been handed off, or "FAIL" with
 * an error. wnUnZip and wnZip take separate arguments and report only through the callback. Every
 * path reports its outcome through finishAndCallback, which dismisses the shared progressDialog
 * and calls the named JavaScript function on the WebView. Destination paths are checked with
 * isInsideBase before any file is written or deleted. A successful unzip also sends the extracted
 * files, listed by listFilesRecursive_json.
 */
package m.client.library.addon.zip;

import android.app.ProgressDialog;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.Deflater;

import mobile.client.android.library.core.common.AppConfig;
import client.android.library.core.control.NativeInterface;
import m.client.android.library.core.utils.FileUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.utils.ZipUtils;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Zip에 대한 인터페이스.
 *
 */
public class WNInterfaceZip extends NativeInterface {
	/**
	 * Written only inside runnables run on the UI thread. Null means no dialog is showing, and
	 * dismissing sets it back to null, so a second dismiss does nothing.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * WNInterfaceZip 생성자
	 *
	 * @param ctx
	 * @param w
	 */
	public WNInterfaceZip(AbstractActivity ctx, WebView w) {
		super(ctx, w);
	}

	/**
	 * Describes one regular file found by the listing. size is the byte length written as decimal
	 * text, and type is always "FILE" because directories are walked into, not recorded.
	 */
	class FileEntry {
		String alias;
		String source;
		String path;
		String size;
		String type;
	}

	/**
	 * 하위 디렉토리까지 조회
	 *
	 * @param directory
	 * @return
	 */
	private ArrayList<FileEntry> listFilesRecursive(String directory) {
		// Walks the tree depth first, so a directory adds its contents but never itself. Any
		// exception, such as listFiles returning null for a missing or unreadable directory, makes
		// the whole call log and return null.
		ArrayList<FileEntry> files = new ArrayList<FileEntry>();
		try {
			File f = new File(directory);
			File[] file = f.listFiles();

			for (int i = 0; i < file.length; i++) {
				if (file[i].isDirectory()) {
					// If a subdirectory's call returns null, addAll(null) throws, so the failure
					// passes up and this level also returns null.
					files.addAll(listFilesRecursive(file[i].getAbsolutePath()));
				} else {
					FileEntry fi = new FileEntry();
					fi.source = file[i].getAbsolutePath();
					fi.alias = PathUtils.getAlias(fi.source);
					fi.path = PathUtils.getWrappedPath(fi.source);
					fi.size = String.valueOf(file[i].length());
					fi.type = "FILE";
					files.add(fi);
					Logger.debug("NAVITE_INTERFACE", "files[i].getName()" + file[i].getName());
				}
			}
			return files;
		} catch (Exception e) {
			Logger.log("NAVITE_INTERFACE", "error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 대상 경로가 기준 폴더 하위에 있는지 확인
	 *
	 * @param basePath
	 * @param target
	 * @return
	 * @throws IOException
	 */
	private boolean isInsideBase(String basePath, File target) throws IOException {
		// Canonical paths resolve ".." and links, so the real location is judged. For example,
		// base /data/files with target /data/files/../other resolves to /data/other and is
		// rejected.
		String base = new File(basePath).getCanonicalPath();
		String resolved = target.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/files2 matching base /data/files. A
		// base that already ends with one, like "/", is not doubled.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// The base directory itself counts as inside.
		return resolved.equals(base) || resolved.startsWith(prefix);
	}

	/**
	 * Deletes everything under dir except keep, going depth first so subdirectories are emptied
	 * before their own delete. A directory that still holds keep fails to delete and stays, and
	 * delete failures are ignored. keep is matched by absolute path, not canonical path, so it
	 * must be spelled as the listing spells it.
	 */
	private void clearDirectory(File dir, File keep) {
		File[] children = dir.listFiles();
		// listFiles gives null when dir is not a directory or cannot be read, so there is nothing
		// to clear.
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.getAbsoluteFile().equals(keep.getAbsoluteFile()) == true) {
				continue;
			}
			if (child.isDirectory() == true) {
				clearDirectory(child, keep);
			}
			child.delete();
		}
	}

	/**
	 * If the listing returned null, the loop below throws a NullPointerException, which callers
	 * catch and report as a failure.
	 */
	private String listFilesRecursive_json(String directory) throws JSONException {
		ArrayList<FileEntry> files = listFilesRecursive(directory);
		JSONArray array = new JSONArray();
		for (FileEntry fileEntry : files) {
			JSONObject obj = new JSONObject();
			obj.put("alias", fileEntry.alias);
			obj.put("source", fileEntry.source);
			obj.put("path", fileEntry.path);
			obj.put("size", fileEntry.size);
			obj.put("type", fileEntry.type);
			array.put(obj);
		}

		return array.toString();
	}

	/**
	 * ProgressDialog 표시
	 *
	 * @param title
	 * @param message
	 * @param indeterminate
	 * @param cancelable
	 */
	private void showZipProgressDialog(final String title, final String message, final boolean indeterminate, final boolean cancelable) {
		// Show and dismiss both go through runOnUiThread, so a dismiss asked for after a show runs
		// after the dialog exists.
		this.callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = ProgressDialog.show(callerObject, title, message, indeterminate, cancelable);
			}
		});
	}

	/**
	 * callback 함수 호출
	 *
	 * @param func
	 * @param status
	 * @param errorMsg
	 * @param list
	 * @param alias
	 * @param source
	 * @param size
	 */
	private void sendCallback(final String func, String status, String errorMsg, String list, String alias, String source, long size) {
		// On "SUCCESS" the result carries alias, source, the wrapped path, list only when it is
		// non-empty, and size only when it is above zero. Any other status carries only error.
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("status", status);
			if (status.equals("SUCCESS") == true) {
				resultJson.put("alias", alias);
				resultJson.put("source", source);
				resultJson.put("path", PathUtils.getWrappedPath(source));
				if (TextUtils.isEmpty(list) == false) {
					resultJson.put("list", list);
				}
				if (size > 0) {
					resultJson.put("size", String.valueOf(size));
				}
			} else {
				resultJson.put("error", errorMsg);
			}

			final String json = resultJson.toString();
			callerObject.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// func is placed verbatim before the JSON argument. For example, func "onDone"
					// gives javascript:onDone({"status":"FAIL","error":"fail"});
					String data = "javascript:" + func + "(" + json + ");";
					webView.loadUrl(data);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 작업 종료 callback 함수 호출
	 *
	 * @param callback
	 * @param useIndicator
	 * @param status
	 * @param errorMsg
	 * @param list
	 * @param alias
	 * @param source
	 */
	private void finishAndCallback(String callback, boolean useIndicator, String status, String errorMsg, String list, String alias, String source, long size) {
		// The dialog is dismissed before the page is called back. An empty callback still
		// dismisses the dialog but sends nothing.
		if (useIndicator == true) {
			dismissProgressDialog();
		}
		if (TextUtils.isEmpty(callback) == false) {
			sendCallback(callback, status, errorMsg, list, alias, source, size);
		}
	}

	/**
	 * ProgressDialog 취소
	 */
	private void dismissProgressDialog() {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch(Exception e) {
						Logger.exception(e);
					}
				}
			}
		});
	}

	/**
	 * 로그 출력용으로 password 값을 가린 옵션 문자열 반환
	 *
	 * @param options
	 * @return
	 */
	private String maskPassword(String options) {
		// Used only for logging. Text that does not parse as JSON, including empty options, logs
		// as "" rather than as the raw text.
		try {
			JSONObject optionJson = new JSONObject(options);
			if (optionJson.has("password") == true) {
				optionJson.put("password", "****");
			}
			return optionJson.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * unzip 하여 파일 목록을 callback 으로 전달
	 *
	 * @param options {'path': 'string', 'destination': 'string', 'callback': 'string', 'password': 'string', 'useIndicator': 'Y', 'indicatorMsg': 'string here', 'isOverwrite': 'Y'}
	 * @return {'status':'PROCESSING'}
	 *         {'status':'FAIL','error':'error string'}
	 */
	public String wn2Unzip(String options) {
		Logger.log("NAVITE_INTERFACE", "unzipOption options:: " + maskPassword(options));
		JSONObject resultInfo = new JSONObject();
		try {
			String ifPath = "";
			String destinationPath = "";
			boolean useIndicator = true;
			String indicatorMsg = "";
			String callback = "";
			String password = "";
			boolean overwrite = false;

			// This is the value returned whenever the checks pass. Whether the unzip itself
			// succeeded reaches the page only through the callback.
			resultInfo.put("status", "PROCESSING");
			// The JSON text "\"\"" (an empty string literal) is treated as no options. The paths
			// then stay empty and the later checks fail.
			if (TextUtils.isEmpty(options) == false && options.equals("\"\"") == false) {
				JSONObject optionJson = new JSONObject(options);
				if (optionJson.has("isOverwrite") == true) {
					String val = optionJson.getString("isOverwrite");
					if (val.equals("Y") == true) {
						overwrite = true;
					}
				}
				if (optionJson.has("password") == true) {
					password = optionJson.getString("password");
				}
				if (optionJson.has("useIndicator") == true) {
					String val = optionJson.getString("useIndicator");
					if (val.equals("Y") == true) {
						useIndicator = true;
					} else {
						useIndicator = false;
					}
				}
				if (optionJson.has("indicatorMsg") == true) {
					indicatorMsg = optionJson.getString("indicatorMsg");
				}

				// callback, path and destination are required. A missing key throws a
				// JSONException, and the outer catch returns FAIL with "Unzip failed.".
				callback = optionJson.getString("callback");
				ifPath = optionJson.getString("path");
				ifPath = PathUtils.resolvePath(callerObject, ifPath);
				destinationPath = optionJson.getString("destination");
				destinationPath = PathUtils.resolvePath(callerObject, destinationPath);
			}

			if (useIndicator == true) {
				if (TextUtils.isEmpty(indicatorMsg) == true) {
					indicatorMsg = ResourceUtils.getString(this.callerObject, "mp_addon_zip_unzipping");
				}
				showZipProgressDialog(null, indicatorMsg, true, false);
			}

			// 원본 파일 존재 여부 확인
			String absoluteSourcePath = null;
			if (PathUtils.isInternalPath(ifPath) == true) {
				absoluteSourcePath = PathUtils.getInternalFilePath(this.callerObject.getApplicationContext(), ifPath);
			} else {
				absoluteSourcePath = PathUtils.getExternalFilePath(ifPath);
			}

			// absoluteSourcePath serves only this existence check; the unzip below reads ifPath.
			if(absoluteSourcePath == null) {
				dismissProgressDialog();
				resultInfo.put("status", "FAIL");
				resultInfo.put("error", ifPath + " is not file(directory).");
				return resultInfo.toString();
			}

			File unzipFullPathObj = new File(destinationPath);
			String intDir = AppConfig.getInstance().getInternalFilesDirPath();
			String extDir = AppConfig.getInstance().getExternalFilesDirPath();
			// The destination must lie under the internal or the external files directory. A root
			// that is null allows nothing, so with both null every destination fails.
			if ((intDir == null || isInsideBase(intDir, unzipFullPathObj) == false)
					&& (extDir == null || isInsideBase(extDir, unzipFullPathObj) == false)) {
				dismissProgressDialog();
				resultInfo.put("status", "FAIL");
				resultInfo.put("error", destinationPath + " is outside the app folders.");
				return resultInfo.toString();
			}
			// Overwrite empties an existing destination directory but keeps the source archive if
			// it sits inside it. Clearing happens before mkdirs, so it applies only when the
			// directory already existed.
			if (overwrite == true && unzipFullPathObj.isDirectory() == true) {
				clearDirectory(unzipFullPathObj, new File(ifPath));
			}
			if (!unzipFullPathObj.exists()) {
				unzipFullPathObj.mkdirs();
			}

			// After mkdirs, a path that is still neither a file nor a directory means creation
			// failed.
			if (unzipFullPathObj.isFile() == false && unzipFullPathObj.isDirectory() == false) {
				try {
					dismissProgressDialog();
					resultInfo.put("status", "FAIL");
					resultInfo.put("error", destinationPath + " is not file(directory).");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return resultInfo.toString();
			}

			Logger.debug("NAVITE_INTERFACE", "sourcePath: " + ifPath);
			Logger.debug("NAVITE_INTERFACE", "destinationPath: " + destinationPath);

			String status = "";
			String errorMsg = "";
			String list = "";
			// A false result is reported as FAIL through the callback, while this method still
			// returns PROCESSING.
			if (ZipUtils.unzip(ifPath, destinationPath, password) == true) {
				status = "SUCCESS";
				list = listFilesRecursive_json(destinationPath);
			} else {
				status = "FAIL";
				errorMsg = "Unzip failed.";
			}
			// size is File.length of the destination directory, and it appears in the callback
			// only when above zero.
			finishAndCallback(callback, useIndicator, status, errorMsg, list, PathUtils.getAlias(destinationPath), unzipFullPathObj.getAbsolutePath(), unzipFullPathObj.length());
			return resultInfo.toString();
		} catch (Exception e) {
			dismissProgressDialog();
			try {
				resultInfo.put("status", "FAIL");
				resultInfo.put("error", "Unzip failed.");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			return resultInfo.toString();
		}
	}

	/**
	 * Keys: path is the archive name, resolved under the base path; list is the JSON array text of
	 * files to add; callback is required. compression takes BEST or FASTEST, and any other value
	 * gives level 0. password, useIndicator, indicatorMsg and isOverwrite work as in wn2Unzip.
	 */
	public String wn2Zip(String options) {
		Logger.log("NAVITE_INTERFACE", "wn2Zip options :: " + maskPassword(options));
		JSONObject resultInfo = new JSONObject();
		try {
			String callback = "";
			String name = "";
			// 0 equals Deflater.NO_COMPRESSION and is kept when no compression key is given.
			int compressionLevel = 0;
			String indicatorMsg = "";
			String password = "";
			String fileList = "";
			boolean useIndicator = true;
			boolean overwrite = false;

			String basePath = FileUtils.getBasePath();

			resultInfo.put("status", "PROCESSING");
			if (TextUtils.isEmpty(options) == false && options.equals("\"\"") == false) {
				JSONObject optionJson = new JSONObject(options);
				name = optionJson.getString("path");
				fileList = optionJson.getString("list");
				callback = optionJson.getString("callback");
				if (optionJson.has("compression") == true) {
					// The value is upper-cased first, so "best" and "Best" both select
					// BEST_COMPRESSION.
					String compression = optionJson.getString("compression").toUpperCase(Locale.getDefault());
					if (compression.equals("BEST") == true) {
						compressionLevel = Deflater.BEST_COMPRESSION;
					} else if (compression.equals("FASTEST") == true) {
						compressionLevel = Deflater.BEST_SPEED;
					} else {
						compressionLevel = 0;
					}
				}
				if (optionJson.has("password") == true) {
					password = optionJson.getString("password");
				}
				if (optionJson.has("useIndicator") == true) {
					String val = optionJson.getString("useIndicator");
					if (val.equals("Y") == true) {
						useIndicator = true;
					} else {
						useIndicator = false;
					}
				}
				if (optionJson.has("indicatorMsg") == true) {
					indicatorMsg = optionJson.getString("indicatorMsg");
				}
				if (optionJson.has("isOverwrite") == true) {
					String val = optionJson.getString("isOverwrite");
					if (val.equals("Y") == true) {
						overwrite = true;
					}
				}
			}

			if (useIndicator == true) {
				String indiMsg = ResourceUtils.getString(this.callerObject, "mp_addon_zip_unzipping");

				if (TextUtils.isEmpty(indicatorMsg) == true) {
					indicatorMsg = indiMsg;
				}
				showZipProgressDialog(null, indicatorMsg, true, false);
			}

			// With no options, or an empty path or list, the method fails here. The dialog has
			// already been requested, so it is dismissed.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(fileList)) {
				try {
					dismissProgressDialog();
					resultInfo.put("status", "FAIL");
					resultInfo.put("error", "path/files is null.");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return resultInfo.toString();
			}

			// The archive path is basePath and name joined as plain text. A name such as
			// "/../x.zip" resolves outside the base and is rejected before anything is written.
			if (isInsideBase(basePath, new File(basePath + name)) == false) {
				dismissProgressDialog();
				resultInfo.put("status", "FAIL");
				resultInfo.put("error", name + " is outside the base path.");
				return resultInfo.toString();
			}

			// fileList must be JSON array text. Otherwise JSONArray throws, and the outer catch
			// returns FAIL with "Zip failed.".
			ZipUtils.zip(new JSONArray(fileList), name, basePath, compressionLevel, password, this.callerObject);
			File tempFile = new File(basePath + name);
			String absolutePath = tempFile.getAbsolutePath();
			// The list field here carries the archive's wrapped path, not a file listing.
			finishAndCallback(callback, useIndicator, "SUCCESS", "", PathUtils.getWrappedPath(absolutePath), PathUtils.getAlias(absolutePath), absolutePath, tempFile.length());

			// This dismiss runs even without an indicator; the null check in dismissProgressDialog
			// makes it a no-op then.
			dismissProgressDialog();

			return resultInfo.toString();
		} catch (Exception e) {
			e.printStackTrace();
			dismissProgressDialog();
			try {
				resultInfo.put("status", "FAIL");
				resultInfo.put("error", "Zip failed.");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			return resultInfo.toString();
		}
	}

	/**
	 * 압축풀기(Unzip)
	 *
	 * @param callback
	 * @param name
	 * @param dir
	 * @param option
	 */
	public void wnUnZip(String callback, String name, String dir, String option) {
		// Returns nothing, so every outcome, including a parse error, reaches the page only
		// through the callback. dir is taken relative to the app root, and name is an archive path
		// used as given.
		try {
			FileUtils.getBasePath();
			// For example, dir "www/data" gives <app root>/www/data. A dir such as "../x" is
			// caught by the isInsideBase check below.
			String path = AppConfig.getInstance().getAppRootPath() + File.separator + dir;
			boolean overwrite = false;
			String uncallback = callback;
			String password = "";
			boolean useIndicator = true;
			String indicatorMsg = "";

			if (TextUtils.isEmpty(option) == false && option.equals("\"\"") == false) {
				JSONObject optionJson = new JSONObject(option);
				if (optionJson.has("overwrite") == true) {
					// org.json getBoolean accepts a boolean or the text "true" or "false". Any
					// other value throws a JSONException and the method reports FAIL.
					overwrite = optionJson.getBoolean("overwrite");
					Logger.debug("NAVITE_INTERFACE", "overwrite:: " + overwrite);
				}
				if (optionJson.has("password") == true) {
					password = optionJson.getString("password");
				}
				if (optionJson.has("indicator") == true) {
					useIndicator = optionJson.getBoolean("indicator");
					Logger.debug("NAVITE_INTERFACE", "indicator:: " + useIndicator);
				}
				if (optionJson.has("indicatorMsg") == true) {
					indicatorMsg = optionJson.getString("indicatorMsg");
				}
			}

			if (useIndicator == true) {
				String indiMsg = ResourceUtils.getString(this.callerObject, "mp_addon_zip_unzipping");

				if (TextUtils.isEmpty(indicatorMsg) == true) {
					indicatorMsg = indiMsg;
				}

				showZipProgressDialog(null, indicatorMsg, true, false);
			}
			// ZIP 파일 경로 (따옴표로 감쌌으면 벗긴다)
			name = name.replace("\"", "").replace("\\", "");

			File file = new File(name);
			File unzipFullPathObj = new File(path);
			if (isInsideBase(AppConfig.getInstance().getAppRootPath(), unzipFullPathObj) == false) {
				finishAndCallback(uncallback, useIndicator, "FAIL", dir + " is outside the app root.", "", "", "", 0);
				return;
			}
			// The source may be a file or a directory to pass this check.
			if (file.isFile() == false && file.isDirectory() == false) {
				finishAndCallback(uncallback, useIndicator, "FAIL", name + " is not file(directory).", "", "", "", 0);
				return;
			}

			// mkdirs runs only when nothing exists at path. A plain file already at the
			// destination is deleted below under overwrite, and no directory is made in its place
			// before the unzip.
			if (!unzipFullPathObj.exists()) {
				unzipFullPathObj.mkdirs();
			}
			if (overwrite == true) {
				if (unzipFullPathObj.isFile() == true) {
					unzipFullPathObj.delete();
				} else if (unzipFullPathObj.isDirectory() == true) {
					clearDirectory(unzipFullPathObj, file);
				}
			} else {
				// Without overwrite, an existing file at the destination also passes this check.
				if (unzipFullPathObj.isFile() == false && unzipFullPathObj.isDirectory() == false) {
					finishAndCallback(uncallback, useIndicator, "FAIL", path + " is not file(directory).", "", "", "", 0);
					return;
				}
			}

			String resultMsg = "";
			String status = "";
			String list = "";

			if (ZipUtils.unzip(name, path, password) == true) {
				status = "SUCCESS";
				resultMsg = "ok";
				list = listFilesRecursive_json(path);
			} else {
				resultMsg = "fail";
				status = "FAIL";
			}
			Uri uri = Uri.fromFile(new File(path));
			finishAndCallback(uncallback, useIndicator, status, resultMsg, list, uri.toString(), unzipFullPathObj.getAbsolutePath(), unzipFullPathObj.length());
		} catch (JSONException e) {
			Logger.debug("NAVITE_INTERFACE", "UNZIP " + "동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			// useIndicator is forced to true on failure, so any dialog that was shown is
			// dismissed.
			finishAndCallback(callback, true, "FAIL", "fail", "", "", "", 0);
		} catch (Exception e) {
			Logger.debug("NAVITE_INTERFACE", "UNZIP " +"동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			finishAndCallback(callback, true, "FAIL", "fail", "", "", "", 0);
		}
	}

	/**
	 * 압축(Zip)
	 *
	 * @param callback
	 * @param files
	 * @param name
	 * @param option 
	 */
	public void wnZip(String callback, String files, String name, String option) {
		// files is JSON array text, and name is resolved under the base path as in wn2Zip. The
		// result is sent only through the callback.
		Logger.log("NAVITE_INTERFACE", "zipOption :: " + maskPassword(option));
		try {
			String basePath = FileUtils.getBasePath();
			String uncallback = callback;
			int compressionLevel = 0;
			boolean useIndicator = true;
			String indicatorMsg = "";
			String password = "";

			if (TextUtils.isEmpty(option) == false && option.equals("\"\"") == false) {
				JSONObject optionJson = new JSONObject(option);
				
				if (optionJson.has("compLevel") == true) {
					String compression = optionJson.getString("compLevel").toLowerCase(Locale.getDefault());
					if(compression.equals("best")) {
						compressionLevel = Deflater.BEST_COMPRESSION;
					} else if(compression.equals("fastest")) {
						compressionLevel = Deflater.BEST_SPEED;
					} else {
						compressionLevel = 0;
					}
				}
				if (optionJson.has("password") == true) {
					password = optionJson.getString("password");
				}
				if (optionJson.has("useIndicator") == true) {
					String val = optionJson.getString("useIndicator");
					if (val.equals("Y") == true) {
						useIndicator = true;
					} else {
						useIndicator = false;
					}
				}
				if (optionJson.has("indicatorMsg") == true) {
					indicatorMsg = optionJson.getString("indicatorMsg");
				}
			}

			if (useIndicator == true) {
				String indiMsg = ResourceUtils.getString(this.callerObject, "mp_addon_zip_unzipping");
				if (TextUtils.isEmpty(indicatorMsg) == true) {
					indicatorMsg = indiMsg;
				}
				showZipProgressDialog(null, indicatorMsg, true, false);
			}

			// Parsed before the base-path check, so malformed text reports FAIL through the
			// JSONException catch.
			JSONArray filesArray = new JSONArray(files);
			if (isInsideBase(basePath, new File(basePath + name)) == false) {
				finishAndCallback(uncallback, useIndicator, "FAIL", name + " is outside the base path.", "", "", "", 0);
				return;
			}
			ZipUtils.zip(filesArray, name, basePath, compressionLevel, password, this.callerObject);
			File file = new File(basePath + name);
			Uri uri = Uri.fromFile(file);
			String status = "";
			String resultMsg = "";
			status = "SUCCESS";
			resultMsg = "success";
			// The list field receives name exactly as the caller passed it.
			finishAndCallback(uncallback, useIndicator, status, resultMsg, name, uri.toString(), file.getAbsolutePath(), file.length());
		} catch (JSONException e) {
			Logger.debug("NAVITE_INTERFACE", "ZIP " +"동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			finishAndCallback(callback, true, "FAIL", "fail", "", "", "", 0);
		} catch (Exception e) {
			Logger.debug("NAVITE_INTERFACE", "ZIP " + "동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			finishAndCallback(callback, true, "FAIL", "fail", "", "", "", 0);
		}

		// Reached after success and after either catch, but not after the outside-base return,
		// which relies on finishAndCallback to dismiss.
		dismissProgressDialog();
	}
}
