/*
 * Copies an asset file or asset folder tree out of the APK into app storage on a background
 * thread, reporting byte progress through a CopyListener. The constructor checks the paths, drops
 * a trailing separator from the source and fixes the total size, either as given or as summed by
 * computeSize. run then picks internal storage, or the external files directory when internal
 * space is short, sets targetDir and calls copyAsset. copyAsset recurses through copyAssetDir and
 * streams each file with copyStream. Throughout, names containing a dot are treated as files and
 * names without one as directories.
 */
package client.android.library.core.managers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.MemoryUtils;
import m.client.android.library.core.utils.ResourceUtils;

public class AssetCopier extends Thread {

	private Context context = null;
	private CopyListener listener = null;
	private String basePath = null;
	private String sourcePath = "res";
	private String destPath = "";
	/**
	 * Storage root put in front of every destination path; run sets it before copying starts, so
	 * the copy methods depend on run having chosen a store first.
	 */
	private String targetDir = null;
	private String fileSeparator = File.separator;
	/**
	 * Running sum shared by the recursive computeSize calls; nested calls add to it directly,
	 * which is why their return value can be ignored.
	 */
	private int totalBytes = 0;
	private double totalSize = 0.0;
	private double remainingSize = 0.0;
	/**
	 * Bytes written so far across all files, so progress covers the whole job rather than the
	 * current file.
	 */
	private double copiedBytes = 0.0;
	private double progress = 0.0;

	/**
	 * AssetCopier constructor
	 * 
	 * @param context
	 *            - Context
	 * @param listener
	 *            - {@link CopyListener} : Custom listener to get progress/status of
	 *            file copy task
	 * @param sourcePath
	 *            - the path of Asset to be copied
	 * @param destinationPath
	 *            - the path (relative to the target directory) to which the files
	 *            have to be copied
	 * @param size
	 *            - the total size of the files to be copied; computed from the
	 *            assets when not positive
	 */
	public AssetCopier(Context context, String sourcePath, String destinationPath, int size, CopyListener listener) {
		this.context = context;
		this.listener = listener;

		// An empty source or a null destination reports FAIL and leaves basePath null, which makes
		// run return without copying.
		if (sourcePath == null || sourcePath.trim().equals("")) {
			Logger.logError("", "Source path is empty!!");
			this.listener.onError("FAIL", null);
			return;
		}

		if (destinationPath == null) {
			Logger.logError("", "Target path is empty!!");
			this.listener.onError("FAIL", null);
			return;
		}

		basePath = AppConfig.getInstance().getExternalFilesDirPath()+fileSeparator;
		//If path ends with / , remove it
		if(sourcePath.substring(sourcePath.length() - 1).equals(fileSeparator))
			sourcePath = sourcePath.substring(0, sourcePath.length() - 1);

		this.sourcePath = sourcePath;
		this.destPath = destinationPath;

		try {
			// A positive size skips walking the assets; otherwise computeSize opens each file and
			// adds its available byte count.
			if (size > 0)
				totalSize = (double) size;
			else
				totalSize = (double) computeSize(sourcePath);

		} catch (Exception e) {
			this.listener.onError("FAIL", null);
		}
	}

