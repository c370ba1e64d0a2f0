/*
 * Copies a file or directory tree, from app assets or the file system, to a target path on a
 * worker thread and reports through a CopyListener. run() first measures the source if no size was
 * given, then checks that the target's storage has more than 1.5 times that size free, and only
 * then calls copyRecursive. copyRecursive walks the tree and streams each file through copyStream.
 * The byte counters and the progress percentage are fields shared across the whole recursion, and
 * isKept and isFile carry results back to run(), which ends with one onComplete or onFail call.
 */
package m.client.library.addon.file;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.MemoryUtils;
import m.client.android.library.core.utils.PathUtils;

public class FileCopyTask extends Thread {
	
	//-- Members
	
	private Context	context = null;
	/**
	 * Must be non-null when the constructor rejects a path, since that branch calls onFail on it
	 * directly; the copy methods check it for null.
	 */
	private CopyListener	listener = null;
	
	private String	sourcePath = "res";
	private String	targetPath = "";
	/**
	 * Byte counts are doubles so progress is computed in floating point; the listener receives
	 * them cast to int.
	 */
	private double	totalSize = 0;
	private double 	remainingSize = 0;
	private double 	copiedSize = 0;
	private double 	progress = 0;
	
	/**
	 * Compared case-insensitively with "YES" in copyRecursive, so it must be non-null; any other
	 * value keeps existing target files.
	 */
	private String 	overwrite = "";
	private boolean deleteSource = false;
	
	/**
	 * Each copyRecursive call sets it, true for file nodes and false for directory nodes, and
	 * run() passes it to onComplete.
	 */
	private boolean isFile = true;
	/**
	 * Never reset, so a task reports ALREADY_EXISTS even if other files in the tree were copied.
	 */
	private boolean isKept = false;
	
	//-- CopyListener
	
	public static abstract class CopyListener {
		/**
		 * downloadSize receives the size of the current chunk, not the running total, and
		 * copyRecursive passes 0 there.
		 */
		public abstract void onProgress(String srcUrl, String dstUrl, int totalSize, int downloadSize, int remainSize, int progress);
		public abstract void onFail(String type, Exception e);
		public abstract void onComplete(boolean fileType);
	} //-- End of CopyListener
	
	/**
	 * A null or blank source, or a null target, calls onFail("FAIL", null) and returns without
	 * storing any argument; an empty target string is accepted. A totalSize of 0 makes run()
	 * measure the source itself.
	 */
	public FileCopyTask(Context context, String sourcePath, String targetPath, int totalSize, CopyListener listener, String overwrite, boolean deleteSource) {
		this.context = context;
		this.listener = listener;
		
		if(sourcePath == null || sourcePath.trim().equals("")){
			Logger.error("", "Source path is empty!!");
			this.listener.onFail("FAIL", null);
			return;
		}
		if(targetPath == null){
			Logger.error("", "Target path is empty!!");
			this.listener.onFail("FAIL", null);
			return;
		}
		
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.totalSize = totalSize;
		this.overwrite = overwrite;
		this.deleteSource = deleteSource;
	}
	
	/**
	 * Streams input to dstUrl in 10 KB chunks, updating the shared counters and reporting after
	 * each write. For totalSize 40960, the first full chunk gives copiedSize 10240, remainingSize
	 * 30720 and progress 25. The nested finally blocks close the input even if closing the output
	 * throws.
	 */
	private void copyStream(InputStream input, String srcUrl, String dstUrl)
            throws Exception {
        BufferedInputStream in = new BufferedInputStream(input);
        BufferedOutputStream bout = null;
        try {
        FileOutputStream out = new FileOutputStream(dstUrl);
        bout = new BufferedOutputStream(out);

        int size = 10 * 1024;
        byte data[] = new byte[size];

        int read = 0;
        while ((read = in.read(data, 0, size)) != -1) {
            bout.write(data, 0, read);

            copiedSize += read;
            remainingSize = totalSize - copiedSize;
            progress = ((copiedSize / totalSize) * 100);

            // Needed because copiedSize can exceed totalSize when the given or measured size is
            // lower than the bytes actually read.
            if (progress > 100)
                progress = 100;

            if (listener != null) {
                listener.onProgress(srcUrl, dstUrl, (int) totalSize,
                        read, (int) remainingSize, (int) progress);
            }
        }
        bout.flush();
        } finally {
            try {
                if (bout != null)
                    bout.close();
            } finally {
                in.close();
            }
        }
    }
	
