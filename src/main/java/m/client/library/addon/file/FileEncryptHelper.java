/*
 * Wraps resource decryption and file encryption, both driven by a JSON string whose "path" field
 * names the file. Decryption runs synchronously and returns its result, while encryption is posted
 * 500 ms later and then runs on the AsyncTask thread pool, with no result returned to the caller.
 */
package m.client.library.addon.file;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;

import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.utils.FileEncryptor;
import m.client.android.library.core.utils.FileUtils;

import org.json.JSONObject;

public class FileEncryptHelper {
	
	/**
	 * Returns false if the JSON cannot be parsed or decryption throws; a missing "path" becomes an
	 * empty string through optString.
	 */
	public static boolean decryptFromJson(String jsonString) {
		
		try {
			JSONObject root = new JSONObject(jsonString);
			
			String path = root.optString("path");
			return AppConfig.getInstance().decryptResource(path);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	public static void encryptAsync(final String jsonString) {
		
		// The Handler binds to the calling thread's Looper, so the caller must be on a thread that
		// has one, such as the main thread.
		final Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
			public void run() {
				
		    	AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

					@Override
					protected void onPostExecute(Boolean result) {
						
					}

					@Override
					protected Boolean doInBackground(String... params) {
						
						try {
							
							JSONObject root = new JSONObject(params[0]);
							
							String path = root.optString("path");
							boolean remove = root.optBoolean("remove");
							
							FileEncryptor ce = new FileEncryptor();
							
							try {
								
								File src = new File(path);
								// Writes beside the source, so /data/a.txt becomes
								// /data/a.txt.enc. The source is deleted only when "remove" is
								// true and encryption did not throw.
								File dst = new File(path + ".enc");
								
								ce.encryptFile(src, dst);
								
								if (remove) {
									FileUtils.deleteFile(path);
								}
								
								return true;
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						return false;
					}
					
				};
				
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonString);
			}
        }, 500);
		
	}
	
}