	private void copyStream(InputStream inStream, String destinationPath) throws IOException {
		BufferedInputStream inputStream = new BufferedInputStream(inStream);
		BufferedOutputStream outputStream = null;
		try {
			// destinationPath is relative; targetDir must already end with a separator, which run
			// ensures by appending one.
			FileOutputStream fileStream = new FileOutputStream(targetDir + destinationPath);
			outputStream = new BufferedOutputStream(fileStream);

			byte[] buffer = new byte[10240];
			int count = 0;

			while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, count);
				copiedBytes += count;
				remainingSize = totalSize - copiedBytes;
				// Percentage over the whole job, e.g. 5120 of 20480 bytes copied gives 25; it is
				// capped at 100 because a supplied size can be smaller than the real data.
				progress = (copiedBytes / (totalSize)) * 100;

				if (progress > 100)
					progress = 100;

				if (listener != null) {
					listener.onProgress(destinationPath, (int) totalSize, count, (int) remainingSize, (int) progress);
				}
			}
			outputStream.flush();
		} finally {
			// The nested finally closes the input stream even if closing the output stream throws.
			try {
				if (outputStream != null)
					outputStream.close();
			} finally {
				inputStream.close();
			}
		}
	}

	private void copyAssetDir(String srcPath, String dstPath) throws IOException {

		AssetManager assetMgr = context.getAssets();
		String[] files = null;

		files = assetMgr.list(srcPath);

		for (String fileName : files) {
			InputStream inputStream = null;
			String srcFilePath = srcPath + fileSeparator + fileName;
			String dest = dstPath;

			//If the destination is a directory, add the entry name to the destination path
			if (!dest.contains("."))
				dest += (fileSeparator + fileName);
			
			// Entries with a dot are copied as files; others get a folder made with mkdir, which
			// needs only one level because the parent already exists before the recursion.
			if (fileName.contains(".")) {
				inputStream = assetMgr.open(srcFilePath, AssetManager.ACCESS_BUFFER);
				copyStream(inputStream, dest);
			} else {
				File destDir = new File(targetDir + dest);
				destDir.mkdir();
				copyAssetDir(srcFilePath, dest);
			}
		}
	}

	private void copyAsset(String srcPath, String dstPath) throws Exception {

		// A source with a dot is one file; a destination without a dot is a folder that gets the
		// file name appended, while a destination with a dot is a full file path whose parent
		// folders are created first.
		if (srcPath.contains(".")) {
			AssetManager assetMgr = context.getAssets();
			InputStream inputStream = null;
			String srcFileName = srcPath.substring(srcPath.lastIndexOf(fileSeparator) + 1);
			
			//If the destination is a directory, create it and add the file name to the destination path
			String dest = dstPath;
			if (!dest.contains(".")) {
				File destDir = new File(targetDir + dest);
				destDir.mkdirs();
				dest += (fileSeparator + srcFileName);
			} else {
				int sepIndex = dest.lastIndexOf(fileSeparator);
				String destDirPath = sepIndex < 0 ? "" : dest.substring(0, sepIndex);
				File destDir = new File(targetDir + destDirPath);
				destDir.mkdirs();
			}

			inputStream = assetMgr.open(srcPath, AssetManager.ACCESS_BUFFER);
			copyStream(inputStream, dest);

		} else {

			File destDir = new File(targetDir + dstPath);
			destDir.mkdirs();

			copyAssetDir(srcPath, dstPath);
		}

		// A final 100 percent event with an empty file name marks the end of the whole copy, for
		// both the single-file and folder cases.
		if (listener != null)
			listener.onProgress("", (int) totalSize, 0, 0, 100);
	}

	private int computeSize(String srcPath) throws IOException {

		AssetManager assetMgr = context.getAssets();
		String[] files = null;

		if (srcPath.contains(".")) {
			InputStream inputStream = assetMgr.open(srcPath);
			// available is taken as the file's size here, and these sums become the total that
			// progress is measured against.
			totalBytes += inputStream.available();
			inputStream.close();
		} else {
			files = assetMgr.list(srcPath);

			for (String fileName : files) {
				String srcFilePath = srcPath + fileSeparator + fileName;

				if (fileName.contains(".")) {
					InputStream inputStream = assetMgr.open(srcFilePath);
					totalBytes += inputStream.available();
					inputStream.close();
				} else
					computeSize(srcFilePath);

			}
		}

		return totalBytes;
	}

	public void run() {
		// basePath stays null when the constructor has already reported FAIL.
		if (basePath == null)
			return;

		String errorMessage = "FAIL";
		String storeType = "INT"; //Internal-memory
		Boolean success = false;
		Exception error = null;

		try {

			long freeIntMem = MemoryUtils.getAvailableInternalMemory();
			long freeExtMem = MemoryUtils.getAvailableExternalMemory();

			// Each store needs 1.5 times the total size free, e.g. a 10000-byte copy needs more
			// than 15000 free bytes; internal storage is tried first.
			if (freeIntMem > totalSize * 1.5) {
				targetDir = context.getFilesDir()+fileSeparator;
				copyAsset(sourcePath, destPath);
				success = true;
			} else if (freeExtMem > totalSize * 1.5 && MemoryUtils.isExternalStorageAvailable()) {

				if (MemoryUtils.isExternalStorageAvailable()) {
					storeType = "EXT"; //External-Memory
					targetDir = basePath;
					copyAsset(sourcePath, destPath);
					success = true;
				} else {
					errorMessage = "EXT_MEM_NOT_AVAIL";
				}
			} else {
				errorMessage = "INSUFFICIENT_MEMORY";
			}
		} catch (Exception e) {
			error = e;
		}

		if (listener != null) {
			// On success the store type, INT or EXT, is saved before onComplete; on failure, after
			// a short pause, onError receives the reason code and any caught exception.
			if (success) {

				// Remember where the documents were copied
				ResourceUtils.putPreference("CF_DEFAULT_DOCUMENT_LOCATION",storeType, context);

				listener.onComplete();
			} else {
				try {
					Thread.sleep(100);
				} catch (Exception ignore) {
				}
				listener.onError(errorMessage, error);
			}
		}
	}

	/**
	 * When the copier runs as a started thread, these callbacks are called on that thread, not the
	 * UI thread.
	 */
	public static abstract class CopyListener {

		public abstract void onProgress(String fileName, int total, int copiedLength, int remaining, int percentage);

		public abstract void onComplete();

		public abstract void onError(String message, Exception e);

	}

}
