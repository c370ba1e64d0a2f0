/*
 * Handles the app's launch intent before the core framework starts. A VIEW deep link has its query
 * string stored through AppConfig, under a key chosen by scheme and host, and its requestInfo
 * parameter saved to the "defaultPref" preferences. Shortcut launches store the shortcut data, and
 * they and any other action save requestInfo as "-1". Only after that does it call super.onCreate,
 * start AppConfig and configure the push handler.
 */
package kr.go.galrovel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import app.push.core.PushHandler;

import kr.go.galrovel.globals.PlateReader;

import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.utils.ResourceUtils;

public class Startup extends Activity {
	
	private AppConfig coreManager = AppConfig.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Application 사용가능하도록 (유틸리티 사용)
		PlateReader.appContext = getApplicationContext();

		// 전달된 Intent 처리
		Intent intent = getIntent();
		
		// An intent with no action skips all of this, so stored values from earlier launches stay
		// as they were.
		if(intent != null && intent.getAction() != null){
			if (intent.getAction().equals(Intent.ACTION_VIEW)) {
	    		// URL 스키마 requestInfo 처리.
				Uri uri = intent.getData();
				if(uri != null)
				{
					if( uri.getScheme().equals("appsafetyreport") )
					{
						String host = uri.getHost();

						String data = uri.getQuery();

						if( "chatbot".equals(host) )
						{
							AppConfig.getInstance().putStoredValue("chatbot-linkdata", data );
						}
						else
						{
							AppConfig.getInstance().putStoredValue("urlscheme", data );
						}
					}
					else
					{
						AppConfig.getInstance().putStoredValue("urlscheme", "" );
					}
				}
				// getQueryParameter throws on opaque URIs such as mailto:, so only hierarchical
				// URIs are queried; otherwise requestInfo is null.
				String requestInfo = (uri != null && uri.isHierarchical()) ? uri.getQueryParameter("requestInfo") : null;
				// requestInfo 저장 preference
				SharedPreferences settings = getApplicationContext().getSharedPreferences("defaultPref", 0);
				SharedPreferences.Editor editorSu = settings.edit();  
				editorSu.putString("requestInfo", requestInfo);
				editorSu.commit();
			}else if (intent.getAction().equals("kr.go.galrovel.shortcut")){
				// shortcutInfo 전달		
				String shortcutInfo = intent.getDataString();
				if(shortcutInfo != null) {
					AppConfig.getInstance().putStoredValue("shortcutInfo", shortcutInfo);
				}
				// requestInfo 무시 preference
				SharedPreferences settings = getApplicationContext().getSharedPreferences("defaultPref", 0);
				SharedPreferences.Editor editorSu = settings.edit();  
				editorSu.putString("requestInfo", "-1");
				editorSu.commit();			
			}else{
				// requestInfo 무시 preference
				SharedPreferences settings = getApplicationContext().getSharedPreferences("defaultPref", 0);
				SharedPreferences.Editor editorSu = settings.edit();  
				editorSu.putString("requestInfo", "-1");
				editorSu.commit();
			}
		}
		
		super.onCreate(savedInstanceState);
		
		// 로컬 서버 사용 상태 체크
		ResourceUtils.setProperty("KEY_USE_LOCAL_SERVER", "false", this);
		
		// Application Startup intialize
		coreManager.start(this);
		PushHandler.getInstance().initConfig(getApplicationContext());
		// 30*60*1000 = 1,800,000 ms, a 30-minute interval.
		PushHandler.getInstance().setAlarmInterval(getApplicationContext(), 30*60*1000);
	}
	
}
