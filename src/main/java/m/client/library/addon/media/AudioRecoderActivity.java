package m.client.library.addon.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import app.request.RequestOptions;
import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.PacketBuffer;
import mobile.client.android.library.core.common.ParameterMap;
import m.client.android.library.core.utils.AudioRecorder;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.view.AbstractActivity;

/**
 * This Activity provides recording functionality to other activities. It provides a simple user
 * interface with Start, Stop and Cancel buttons. UI forwards the request to the actual engine that does the recording -
 * {@link AudioRecorder}. It also triggers a scan of the recording file so that it appears in the media library
 * after its recording.
 * 
 * It reads the path, file name and overwrite parameters, and returns the path and URI of the recorded file
 * as its result.
 */
public class AudioRecoderActivity extends AbstractActivity{
	
	/**
	 * Set by startRecording and cleared by stopRecording. onBackPressed relies on it to find the
	 * file being recorded.
	 */
	private String recordPath;

	// Resource Ids.
	private int layoutId = 0;
	private int menuId = 0;
	private int startButtonId = 0;
	private int stopButtonId = 0;
	private int cancelButtonId = 0;
	
	//-- Input Attributes
    private String path = null;
	private String fileName = null;
	private String overwrite = "Y";

	//
    private AudioRecorder recorder;
    
    private ViewGroup buttonContainer = null;
    
    /**
     * Connects as soon as it is constructed, and scans once connected. When the scan completes it
     * disconnects, shows a toast on the UI thread, returns the path and URI as the result, and
     * finishes the activity. The context must be an Activity.
     */
    class RecordingScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		MediaScannerConnection scanner;
		private String filePath = null;
		private Context context = null;
		
		
		public RecordingScanner(Context context, String path) {
			this.filePath = path;
			this.context = context;

			scanner = new MediaScannerConnection(context, this);
			scanner.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			scanner.scanFile(filePath, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			scanner.disconnect();
			// Collapses the doubled separators that can appear when directory and file name are
			// joined.
			path = path.replace("//", "/");
			
			
			((Activity)context).runOnUiThread(new Runnable(){

				@Override
				public void run() {
					Toast.makeText(context, ResourceUtils.getString(context, "mp_addon_audiorecoder_save_complete"), Toast.LENGTH_SHORT).show();
					
				}
				
			});
			
			// Return URI Data.
			Intent result = new Intent();
			result.putExtra("TakeVoice_PATH", path);
			result.putExtra("TakeVoice_URI", uri.toString());
			
			
			((Activity)context).setResult(Activity.RESULT_OK, result);
			((Activity)context).finish();
			
		}
	}

	/**
     * Much like all other Android Activities, this is also initialized by a call to onCreate(). Here is where we
     * initialize the recorder and the UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Resource ids are looked up by name before setContentView uses layoutId. getIdentifier
        // returns 0 when a name is missing.
        loadResourceIds(this);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);

        buttonContainer = (ViewGroup) findViewById(menuId);
        // Child 0 holds the controls shown while idle, and child 1 those shown while recording.
        // Exactly one of them is visible at a time.
        buttonContainer.getChildAt(0).setVisibility(View.VISIBLE);
        buttonContainer.getChildAt(1).setVisibility(View.GONE);
        
		// Input.
		path = (String) parameters.get("path");
		fileName = (String) parameters.get("FileName");
		// This replaces the "Y" default with whatever the caller passed, including null.
		overwrite = (String) parameters.get("overwrite");
		
        recorder = new AudioRecorder(this, path, fileName, overwrite);
        
        // Start button
        findViewById(startButtonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                	recordPath = recorder.startRecording();
                	
                	buttonContainer.getChildAt(0).setVisibility(View.GONE);
                    buttonContainer.getChildAt(1).setVisibility(View.VISIBLE);
                    
                } catch (Exception e) {
                    Logger.exception(e);
                }
            }
        });
        
        // Stop button
        findViewById(stopButtonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    stopRecording();
                    
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
        });

        // Cancel button
        findViewById(cancelButtonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	onBackPressed();
            }
        });
        
    }
    
	/**
	 * The scanner must get recordPath before it is cleared. The scan runs asynchronously and
	 * finishes the activity when done.
	 */
	private void stopRecording() throws IOException {
		recorder.stopRecording();
		new RecordingScanner(this, recordPath);
		recordPath = null;
		buttonContainer.getChildAt(0).setVisibility(View.VISIBLE);
		buttonContainer.getChildAt(1).setVisibility(View.GONE);

	}
    
    private void loadResourceIds(Context context) {
		
		Resources res = context.getResources();
		
		layoutId = res.getIdentifier("addon_media_audiorecorder", "layout", context.getPackageName());
		menuId = res.getIdentifier("menu", "id", context.getPackageName());
		startButtonId = res.getIdentifier("start", "id", context.getPackageName());
		stopButtonId = res.getIdentifier("stop", "id", context.getPackageName());
		cancelButtonId = res.getIdentifier("cancel", "id", context.getPackageName());
		
	}
    
    /**
     * We listen to the Back press to initiate any cleanup that might be required for the user's experience.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
        if (recorder.isRecording()) {
            try { 
            	recorder.stopRecording();
            	
            	//-- 녹음 중인 파일 삭제.
            	File recFile = new File(recordPath);
				// extVoiceDir is taken without its last character, a trailing separator, so it can
				// equal a File path. The walk deletes the recording, then each parent directory up
				// to but not including extDir. Non-empty parents fail to delete and stay. The loop
				// ends only on reaching extDir, so recordPath must lie under it.
				String extDir = AppConfig.getInstance().extVoiceDir.substring(0,AppConfig.getInstance().extVoiceDir.length()-1);
            	while(true) {
					if(extDir.equals(recFile.getPath())) {
						break;
					}
            		recFile.delete();
            		recFile = recFile.getParentFile();
            	}
            } catch (IOException e) {
                Logger.exception(e);
            }
        }
        
        setResult(Activity.RESULT_CANCELED);
    }
    
    @Override
    public void onParameters(ParameterMap cContentView) {}

	@Override
	public void onTerminate() {}

	@Override
	public void sendRequest(String namespace, String commandId, PacketBuffer content,
			RequestOptions options) {}

	@Override
	public void onNetworkError(String namespace, String commandId, String componentId,
			String jsonData, RequestOptions options) {}

	@Override
	public void onDataReceived(int responseCode, String namespace, String commandId,
			String responseData, RequestOptions options) {}
}
