/*
 * Copies the bundled "res" asset tree into /Android/data/<package>/files/ under external storage,
 * reporting progress and outcome through a CopyCallback. startCopy requires free memory above 1.5
 * times the expected total, then walks the asset tree recursively, creating directories and
 * streaming each file in 10240-byte chunks while accumulating byte counts for progress. On success
 * it stores EXT as CF_DEFAULT_DOCUMENT_LOCATION and calls onSuccess; otherwise it calls onError
 * with a reason string and any exception.
 */
package client.android.library.core.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import m.client.android.library.core.utils.MemoryUtils;
import m.client.android.library.core.utils.ResourceUtils;

/**
 * local resourece copy 프로세스 구현. copy type은 'INT' 혹은 'EXT' 로 설정.
 */
public class ResourceCopier {
	/**
	 * onProgress receives status text, total, bytes of the last chunk, remaining and percent, each
	 * truncated to int.
	 */
	public abstract static class CopyCallback {
		public abstract void onError(String type, Exception e);
		public abstract void onProgress(String type, int totalSize, int byteCount, int remainsize, int percentage);
		public abstract void onSuccess();
	}
	
	private String resourceDir = null;
	private Context context = null;
	private CopyCallback callback;
	private String destDir = null;
	
	/**
	 * totalBytes is the caller's estimate, so copiedBytes can exceed it; the percentage is
	 * therefore capped at 100.
	 */
	private float totalBytes = 0;
	private float remainingBytes = 0;
	private float copiedBytes = 0;
	private float progressPercent = 0;

	/**
	 * Resource copy.
	 */
	public ResourceCopier(Context context, long totalBytes, CopyCallback callback) {
		// Relative path; startCopy prefixes it with the external storage root.
		this.resourceDir 	= "/Android/data/" + context.getPackageName() + "/files/";
		this.totalBytes		= (float)totalBytes;
		this.context 		= context;
		this.callback		= callback;
	}

	private void copyStream(InputStream is, String fileName) throws IOException {
		BufferedInputStream istream = new BufferedInputStream(is);
		BufferedOutputStream ostream = null;
		try {
		ostream = new BufferedOutputStream(new FileOutputStream(destDir + fileName));
		byte[] data = new byte[10240];
		int readBytes;
		while ((readBytes = istream.read(data, 0, 10240)) != -1) {
			ostream.write(data, 0, readBytes);
			copiedBytes += readBytes;
			remainingBytes = totalBytes - copiedBytes;
			// E.g. totalBytes 200000 and copiedBytes 51200 give 25.6, reported as 25; a totalBytes
			// of 0 yields Infinity, which the cap turns into 100.
			progressPercent = (copiedBytes / totalBytes) * (float)100.0;
			
			if (progressPercent > 100)
				progressPercent = 100;
			
			if (callback != null)
				callback.onProgress(ResourceUtils.getStringResource(context, "mp_resource_is_copying"), (int)totalBytes, readBytes, (int)remainingBytes, (int)progressPercent);		
		}
		ostream.flush();
		} finally {
			// Output is closed before input, and input is closed even if closing output throws.
			try {
				if (ostream != null)
					ostream.close();
			} finally {
				istream.close();
			}
		}
	}
	
	private void copyAssetsDir(String assetDir) throws IOException {
		AssetManager mgr = context.getAssets();
		String[] files = mgr.list(assetDir);
		for (String fileName : files) {
			String fullPath = assetDir + File.separator + fileName;
			// Names containing a dot are copied as files; others become directories and are
			// recursed into.
			if (fileName.contains(".")) {
				InputStream assetStream = mgr.open(fullPath, AssetManager.ACCESS_BUFFER);
				copyStream(assetStream, fullPath);
			} else {
				// create directory on device
				File dir = new File(destDir + fullPath);
				dir.mkdir();
				copyAssetsDir(fullPath);	
			}
		}
	}
	
	private void copyResources(String path) throws Exception {
		// mkdirs creates the whole destination root first, since copyAssetsDir creates only one
		// level per directory with mkdir.
		new File(destDir + path).mkdirs(); 
		copyAssetsDir(path);
		
		if (callback != null)
			callback.onProgress(ResourceUtils.getStringResource(context, "mp_resource_copy_is_completed"), (int)totalBytes, 0, 0, 100);
	}

	/**
	 * Start copy.
	 * 로컬 리소스추출을 시작함. Resource copier 생성시 전달된 CopyCallback 객체는 로컬 리소스 추출의 로깅을 가진다.
	 */
	public void startCopy() {
		Boolean result = false;
		Exception exception = null;
		String failReason = "FAIL";
		String locationType = "INT";
		
		// To set 'INT' or 'EXT'
		try {
			long freeMemorySize =  MemoryUtils.getAvailableMemorySize();
			MemoryUtils.getTotalMemorySize();
			
			// E.g. totalBytes of 100 MB needs more than 150 MB free.
			if (freeMemorySize > totalBytes * 1.5)	{
				// 용량이 충분하므로 외부 저장소에 복사
				if (MemoryUtils.isExternalStorageAvailable())
				{
					locationType = "EXT";
					
					File extDir = Environment.getExternalStorageDirectory();
					destDir = extDir.getAbsolutePath() + resourceDir; 
					copyResources("res");
					result = true;
				}
				else
				{
					failReason = "EXT_MEM_NOT_AVAIL";
				}
			}
			else
			{
				failReason = "INSUFFICIENT_MEMORY";
			}
		} 
		catch (Exception e) {
			exception = e;
		}
		
		if (callback != null)
		{
			if (result)
			{
				// Reached only after a successful copy, so the recorded location is always EXT.
				ResourceUtils.setConfigValue("CF_DEFAULT_DOCUMENT_LOCATION", locationType, context);
				callback.onSuccess();
			}
			else
			{
				try 
				{
					Thread.sleep(100);
				} 
				catch(Exception e) 
				{
					
				}
				callback.onError(failReason, exception);
			}
		}
	}
}