	/**
	 * A non-null listing means src is a directory, a null one means a file; recursion is depth
	 * first, with the same child name appended to both paths. The source is deleted only after its
	 * children are handled, and File.delete removes a directory only when it is empty. Asset
	 * sources are never deleted.
	 */
	private void copyRecursive(String src, String dst) throws Exception {
        String[] list = null;

        if (PathUtils.isAssetPath(src)) {
            list = PathUtils.listAssets(context, src);
        } else {
            list = PathUtils.listFiles(src);
        }
        
        // Each visited node is reported with a chunk size of 0 before it is handled.
        if (listener != null) {
            listener.onProgress(src, dst, (int) totalSize, 0,
                    (int) remainingSize, (int) progress);
        }
        
        // An empty directory still yields a non-null list, so it is created at the target rather
        // than treated as a file.
        if (list == null) {
        	isFile = true;
        	
            // An existing target is kept unless overwrite is "YES", in any case, and the copy then
            // ends as ALREADY_EXISTS. A skipped file adds nothing to copiedSize, so progress may
            // end below 100.
            if (!(overwrite.equalsIgnoreCase("YES")) && new File(dst).exists()) {
                DebugLog.print(dst + " is Exist !!!");
                isKept = true;
                return;
            }
            
            InputStream in;
            if (PathUtils.isAssetPath(src)) {
                in = PathUtils.getStreamFromAsset(context, src);
            } else {
                in = PathUtils.getStreamFromFile(src);
            }
            // A null stream skips the copy without an error but still reaches the deleteSource
            // step.
            if (in != null) {
                // Creates any missing parent directories so a file can be copied into a new
                // location.
                new File(dst).getParentFile().mkdirs();
                copyStream(in, src, dst);
                DebugLog.print(dst + " is copied !!!");
            }
        } else {
        	isFile = false;
        	
            new File(dst).mkdirs();
            for (String fileName : list) {
                copyRecursive(src + File.separator + fileName, dst
                        + File.separator + fileName);
            }
        }
        
        if (deleteSource) {
            if (!PathUtils.isAssetPath(src)) {
                new File(src).delete();
                DebugLog.print(src + " is deleted !!!");
            } else {
                DebugLog.print(src + " is Asset ! it cannot delete !!");
            }
        }     
   }
	
	@Override
	public void run() {
		Boolean isSuccess = false;
		
		// A size given by the caller is used as is; only 0 triggers measuring the source.
		if(totalSize == 0) {
			if (PathUtils.isAssetPath(sourcePath)) {
	            totalSize = PathUtils.getAssetSize(context, sourcePath);
	        } else {
	            totalSize = PathUtils.getFileSize(sourcePath);
	        }
		}

		Logger.debug("AsyncCopyManager", "nTotalFileSize: " + totalSize);
		 
		Exception exception = null;
		String errorType = "";
		
		try {
			long availIntSize = MemoryUtils.getAvailableInternalMemorySize();
			Logger.debug("AsyncCopyManager", "availIntSize: " + availIntSize);
			long availExtSize = MemoryUtils.getAvailableExternalMemorySize();
			Logger.debug("AsyncCopyManager", "availExtSize: " + availExtSize);
			
			// Branches are tried in order: internal files dir, external files dir, then the
			// external storage root in absolute or canonical form. A prefix that matches but has
			// too little space falls through to the later branches. A target outside all three
			// ends as INSUFFICIENT_MEMORY. Example: a totalSize of 1,000,000 needs more than
			// 1,500,000 bytes free.
			if(targetPath.startsWith(AppConfig.getInstance().getInternalFilesDirPath()) && availIntSize > (totalSize * 1.5)) {
				//-- Copy to Internal Memory.
				errorType = "OK";
			}
			else if(targetPath.startsWith(AppConfig.getInstance().getExternalFilesDirPath()) && availExtSize > (totalSize * 1.5)) {
				//-- Copy to External Memory
				if(MemoryUtils.isExternalMemoryAvailable()) {
					//-- SD Card
					errorType = "OK";
				}
				else {
					//-- SD Card is not available.
					errorType = "EXT_MEM_NOT_AVAIL";
				}
			}
			else if(
					(
							targetPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) 
							|| targetPath.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath())
					)
					&& availExtSize > (totalSize * 1.5)
				){
				//-- Copy to EXT SD Card
				if(MemoryUtils.isExternalMemoryAvailable()) {
					//-- SD Card
					errorType = "OK";
				}
				else {
					//-- SD Card is not available.
					errorType = "EXT_MEM_NOT_AVAIL";
				}
			}
			else {
				//-- Memory is insufficient.
				errorType = "INSUFFICIENT_MEMORY";
			}
			
			Logger.debug("AsyncCopyManager", "errorType: " + errorType);
			
			// Only OK goes on to copy; EXT_MEM_NOT_AVAIL and INSUFFICIENT_MEMORY reach onFail with
			// a null exception.
			if(errorType.equalsIgnoreCase("OK")) {
				// A missing source ends as NOT_FOUND, a kept target as ALREADY_EXISTS, both with a
				// null exception.
				if(PathUtils.isAssetPath(sourcePath) || new File(sourcePath).exists()){
					copyRecursive(sourcePath, targetPath);
				
					isSuccess = !isKept;
					errorType = isKept ? "ALREADY_EXISTS" : errorType;
				} else {
					errorType = "NOT_FOUND";
				}
			}
			
		} catch (Exception e) {
			exception = e;
			
			e.printStackTrace();
			
			// Any exception from the memory checks or the copy is reported as FAIL with the
			// exception attached; files already copied stay in place.
			errorType = "FAIL"; 
		}
		
		//-- Error Handling.
		if (listener != null) {
			
			final String status = "isSuccess:: " + " " + isSuccess;
            // Callbacks run on the thread executing run(), which is the worker thread when the
            // task is started with start().
            if (isSuccess) {
                listener.onComplete(isFile);
            } else {
                try {
                    // Failure reports are delayed by 100 ms; an interrupt during the wait is
                    // ignored.
                    Thread.sleep(100);
                } catch (Exception e) {

                }
                listener.onFail(errorType, exception);
            }
        }
		
		return;
	}
	
}
