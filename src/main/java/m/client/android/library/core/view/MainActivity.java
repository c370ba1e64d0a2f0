package m.client.android.library.core.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.request.RequestOptions;
import m.client.android.library.core.customview.MPWebView;
import client.android.library.core.managers.ActivityStack;
import client.android.library.core.managers.PluginManager;
import client.android.library.core.managers.WNInterfaceManager;
import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.PacketBuffer;
import mobile.client.android.library.core.common.ParameterMap;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.utils.FileUtils;
import m.client.android.library.core.utils.FileProviderUtils;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.LoadingDialog;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.StringUtils;
import m.client.android.library.core.utils.PermissionUtils;
import m.client.android.library.core.utils.ContentUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 애플리케이션 구동시 사용되는 기본 화면 생성하고 처리하는 Activity 클래스
 */
public class MainActivity extends AbstractActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback
{
	/** 웹 컨텐츠 출력에 사용되는 뷰 객체 */
	private MPWebView m_WebView;

	/** LogView */
	private TextView m_LogView;

	/** LogLayout */
	private LinearLayout m_LogLayout;

	/** Media Scan 상태를 전달받는 Receiver */
	private BroadcastReceiver m_RcvMediaScan;

	/** Media Scan 대기 중 출력하는 다이얼로그 */
	private ProgressDialog m_scanLoadingDialog;

	/** 로그 출력시 임시로 쓰이는 태그 문자열 */
	private String m_TAG = "MainActivity";

	/** 애플리케이션 시작에 사용하는 구성 파일 정보 저장 관리 */
	private AppConfig m_Config = AppConfig.getInstance();

	/** Media Scan 완료 후 실행할 스크립트 */
	private String m_strWillExecuteLocalFunction = "";

	/** 사진정보를 조회할 FILE_PATH 값을 임시보관하는 변수 */
	private String m_strWillSavePath = "";

	/** Receiver가 등록되지 않았는가 확인 */
	private boolean m_IsRcvBind = true;

	/** Media Scan 완료 결과 처리 여부 */
	private boolean m_ReqIsMediaScan = false;

	/** 사용자 Theme 적용여부 */
	protected boolean m_UseWNTheme = false;

	/** 사용자 Theme 를 적용할 HTML Host Name 목록 */
	protected String m_HostURLS[] = null;

	/** 현재 페이지가 m_HostURLS 에 포함되는가 여부 */
	private boolean m_UseUserTheme = false;

	/** LoadingDialog */
	private LoadingDialog m_LoadingDialog = null;

	/** 로그 오버레이를 포함하는 루트 레이아웃 */
	private FrameLayout m_RootLayout = null;

	/** 어플리케이션에 최초 정의된 레이아웃 */
	private RelativeLayout m_ContentView = null;

	/** 각 탭별 WebView를 담아 실행하는 Flipper */
	private ViewFlipper m_Flipper = null;

	/** 첫 WebView 추가 여부를 확인하는 Snapshot View */
	private ImageView m_SnapshotView = null;

	/** 하단 시스템 버튼 레이아웃 */
	private LinearLayout m_BottomView = null;

	/** 상단 시스템 버튼 레이아웃 */
	private LinearLayout m_StatusBarView = null;

	/** 사용자가 화면을 벗어났는가 여부 */
	private boolean m_LeftByUser = false;

	/** 애플리케이션이 시작할 때 받고자하는 Form Tag의 Action Value */
	public String m_USER_ACTION_TYPE = "0";

	/** 애플리케이션이 시작할 때 적용할 애니메이션 타입 */
	public String m_ANIMATION_TYPE = "DEFAULT";

	/** 사용자 Extension 파일을 참조하는 Class Object */
	private Class<?> m_Extension = null;

	/** 설정된 Extension 파일을 생성한 Object */
	private Object m_Extension_Obj = null;

	/**
	 * the last active time.
	 */
	private long lastActiveTime = System.currentTimeMillis();

	/** Media Scan 를 독립적으로 호출한 경우의 연결 객체 */
	private MediaScannerConnection m_MediaScanner = null;

	/** 사용자 행동을 전달하기 위한 Handler */
	private Handler m_Handler = null;

	/** crop 결과를 저장할 파일 경로 */
	private String m_sTempFile = null;

	/**
	 * Media Scan 수행 완료 대기
	 */
	BroadcastReceiver m_BrMscanner = new BroadcastReceiver() {
		// Handles the media scanner's finished broadcast: it closes the scan progress dialog and,
		// only when m_ReqIsMediaScan is set, reports once to the page, then clears the flag so a
		// later finished broadcast reports nothing.
		@Override
		public void onReceive(final Context ct, final Intent i) {
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(i.getAction())) {
				if (m_scanLoadingDialog != null) {
					m_scanLoadingDialog.dismiss();
					m_scanLoadingDialog.cancel();
				}

				if (m_ReqIsMediaScan) {
					// A pending script takes precedence: it is loaded on the UI thread and cleared
					// there, and the MediaStore lookup below is skipped for this broadcast.
					if (m_strWillExecuteLocalFunction.length() > 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								getCurrentWebView().loadUrl(m_strWillExecuteLocalFunction);
								m_strWillExecuteLocalFunction = "";
							}
						});
					} else {
						// Otherwise the image row matching m_strWillSavePath is looked up; status
						// stays FAIL unless a row is found and every field is written. Column
						// indexes 0 to 4 follow the projection of queryMediaByPath: path, display
						// name, modification date, size and orientation.
						JSONObject obj = new JSONObject();
						Cursor cursor = queryMediaByPath(m_strWillSavePath);
						String status = "FAIL";
						if(cursor.getCount() > 0) {
							try {
								cursor.moveToFirst();
								String path = cursor.getString(0);
								obj.put("path", path);
								obj.put("name", cursor.getString(1));
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddssSSS");
								long createdDate = cursor.getLong(2);
								// Values below 10^12 are scaled by 1000 before formatting, because
								// SimpleDateFormat.format reads a Long as milliseconds; for
								// example 1,600,000,000 becomes 1,600,000,000,000.
								if (createdDate < 1000000000000L) {
									createdDate = createdDate * 1000;
								}
								obj.put("saveDate", sdf.format(createdDate));
								obj.put("size", cursor.getLong(3));
								obj.put("orientation", cursor.getLong(4));

								status = "SUCCESS";
							} catch (JSONException e) {
								Logger.error(e);
							}
						}
						if(cursor != null) {
							cursor.close();
						}

						// The result object goes through JSONObject.quote, so the callback
						// receives a quoted, escaped JSON string as its second argument, after the
						// status in single quotes, rather than an object literal.
						StringBuffer sb = new StringBuffer();
						sb.append("javascript:");
						sb.append((String) m_ParamMap.getValue("TakePhoto_Callback"));
						sb.append("( '" + status + "', ");
						sb.append(JSONObject.quote(obj.toString()));
						sb.append(")");

						final StringBuffer sbResult = sb;
						runOnUiThread(new Runnable() {
							public void run() {
								getCurrentWebView().loadUrl(sbResult.toString());
							}
						});
					}

					m_ReqIsMediaScan = false;
				}
			}
		}
	};

	/**
	 * 현재 페이지 주소가 사용자 Theme 대상 Host 인지 확인
	 */
	private boolean useUserTheme(String url) {
		// Matches by substring, not by parsing a host: each non-empty entry of m_HostURLS is
		// trimmed and searched for anywhere in url, so an entry " shop" matches a url containing
		// "/shop/". A null list gives false. onCreate stores the result in m_UseUserTheme before
		// createWebView hands it to WNInterfaceManager.
		String[] hostUrls = m_HostURLS;
		if (hostUrls == null) {
			return false;
		}
		for (String host : hostUrls) {
			if (!TextUtils.isEmpty(host) && url.contains(host.trim())) {
				return true;
			}
		}
		return false;
	}

	private Cursor queryMediaByUri(Uri fileUri) {
		// Callers rely on this projection order: index 0 file path, 1 display name, 2 modification
		// date, 3 size, 4 orientation. MediaResultHandler uses it with the Uri returned by a
		// completed scan.
		String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION};
		return this.getContentResolver().query(fileUri, proj, null, null, null);
	}

	private Cursor queryMediaByPath(String path) {
		String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION};
		// Filters the external images table with a LIKE on the _data column, with the path bound
		// as a selection argument instead of being joined into the filter text; the projection
		// matches queryMediaByUri, so the same column indexes apply.
		String[] selectionArg = { path };
		String filter = "_data like ?";
		Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		return this.getContentResolver().query(base, proj, filter, selectionArg, null);
	}

	/**
	 * 사용자 Extension 클래스의 이벤트 메소드 호출
	 * 
	 * @param _name 호출할 메소드 이름
	 * @param _param Configuration 또는 Intent 인자 (없으면 null)
	 * @return 메소드의 반환값
	 */
	private boolean eventProcess(String _name, Object _param)
	{
		// Outside the old format no extension is consulted and the method reports true, which lets
		// onNewIntent go on. In the old format the class named by m_Config.extension is built once
		// through its (AbstractActivity, WebView) constructor and cached in m_Extension and
		// m_Extension_Obj for later events.
		Logger.info(m_TAG, "-- onResume() [m_bIsOldVersion: " + AppConfig.getInstance().isOldFormat + "]");
		if (!AppConfig.getInstance().isOldFormat)
		{
			return true;
		} 

		// Starts as true, so a failed class lookup, construction or invocation, which is only
		// logged, still returns true.
		Object bState = new Boolean(true);
		try
		{
			if (m_Extension_Obj == null || m_Extension == null)
			{
				Logger.info(m_TAG, "-- onResume() [extWNInterface: is null]");
				m_Extension = Class.forName(m_Config.extension);
				m_Extension_Obj = m_Extension.getConstructor(AbstractActivity.class, WebView.class)
						.newInstance(this, getCurrentWebView());
			}

			// The parameter type for getMethod follows the argument: a Configuration looks up
			// name(Configuration), any other object name(Intent), and a null argument the
			// no-argument method. The invocation result is cast to Boolean on return.
			if (_param != null) {
				Class<?> cls;
				
				if (_param instanceof Configuration) cls = Configuration.class;
				else cls = Intent.class;
				
				Method targetMethod = m_Extension.getMethod(_name, cls);
				Logger.info(m_TAG, "-- onResume() [targetMethod1: " + targetMethod.getName() + "]");
				bState = targetMethod.invoke(m_Extension_Obj, _param);
			}
			else 
			{
				Method targetMethod = m_Extension.getMethod(_name);
				Logger.info(m_TAG, "-- onResume() [targetMethod2: " + targetMethod.getName() + "]");
				bState = targetMethod.invoke(m_Extension_Obj);
			}

		}
		catch (Exception exc)
		{
			Logger.error(exc);
		}
		return (Boolean) bState;
	}

	/**
	 * Media Scan 처리후 결과 반환하는 메소드
	 * 
	 * @param mediaType "PHOTO"|"MOVIE"
	 * @param orgPath Media File 위치
	 * @param newName 새로운 파일이름 또는 복사할 경로
	 * @param isInternal 내부 저장소로 복사할 것인가 여부
	 * @param contentUri Media File 의 content Uri
	 */
	private void sendMediaResult(final String mediaType, final String orgPath,
			final String newName, final boolean isInternal, Uri contentUri)
	{
		// Builds the result JSON for a captured photo or movie once scanMediaFile has finished,
		// and injects it into TakePhoto_Callback or TakeMovie_Callback by mediaType; contentUri is
		// only logged.
		Logger.debug(m_TAG, "mMediaType: " + mediaType + ", mIsInternal " + isInternal);
		Logger.debug(m_TAG, "mOrgPath: " + orgPath + ", contentUri " + contentUri);
		
		// Created on the calling thread but shown and dismissed only through runOnUiThread around
		// the movie copy.
		final ProgressDialog progressDialog = new ProgressDialog(this);

		JSONObject obj = new JSONObject();
		if (mediaType.equals("MOVIE"))
		{
			// If the movie file does not exist, obj stays empty and the callback receives {}.
			File flFilePath = new File(orgPath);

			String sNewFile = null, sCopyFile = null;

			if (flFilePath.exists()) {

				// Naming rules: a newName containing a path separator is a copy destination; a
				// bare newName replaces the file name and forces .mp4, so orgPath /d/VID_1.3gp
				// with newName clip gives /d/clip.mp4; with no newName a .3gp or .mov suffix
				// becomes .mp4, so /d/a.mov gives /d/a.mp4.
				if (!TextUtils.isEmpty(newName)) {
					if (newName.indexOf(File.separator) >= 0) {
						sCopyFile = newName;
					} else {
						String parNewName[] = orgPath.split(File.separator);
						sNewFile = orgPath.substring(0,orgPath.indexOf(parNewName[parNewName.length - 1]))+ newName + ".mp4";
					}
				} else {
					if (orgPath.contains(".3gp")) {
						sNewFile = orgPath.replace(".3gp", ".mp4");
					} else if (orgPath.contains(".mov")) {
						sNewFile = orgPath.replace(".mov", ".mp4");
					}
				}

				// If renameTo returns false, the original file is reported under its old name.
				File fRenamed = flFilePath;
				if (sNewFile != null)
				{
					File newFile = new File(sNewFile);
					if (flFilePath.renameTo(newFile))
						fRenamed = newFile;
				}

				if (sCopyFile != null)
				{
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.setMessage(ResourceUtils.getString(MainActivity.this,"mp_please_wait"));
							progressDialog.show();
						}
					});

					try {
						// For internal storage the copy target keeps its relative location, with
						// the external files directory prefix swapped for the internal one; when
						// source and target are equal the copy and delete are skipped, but the
						// media store is still updated.
						if(isInternal) {
							sCopyFile = newName.replace(
									AppConfig.getInstance().getExternalFilesDirPath(),
									AppConfig.getInstance().getInternalFilesDirPath());
							Logger.debug(m_TAG, "copyPath: " + sCopyFile);
						}

						if(!orgPath.equals(sCopyFile)) {
							FileUtils.copyFile(orgPath, sCopyFile, "YES");
							FileUtils.deleteFile(orgPath);
						}

						ResourceUtils.updateMediaStore(MainActivity.this, sCopyFile);
						fRenamed = new File(sCopyFile);
					} catch (IOException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							progressDialog.cancel();
						}
					});
				}

				try
				{
					// created and updated both carry the last-modified time formatted to whole
					// seconds, and webpath and path hold the same web path.
					String size = String.valueOf(fRenamed.length());
					Date lastModDate = new Date(fRenamed.lastModified());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					String lastModifiedString = sdf.format(lastModDate);
					String name = fRenamed.getName();
					String source = fRenamed.getAbsolutePath();
					String webPath = PathUtils.toWebPath(source);
					String alias = PathUtils.toAlias(source);

					obj.put("status", "SUCCESS");
					obj.put("source", source);
					obj.put("alias", alias);
					obj.put("webpath", webPath);
					obj.put("path", webPath);
					obj.put("size", size);
					obj.put("created", lastModifiedString);
					obj.put("updated", lastModifiedString);
					obj.put("name", name);
				}
				catch (JSONException exc)
				{
					try
					{
						obj.put("status", "FAIL");
						obj.put("error", exc.getLocalizedMessage());
					}
					catch (JSONException exc1)
					{
						exc1.printStackTrace();
					}
				}
			}

		}
		else if (mediaType.equals("PHOTO"))
		{
			File photoFile = null;
			
			// With isInternal the photo is moved into the internal files directory by the same
			// prefix swap; if the copy throws, photoFile stays null and the result reports File
			// Not Found.
			if (isInternal)
			{
				String takePhotoUri = orgPath.replace(
						AppConfig.getInstance().getExternalFilesDirPath(),
						AppConfig.getInstance().getInternalFilesDirPath());

				DebugLog.log(AppConfig.getInstance()
						.getExternalFilesDirPath());
				DebugLog.log(AppConfig.getInstance()
						.getInternalFilesDirPath());
				
				try{
					if (!orgPath.equals(takePhotoUri)) {
						FileUtils.copyFile(orgPath, takePhotoUri, "YES");
						FileUtils.deleteFile(orgPath);
					}
					photoFile = new File(takePhotoUri);
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			} else {
				// Otherwise the captured path is reported unchanged, and orientation is left empty
				// on this route.
				try {
					photoFile = new File(orgPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (photoFile != null)
			{
				try
				{
					String source = photoFile.getAbsolutePath();
					String webPath = PathUtils.toWebPath(source);
					String alias = PathUtils.toAlias(source);

					obj.put("status", "SUCCESS");
					obj.put("source", source);
					obj.put("alias", alias);
					obj.put("webpath", webPath);
					obj.put("path", webPath);
					obj.put("path", webPath);

					obj.put("name", photoFile.getName());
					// Photo timestamps include milliseconds, unlike the movie result;
					// File.lastModified already returns milliseconds, so the scaling below only
					// touches values under 10^12.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					long createdDate = photoFile.lastModified();
					if (createdDate < 1000000000000L) {
						createdDate = createdDate * 1000;
					}
					obj.put("created", sdf.format(createdDate));
					obj.put("updated", sdf.format(createdDate));
					obj.put("size", ""+photoFile.length());
					obj.put("orientation", "");
				}
				catch (JSONException exc)
				{
					try
					{
						obj.put("status", "FAIL");
						obj.put("error", exc.getLocalizedMessage());
					}
					catch (JSONException exc1)
					{
						exc1.printStackTrace();
					}
				}
			}
			else
			{
				try
				{
					obj.put("status", "FAIL");
					obj.put("error", "File Not Found.");
				}
				catch (JSONException exc1)
				{
					exc1.printStackTrace();
				}
			}
		}

		// The callback call is wrapped in a 200 ms setTimeout, and obj is inserted as an object
		// literal, unlike m_BrMscanner, which passes a quoted string.
		final StringBuffer sbScript = new StringBuffer();
		sbScript.append("javascript:setTimeout(function () {");
		if (mediaType.equals("MOVIE"))
		{
			sbScript.append((String) m_ParamMap.getValue("TakeMovie_Callback"));
			sbScript.append("( ");
		}
		else if (mediaType.equals("PHOTO"))
		{
			sbScript.append((String) m_ParamMap.getValue("TakePhoto_Callback"));
			sbScript.append("( ");
		}
		sbScript.append(obj.toString());
		sbScript.append(")");
		sbScript.append("}, 200);");

		runOnUiThread(new Runnable()
		{
			public void run() {
				getCurrentWebView().loadUrl(sbScript.toString());
			}
		});
	}

	private void loadPage(MPWebView _WV) {
		// Applies the hardware acceleration settings, records the target as the view's file path
		// and loads it through the view's WNInterfaceManager on the UI thread. When this activity
		// has no TARGET_URL, the value of the top MainActivity on ActivityStack is used as url.
		Logger.info(m_TAG, "-- Orientation type["+ (String) m_ParamMap.getValue("ORIENT_TYPE") + "]");
		Logger.info(m_TAG,"-- Will Load Page["+ (String) m_ParamMap.getValue("TARGET_URL") + "], Parameter["+ m_ParamMap.toQueryString() + "]");

		configureHardwareAcceleration(_WV);

		String url = (String) m_ParamMap.getValue("TARGET_URL");
		if (url == null) {
			Activity topActivity = ActivityStack.getInstance().getTopActivity();
			if (topActivity instanceof MainActivity) {
				url = (String) ((MainActivity) topActivity).getParameters().getValue("TARGET_URL");
			}
		}

		// For http and https targets, PARAMETERS is read from a ParameterMap rebuilt from the
		// query string and appended after a question mark, so a target ending in /p with
		// PARAMETERS a=1 loads .../p?a=1; any exception is logged and nothing is loaded.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			try{
				ParameterMap param = new ParameterMap(m_ParamMap.toQueryString());
				String addParam = (String) param.getValue("PARAMETERS");

				Logger.info(m_TAG,"-- Will Load Remoe Page ["+ (String) m_ParamMap.getValue("TARGET_URL") + "?" + addParam);

				if (addParam != null) {
					_WV.setFilePath(url);
					_WV.getWNInterfaceManager().loadUrlOnUiThread((String) m_ParamMap.getValue("TARGET_URL") + "?" + (String)param.getValue("PARAMETERS"));
				} else {
					_WV.setFilePath(url);
					_WV.getWNInterfaceManager().loadUrlOnUiThread((String) m_ParamMap.getValue("TARGET_URL"));
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		} else {
			// Local and other targets load TARGET_URL unchanged, without PARAMETERS appended.
			_WV.setFilePath(url);
			_WV.getWNInterfaceManager().loadUrlOnUiThread((String) m_ParamMap.getValue("TARGET_URL"));
		}
	}

	/**
	 * Acts only on API 11 and later. A global hardware setting in AppConfig sets the window flag
	 * and gives the web view a hardware layer; otherwise a PARAMETERS string containing
	 * __HARDWARE_ACCELERATE_FOR_ACTIVITY__=Y sets the window flag and marks the view through
	 * setHwAccelerateFlag without changing its layer type.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void configureHardwareAcceleration(MPWebView _WV) {
		int currentApiVersion = Build.VERSION.SDK_INT;

		if (currentApiVersion >= 11) {
			String _addParam = null;

			if (AppConfig.getInstance().getHardwareAccel().equals("hardware")) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				_WV.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}

			else if ((String) m_ParamMap.getValue("PARAMETERS") != null) {
				_addParam = (String) m_ParamMap.getValue("PARAMETERS");
				if (!_addParam.isEmpty()
						&& _addParam
						.contains("__HARDWARE_ACCELERATE_FOR_ACTIVITY__=Y")) {
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
							WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
					_WV.setHwAccelerateFlag(true);
				}
			}
		} else {
			Logger.warning(m_TAG, "Not supported android version "+ currentApiVersion);
		}
	}

	/**
	 * 스택 정보를 출력하는 로그 오버레이 구성
	 */
	private void setupLogOverlay() {
		// Wraps m_ContentView in a FrameLayout so the log layout draws on top of it, and makes
		// that frame the content view; onCreate calls this instead of
		// setContentView(m_ContentView) when displayStackInfo is on.
		m_RootLayout = new FrameLayout(this);
		FrameLayout.LayoutParams fParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		m_RootLayout.setLayoutParams(fParam);
		m_RootLayout.addView(m_ContentView);

		// add Log View
		{
			m_LogLayout = new LinearLayout(this);
			FrameLayout.LayoutParams fParam1 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			m_LogLayout.setLayoutParams(fParam1);
			m_LogLayout.setOrientation(LinearLayout.VERTICAL);
			m_LogLayout.setGravity(Gravity.BOTTOM);
			m_LogLayout.setBackgroundColor(android.R.color.transparent);

			m_LogView = new TextView(this);
			FrameLayout.LayoutParams fParam2 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			m_LogView.setLayoutParams(fParam2);
			m_LogView.setMovementMethod(new ScrollingMovementMethod());
			m_LogView.setTextColor(Color.parseColor("#000000"));
			m_LogView.setBackgroundColor(Color.parseColor("#c0ffffff"));
			// Capped at half of screenHeight, which onConfigurationChanged refreshes; longer text
			// scrolls inside the view through ScrollingMovementMethod.
			m_LogView.setMaxHeight(screenHeight / 2);

			// A 70-pixel confirmation bar above the log; tapping it hides the whole overlay until
			// updateLogOverlay or onResume makes it visible again.
			TextView m_ConfirmTextView = new TextView(this);
			FrameLayout.LayoutParams fParam3 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, 70);
			m_ConfirmTextView.setLayoutParams(fParam3);
			m_ConfirmTextView.setTextColor(Color.parseColor("#ffffff"));
			m_ConfirmTextView.setText("확인");
			m_ConfirmTextView.setBackgroundColor(Color.parseColor("#c0000000"));
			m_ConfirmTextView.setGravity(Gravity.CENTER);

			m_ConfirmTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_LogLayout.setVisibility(View.INVISIBLE);
				}
			});
			m_LogLayout.addView(m_ConfirmTextView);

			m_LogLayout.addView(m_LogView);

			m_RootLayout.addView(m_LogLayout);
			setContentView(m_RootLayout);
		}
		// Filled at once so the overlay shows the current stack as soon as it appears.
		updateLogOverlay();
	}

	/**
	 * 이미지 편집(crop) 화면 실행
	 * 
	 * @param uri 편집할 이미지 Uri
	 * @param requestCode 결과를 전달받을 요청 코드
	 * @param useSameUri 결과를 원본 Uri 에 저장할 것인가 여부
	 */
	public void startCropActivity(Uri uri, int requestCode, boolean useSameUri) {
		// Starts a crop activity for uri and waits for requestCode. With useSameUri false the
		// output goes to a sibling file named after the source plus _crop.jpg, so /d/IMG_1.jpg
		// becomes /d/IMG_1_crop.jpg, and that path is kept in m_sTempFile for the 61467 case of
		// onActivityResult; with true the crop writes back to uri. If no activity answers the crop
		// action the method returns without starting anything or calling back.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		if (list != null && list.size() > 0) {
			grantUriPermission(list.get(0).activityInfo.packageName, uri, 3);
			if (list.size() == 0) {
				return;
			}
			intent.putExtra("crop", "true");
			intent.putExtra("scale", true);
			if (!useSameUri) {
				String realPath = ResourceUtils.getRealPath(this, uri);
				// Falls back to the Uri's own path when no real file path can be resolved.
				String filePath = TextUtils.isEmpty(realPath) ? uri.getPath() : realPath;
				File file = new File(filePath);
				Logger.debug("MainActivity", "crop filePath: " + file.getParentFile().getAbsolutePath());
				String name = file.getName();
				// Only an extension after the first character is stripped, so a name such as
				// .nomedia keeps its dot.
				int lastIndexOf = name.lastIndexOf(".");
				if (lastIndexOf > 0) {
					name = name.substring(0, lastIndexOf);
				}
				Logger.debug("MainActivity", "crop justName: " + name);
				File cropFile = new File(file.getParentFile().getAbsolutePath(), name + "_crop.jpg");
				if (Build.VERSION.SDK_INT >= 24) {
					intent.addFlags(1);
					intent.addFlags(2);
				}
				// The output is given as a FileProvider Uri for the crop file rather than a plain
				// file path.
				intent.putExtra("output", FileProviderUtils.getUriForFile(getApplicationContext(), cropFile.getAbsolutePath()));
				m_sTempFile = cropFile.getAbsolutePath();
			} else {
				intent.putExtra("output", uri);
			}
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			try {
				// Among the matching activities, the first whose class name contains google is
				// chosen, else the first match; the intent is pinned to that component, and that
				// package is granted access to uri before launch.
				Intent cropIntent = new Intent(intent);
				Iterator<ResolveInfo> iterator = list.iterator();
				ResolveInfo info = list.get(0);
				// google 의 편집 화면이 있으면 우선 사용
				while (iterator.hasNext()) {
					ResolveInfo candidate = iterator.next();
					if (candidate.activityInfo.name.contains("google")) {
						info = candidate;
						break;
					}
				}
				grantUriPermission(info.activityInfo.packageName, uri, 3);
				ActivityInfo activityInfo = info.activityInfo;
				cropIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
				startActivityForResult(cropIntent, requestCode);
				return;
			} catch (Exception e) {
				Logger.error(e);
				JSONObject obj = new JSONObject();
				try {
					obj.put("status", "FAIL");
					obj.put("error", e.getLocalizedMessage());
				} catch (JSONException exc) {
					exc.printStackTrace();
				}
				String callback = (String) m_ParamMap.getValue(requestCode == 61467 ? "GetPhoto_Callback" : "TakePhoto_Callback");
				final String script = "javascript:" + callback + "( " + obj.toString() + ")";
				runOnUiThread(new Runnable() {
					public void run() {
						getCurrentWebView().loadUrl(script);
					}
				});
			}
		}
	}

	public void updateLogOverlay(){
		// Runs only when displayStackInfo is on and the overlay exists. Activities are listed from
		// the top of ActivityStack down, numbered from size to 1, each URL with htmlBaseUrl
		// removed. For a MainActivity whose flipper holds at least three children, children from
		// the last down to index 1 are listed as tabs, so four children give lines (3), (2) and
		// (1) and child 0 is left out.
		if(m_Config.displayStackInfo && m_LogView != null) {
			if (m_LogLayout != null) {
				m_LogLayout.setVisibility(View.VISIBLE);
			}

			int size = ActivityStack.getInstance().size();

			StringBuffer sb = new StringBuffer();
			for(int i=size-1;i>=0;i--) {
				sb.append("["+(i+1)+"] "+ActivityStack.getInstance().getUrl(i).replaceAll(m_Config.htmlBaseUrl, "") + "\n");

				Activity ac = ActivityStack.getInstance().getActivity(i);
				if(ac instanceof MainActivity){
					MainActivity mainActivity = (MainActivity) ac;
					ViewFlipper flipper = mainActivity.getTabFlipper();
					if(flipper!=null && (flipper.getChildCount()-1) > 1) {
						int isize = flipper.getChildCount()-1;
						for(int cnt = isize;cnt > 0;cnt--) {
							MPWebView w = (MPWebView) flipper.getChildAt(cnt);
							sb.append("   ->(" + cnt + ") "+ w.getName().replaceAll(m_Config.htmlBaseUrl, "") + "\n");
						}
					}
				}
			}

			m_LogView.setText(sb.toString());
			m_LogView.refreshDrawableState();
		}
	}

	/**
	 * getter method for the web view.
	 * @return the web view.
	 */
	public MPWebView getWebView() {
		return m_WebView;
	}

	/**
	 * 현재 설정이 가리키는 위치의 WebView를 반환하는 메소드
	 * @return 현재 설정이 가리키는 위치의 WebView 객체
	 */
	public MPWebView getCurrentWebView()
	{
		// Same as getOrCreateWebView, so while m_WebView is null, before createWebView or after
		// onDetachedFromWindow, each call returns a new view that is not on screen.
		return getOrCreateWebView();
	}

	/**
	 * getter method for the last active time.
	 * @return  the last active time.
	 */
	public long getLastActiveTime() {
		return lastActiveTime;
	}

	/**
	 * getter for the dialog.
	 * @return the dialog.
	 */
	public LoadingDialog getDialog() {
		return m_LoadingDialog;
	}

	/**
	 * getter for the content layout.
	 * @return the content layout.
	 */
	public RelativeLayout getContentLayout() {
		return m_ContentView;
	}

	/**
	 * 현재 애플리케이션의 상태정보를 반환
	 * @return 현재 애플리케이션의 상태정보
	 */
	public JSONObject getJsonState() {
		// Describes this screen for the page: key, path, alias and source come from TARGET_URL
		// resolved through PathUtils, action is the name for m_USER_ACTION_TYPE parsed as an
		// integer, and tabs lists each MPWebView in the flipper with its name, parameters and
		// orientation. A JSONException stops filling and the object built so far is returned.
		JSONObject program = new JSONObject();
		try{
			String url = (String)getParameters().getValue("TARGET_URL");
			url = StringUtils.normalize(url);
			String path = PathUtils.resolvePath(this, url);

			program.put("key", url);
			program.put("path", PathUtils.toWebPath(path));
			program.put("alias", PathUtils.toAlias(path));
			program.put("source", path);
			program.put("action", ResourceUtils.getActionName(Integer.parseInt(m_USER_ACTION_TYPE)));

			ViewFlipper flipper = getTabFlipper();

			if (flipper != null) {
				int flipper_size = flipper.getChildCount();
				JSONArray jsonTabArray = new JSONArray();

				for (int i = 0; i < flipper_size; i++) {
					View v = flipper.getChildAt(i);
					if (v instanceof MPWebView) {
						JSONObject tab = new JSONObject();

						String strName = ((MPWebView) v).getName();
						strName = StringUtils.normalize(strName);
						path = PathUtils.resolvePath(this, strName);

						tab.put("key", strName);
						tab.put("path", PathUtils.toWebPath(path));
						tab.put("alias", PathUtils.toAlias(path));
						tab.put("source", path);
						tab.put("param", ((MPWebView) v).getParameter().toJsonObject());
						tab.put("orient", ResourceUtils.getOrientationName(((MPWebView)v).getOrientationType()));

						jsonTabArray.put(tab);
					}
				}

				program.put("tabs", jsonTabArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return program;
	}

	/**
	 * getter for the tab flipper.
	 * @return the tab flipper.
	 */
	public ViewFlipper getTabFlipper() {
		return m_Flipper;
	}

	/**
	 * 현재 설정이 가리키는 위치의 WebView를 반환하거나 새로 생성하여 반환하는 메소드
	 * @return 현재 설정이 가리키는 위치의 WebView 객체
	 */
	public MPWebView getOrCreateWebView()
	{
		// A newly built view is neither stored in m_WebView nor added to the flipper here; the
		// transparent background is reapplied on every call.
		MPWebView wv = getWebView();
		if (wv == null || (Object) wv instanceof ImageView) {
			wv = new MPWebView(getApplicationContext());
		}
		wv.setBackgroundColor(Color.TRANSPARENT);
		return wv;
	}

	/**
	 * Media Scan 을 요청하고 완료되면 callback 호출
	 * 
	 * @param uri Scan 할 파일 Uri
	 * @param callback 완료 시 호출할 callback
	 */
	public void scanMediaFile(Uri uri, final ScanCallback callback)
	{
		// From API 19 the file is handed to the scanner with ACTION_MEDIA_SCANNER_SCAN_FILE and
		// callback.onScanFinished runs straight away, without waiting for the scan to end;
		// callback must be non-null on this route.
		if (Build.VERSION.SDK_INT >= 19) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(uri);
			this.sendBroadcast(mediaScanIntent);
			callback.onScanFinished();
		} else {
			// Before API 19 a receiver is registered for the scanner's started and finished
			// broadcasts on file: data, and a mounted broadcast for the whole external storage
			// starts a rescan; the receiver reports to callback and unregisters itself on the
			// finished broadcast.
			m_RcvMediaScan = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context ct, final Intent i) {
					Logger.debug(m_TAG, "intent: "+i.getAction());
					if(i.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
						if (callback != null) {
							Logger.debug(m_TAG, "ACTION_MEDIA_SCANNER_STARTED");
							callback.onMediaScannerConnected();
						}
					} else if(i.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
						if (callback != null) {
							Logger.debug(m_TAG, "ACTION_MEDIA_SCANNER_FINISHED");
							callback.onScanFinished();
						}
						unregisterReceiver(m_RcvMediaScan);
					}
				}
			};

			IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			f.addDataScheme("file");
			registerReceiver(m_RcvMediaScan, f);

			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}

	/**
	 * 사용자 입력 키를 Web Page로 전달 처리
	 * 
	 * @param keyCode KeyCode 값
	 * @param event Key의 Event 값
	 * @param type KeyEvent 타입 명
	 *            ("keydown"|"keyup"|"keylongpress"|"keymultiple")
	 */
	public void sendKeyEventToWeb(int keyCode, KeyEvent event, String type)
	{
		// Only for the new format. Keys that keyCodeToName leaves unnamed are dropped; others are
		// sent as JSON text in single quotes to onKey after 100 ms, so releasing back gives
		// onKey('{"key":"back","event":"keyup"}').
		if (AppConfig.getInstance().isOldFormat)
		{
			return;
		}

		String keyString = keyCodeToName(keyCode);
		String testString = null;

		if (!keyString.equalsIgnoreCase("undefined"))
		{
			JSONObject obj = new JSONObject();

			try {
				obj.put("key", keyString);
				obj.put("event", type);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			testString = "javascript:setTimeout(function () { onKey('" + obj.toString() + "'); }, 100);";
		}

		if (testString != null) {
			final String script = testString;
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl(script);
				}
			});
		}
	}

	public void onPageFinished(WebView _WV, String url) {
		Logger.debug(m_TAG, "onPageFinished");
	}

	public void onPageStarted(WebView _WV, String url, Bitmap favicon) {
		Logger.debug(m_TAG, "onPageStarted");
	}

	/**
	 * 앱 구동 중, socket data 발생 이벤트
	 * 
	 * @param type 0:Async, 1:WebSocket
	 * @param rtype 송수신 타입
	 * @param cmd 명령어
	 * @param data 송수신 데이터
	 * @param options
	 */
	@Override
	public synchronized void onDataReceived(int type, String rtype, String cmd, String data, RequestOptions options) {
		// Synchronized so concurrent deliveries are passed on one at a time. The payload becomes
		// the JSON array [rtype, cmd, data]; type 0 goes to asyncCommonInterface as
		// wnResponseDataToWeb and type 1 to wnCommonInterface as wnResponseSocketDataToWeb. Null
		// data and other types send nothing; m_WebView is used directly, and any error is logged.
		if (data != null) {
			try {
				JSONArray results = new JSONArray();
				results.put(rtype);
				results.put(cmd);
				results.put(data);

				if (type == 0) {
					getWebView().getWNInterfaceManager().getJavascriptInterface().asyncCommonInterface("wnResponseDataToWeb", results.toString(), options);
				} else if (type == 1) {
					getWebView().getWNInterfaceManager().getJavascriptInterface().wnCommonInterface("wnResponseSocketDataToWeb", results.toString(), options);
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	public void onReceivedError(WebView _WV, int errorCode, String description, String failingUrl){
		// Chooses a recovery by the scheme of the failing URL; every case, including an exception
		// inside this logic, ends with the warning log.
		try {
			// For a bundled asset the file is opened once to test that it exists; only when it is
			// missing does the page get an onHistoryBackPage function that goes back through
			// Native.wnActionHistoryBack.
			if (failingUrl.startsWith("file:///android_asset")) {
				String filePath = failingUrl.replace("file:///android_asset/", "");
				AssetManager am = getAssets();

				try {
					InputStream ins = am.open(filePath);
					ins.close();
				} catch (IOException e) {
					_WV.loadUrl("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }");
					e.printStackTrace();
				}
			} else if(failingUrl.startsWith("file://")){
				// For other file URLs the same function is defined when the decoded path is not on
				// disk.
				String testUrl = Uri.parse(failingUrl).getPath();
				File testFile = new File(testUrl);

				if(testFile.exists() == false) {
					_WV.loadUrl("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }");
				}
			} else if (failingUrl.toLowerCase().startsWith("http://") || failingUrl.toLowerCase().startsWith("https://")) {
				// For http and https, the page is replaced with a small HTML page holding a GO
				// BACK button plus the HTML-escaped description and failing URL.
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("<body>");
				sb.append("<button onclick=\"(function(){ if(Native.wnGetTabPageCount() > 1) Native.wnActionHistoryBack('', 'DEFAULT'); else Native.wnActionHistoryBack('', 'DEFAULT'); })(); return false;\">");
				sb.append("GO BACK");
				sb.append("</button><br>");
				sb.append(TextUtils.htmlEncode(String.valueOf(description)));
				sb.append(" : ");
				sb.append(TextUtils.htmlEncode(failingUrl));
				sb.append("</body>");
				sb.append("</html>");

				_WV.loadData(sb.toString(), "text/html", "utf-8");
			}
		} catch (Exception e) {
		}

		Logger.warn(m_TAG, "onReceivedError:"+errorCode+":"+description);
	}

	/**
	 * 네트워크 작업 시 에러가 발생한 경우 에러 처리
	 *
	 * @param type Network 작업 종류
	 * @param state 네트워크 작업 상태
	 * @param detail 에러 상세
	 * @param errorMessage 에러 메시지
	 * @param options 요청 옵션
	 */
	@Override
	public void onNetworkError(final String type, final String state, final String detail, final String errorMessage, final RequestOptions options)
	{
		// All work runs on the UI thread. Script choice, in order: a state equal to the resource
		// update URI, in the new format, calls CBUpdateResourceFilesOnNetworkError(detail,
		// message); else an errorHandler name found in the error body, in the new format, is
		// called with detail and message; else CBCommonNetworkHandlingError gets type, state,
		// detail, message, error code and body. Every argument goes through JSONObject.quote.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String rscAuUrl = "rsc.auto_update";
				String errorHandler = "";
				String errCode;
				String errorBody;
				// Without options the body is "{}", which parses but has no errorHandler key, so
				// the common handler is chosen.
				if (options != null) {
					errCode = options.errorCode;
					errorBody = options.errorBody;
				} else {
					errorBody = "{}";
					errCode = "";
				}

				// A body that is not JSON or lacks errorHandler leaves errorHandler empty; the
				// exception is only printed.
				if (null != errorBody && errorBody.length() > 0) {
					try {
						JSONObject j = new JSONObject(errorBody);
						errorHandler = j.getString("errorHandler");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
					
				MPWebView wv = null;
				String rscUri = "rsc.auto_update";
				// The resource update URI comes from the network entry for options.netKey and
				// replaces the default only when non-empty. If this lookup throws, for example
				// with null options, the script goes to the current web view of the top activity
				// on ActivityStack instead of this one, and the default name stays.
				try {
					rscUri = (String) m_Config.getSelectedNetInfo(options.netKey).get("RESOURCEUPDATEURI");
					if(rscUri != null && rscUri.length() >= 1) {
						rscAuUrl = rscUri;
					}
				} catch(Exception e) {
					Logger.info(m_TAG, "handlingError ::" + e.toString());
					e.printStackTrace();
			
					wv = ((MainActivity) ActivityStack.getInstance().getTopActivity()).getCurrentWebView();
					rscAuUrl = rscUri;
				}
				
				boolean m_bIsOldVersion = m_Config.isOldFormat;
				StringBuffer sb = new StringBuffer();

				if(state.equals(rscAuUrl) && !m_bIsOldVersion) {
					sb.append("javascript:CBUpdateResourceFilesOnNetworkError(");
					sb.append(JSONObject.quote(detail));
					sb.append(", ");
					sb.append(JSONObject.quote(errorMessage));
					sb.append(");");
				} else if(errorHandler != null && errorHandler.length() > 0 && !m_bIsOldVersion) {
					sb.append("javascript:");
					sb.append(errorHandler);
					sb.append("(");
					sb.append(JSONObject.quote(detail));
					sb.append(", ");
					sb.append(JSONObject.quote(errorMessage));
					sb.append(");");
				} else {
					sb.append("javascript:CBCommonNetworkHandlingError(");
					sb.append(JSONObject.quote(type));
					sb.append(", ");
					sb.append(JSONObject.quote(state));
					sb.append(", ");
					sb.append(JSONObject.quote(detail));
					sb.append(", ");
					sb.append(JSONObject.quote(errorMessage));
					sb.append(", ");
					sb.append(JSONObject.quote(errCode));
					sb.append(", ");
					sb.append(JSONObject.quote(errorBody));
					sb.append(");");
				}

				(wv == null ? getCurrentWebView() : wv).loadUrl(sb.toString());
			}
		});
	}

	/** 웹서비스 호출
	 * 
	 * @param service 요청 서버 이름
	 * @param callback 작업이 완료된 결과를 전달할 콜백 메소드명
	 * @param data 패킷 데이터 버퍼
	 * @param options 요청 옵션
	 */
	@Override
	public void sendRequest(String service, String callback, PacketBuffer data, RequestOptions options) {
		// When AppConfig.sendHttpRequest returns false, which the warning below ties to a missing
		// server name, the page gets the common network error with state -1 and the localized
		// mp_cannot_find_server_name text.
		if (!AppConfig.getInstance().
					sendHttpRequest(service, callback, data, this, options))
		{
			Logger.warn(m_TAG, "[요청 서버 이름이 없습니다.]");

			onNetworkError(
					"",
					"-1",
					"",
					ResourceUtils.getString(this,
							"mp_cannot_find_server_name"),
					options);
		}
	}

	/** 0: 스크립트를 받을 수 있는 화면, 1: 닫히는 중이거나 닫힌 화면 */
	public int getState() {
		return isFinishing() || isDestroyed() ? 1 : 0;
	}

	public void updateLastActiveTime() {
		lastActiveTime = System.currentTimeMillis();
	}

	/** 
	 * setter method for the web view.
	 * @param v the web view
	 */
	public void setWebView(MPWebView v) {
		m_WebView = v;
	}

	/**
	 * setter for the dialog.
	 * @param dlg the dialog.
	 */
	public void setDialog(LoadingDialog dlg) {
		// The previous dialog is dismissed before it is replaced, so this setter leaves at most
		// one of its dialogs on screen.
		if (m_LoadingDialog != null) {
			m_LoadingDialog.dismiss();
			m_LoadingDialog = null;
		}
		m_LoadingDialog = dlg;
	}

	protected MPWebView createWebView() {
		// Builds the tab view for this activity's TARGET_URL and PARAMETERS and makes it m_WebView
		// before attaching WNInterfaceManager, which receives the theme flag computed in onCreate.
		// The configured userAgent suffix is appended to the default agent string, and the full
		// string is passed to onUserAgentReady for subclasses.
		MPWebView wv = new MPWebView(this);
		wv.setName((String) m_ParamMap.getValue("TARGET_URL"));
		wv.initParameter((String) m_ParamMap.getValue("PARAMETERS"));
		wv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

		setWebView(wv);
		wv.setWNInterfaceManager(new WNInterfaceManager("Native", this, wv, false, m_UseUserTheme));
		wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString() + AppConfig.getInstance().userAgent);

		onUserAgentReady(wv.getSettings().getUserAgentString());

		return wv;
	}

	/**
	 * http(s), file, about:blank 이외의 주소는 외부 앱으로 실행
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Only file, http, https and about:blank stay in the WebView. Any other scheme, such as
		// mailto:, is opened with ACTION_VIEW under request code 61463, which onActivityResult
		// only logs; if starting it throws, false lets the WebView handle the URL itself.
		Logger.debug(m_TAG, "shouldOverrideUrlLoading");
		if (!url.startsWith("file://") && !url.startsWith("http://") && !url.startsWith("https://")
				&& !url.startsWith("about:blank")) {
			try {
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 61463);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * 애플리케이션 종료 이벤트 시 발생
	 */
	@Override
	public void onTerminate()
	{
		eventProcess("onExtendApplicationWillTerminate", null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// The JavaScript interface sees the result first; its errors are swallowed so the dialog
		// cleanup, page restore, request-code handling and plugin dispatch below still run in that
		// order.
		try {
			getWebView().getWNInterfaceManager().getJavascriptInterface()
					.onActivityResult(requestCode, resultCode, intent);
		} catch(Exception ignored) {
		}

		/** 화면상에 출력이 남아있는 다이얼로그 제거 */
		ActivityStack.getInstance().dismissDialogs();

		Logger.info(m_TAG, "-- onActivityResult() [" + (String) m_ParamMap.getValue("TARGET_URL")
				+ "], requestCode[" + requestCode + "], resultCode[" + resultCode + "]");

		m_Config = AppConfig.getInstance();

		// The data path is read and then cleared in AppConfig so it is applied once. When both
		// parts exist they are joined by %26, the encoded ampersand, so saved a=1 and data path
		// b=2 give a=1%26b=2.
		String sParam = getSavedParameter();
		String sResume = m_Config.getDataPath();
		String cropCallback = "";
		m_Config.setDataPath("");

		String sResult;

		if (sParam != null && !sParam.equals(""))
		{
			sResult = sParam + "%26";
		}
		else
		{
			sResult = "";
		}

		// A non-empty data path is removed from this activity's saved parameters and added to the
		// query string of each MPWebView in the flipper.
		if (sResume != null && !sResume.equals(""))
		{
			sResult += sResume;

			removeParameter(sResume);

			ViewFlipper flipper = getTabFlipper();
			int size = flipper.getChildCount();
			for (int i = 0; i < size; i++) {
				View v = flipper.getChildAt(i);

				if (v instanceof MPWebView) {
					((MPWebView) v).addQueryString(sResume);
				}
			}
		}

		try
		{
			if (sResult != null && !sResult.equals(""))
			{
				Logger.info(m_TAG,
						"////////////////////////////////////////////////////////////////////////////////");
			}

			Logger.info(
					m_TAG,
					"// Activity Restore Parameter["
							+ (sResume.trim().equals("") ? "" : sResume) + "]");

			Logger.info(m_TAG,
					"////////////////////////////////////////////////////////////////////////////////");
		} catch (Exception exc_temp) {
			Logger.error(exc_temp);
		}

		// With UI_THREAD set to N, onRestorePage is loaded directly on the current thread.
		// Otherwise it is posted to the UI thread, and the web view cache is cleared first unless
		// CACHE_ENABLE reads true, a missing preference counting as false. In both cases the page
		// is not restored while m_ClearTop is set.
		String useUIThread = ResourceUtils.getPreference("UI_THREAD",
				getApplicationContext());

		if (useUIThread != null && useUIThread.equalsIgnoreCase("N"))
		{
			if (!m_ClearTop) {
				getCurrentWebView().loadUrl("javascript:onRestorePage();");
			} else {
				DebugLog.log("is ClearTop");
			}
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (!Boolean.valueOf(ResourceUtils.getPreference(
							"CACHE_ENABLE",
							getCurrentWebView().getContext()))) {
						getCurrentWebView().clearCache(true);
					}

					if (!m_ClearTop) {
						getCurrentWebView().loadUrl("javascript:onRestorePage();");
					} else {
						DebugLog.log(getOrCreateWebView().getName() + " [ is Clear top ]");
					}
				}
			});
		}

		// RESULT_OK is handled per media request below; any other result code goes to the cancel
		// switch further down.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			// 사진 선택
			case 61444:
			{
				// With TakePhoto_EDIT set to Y the picked image goes to the crop screen with a
				// separate output file, and the result arrives later as 61467; otherwise the
				// selection is reported now.
				String photoEdit = (String) m_ParamMap.getValue("TakePhoto_EDIT");
				if (!TextUtils.isEmpty(photoEdit) && photoEdit.equals("Y")) {
					startCropActivity(intent.getData(), 61467, false);
					break;
				}

				JSONArray filesArray = ResourceUtils.getMediaArray(this,
						intent.getData(), "PHOTO");

				JSONObject obj = new JSONObject();
				try {
					// An empty array serializes as [], two characters, so a length of 2 or less
					// means nothing was resolved and the status is FAIL.
					obj.put("status", filesArray.toString().length() <= 2 ? "FAIL" : "SUCCESS");
					obj.put("files", filesArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StringBuffer sb = new StringBuffer();
				sb.append("javascript:");
				sb.append((String) m_ParamMap.getValue("GetPhoto_Callback"));
				sb.append("( ");
				sb.append(obj.toString());
				sb.append(")");
				Logger.debug("TAG", sb.toString());
				final String sbfiles = sb.toString();
				runOnUiThread(new Runnable() {
					public void run() {
						getCurrentWebView().loadUrl(sbfiles);
					}
				});
				break;
			}

			// 동영상 선택
			case 61445:
			{
				// Movie selection, reported to GetMovie_Callback with the same empty-array test.
				JSONArray filesArray = ResourceUtils.getMediaArray(this, intent.getData(), "MOVIE");
				JSONObject obj = new JSONObject();
				try {
					obj.put("status", filesArray.toString().length() <= 2 ? "FAIL" : "SUCCESS");
					obj.put("files", filesArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				StringBuffer sb = new StringBuffer();
				sb.append("javascript:");
				sb.append((String) m_ParamMap.getValue("GetMovie_Callback"));
				sb.append("( ");
				sb.append(obj.toString());
				sb.append(")");
				Logger.debug("TAG", sb.toString());
				final String sbfiles = sb.toString();
				runOnUiThread(new Runnable() {
					public void run() {
						getCurrentWebView().loadUrl(sbfiles);
					}
				});
				break;
			}

			// 사진 목록 선택
			case 61446:
			{
				// The picker returns its selection as a JSON array string in the images extra;
				// empty or [] gives FAIL, with files set to the text [] rather than an array.
				String takePhotoList = intent.getStringExtra("images");
				JSONObject obj = new JSONObject();
				try {
					if (takePhotoList != null && !takePhotoList.equals("") && !takePhotoList.equals("[]")) {
						obj.put("status", "SUCCESS");
						obj.put("files", new JSONArray(takePhotoList));
					} else {
						obj.put("status", "FAIL");
						obj.put("files", "[]");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StringBuffer sb = new StringBuffer();
				sb.append("javascript:");
				sb.append((String) m_ParamMap.getValue("PhotoList_Callback"));
				sb.append("(");
				sb.append(obj.toString());
				sb.append(")");
				final String sbfiles = sb.toString();
				runOnUiThread(new Runnable() {
					public void run() {
						getCurrentWebView().loadUrl(sbfiles);
					}
				});
				break;
			}

			// 사진 촬영
			case 61448:
			{
				// Photo capture. With IS_MAM set to Y the file at TakePhoto_URI goes through
				// scanMediaFile and sendMediaResult; otherwise through a MediaScannerConnection
				// driven by MediaResultHandler.
				String strIsMam = (String) m_ParamMap.getValue("IS_MAM");
				new ArrayList<String>();
				if (!TextUtils.isEmpty(strIsMam) && strIsMam.equals("Y"))
				{
					final String photoUri = (String) m_ParamMap.getValue("TakePhoto_URI");

					String mam_edit = (String) m_ParamMap.getValue("TakePhoto_EDIT");
					// TakePhoto_EDIT is reset to N right after it is read, so an edit request
					// applies to this one capture.
					m_ParamMap.setValue("TakePhoto_EDIT", "N");

					if (!TextUtils.isEmpty(mam_edit) && mam_edit.equals("Y")) {
						// For editing, the parent directory is created, the file is wrapped in a
						// FileProvider Uri and cropped in place under 61465; an empty
						// TakePhoto_URI gives a null Uri.
						Uri contentUri;
						if (photoUri.length() != 0) {
							new File(photoUri).getParentFile().mkdirs();
							contentUri = FileProviderUtils.getUriForFile(getApplicationContext(), photoUri);
						} else {
							contentUri = null;
						}

						startCropActivity(contentUri, 61465, true);
						break;
					}

					String strStorage = (String) m_ParamMap.getValue("TARGET_STORAGE");
					// copyInternal is true for any non-empty TARGET_STORAGE other than EXTERNAL in
					// any letter case; the photo path serves as both source and new name.
					boolean copyInternal = strStorage != null && !strStorage.equals("") && !strStorage.equalsIgnoreCase("EXTERNAL");

					new File(photoUri);

					final Uri contentUri = FileProviderUtils.getUriForFile(getApplicationContext(), photoUri);
					Logger.debug("MainActivity", "contentUri: " + contentUri.toString());

					final boolean isInternal = copyInternal;
					scanMediaFile(contentUri, new ScanCallback() {
						public void onScanFinished() {
							sendMediaResult("PHOTO", photoUri, photoUri, isInternal, contentUri);
						}

						public void onMediaScannerConnected() {
						}
					});
					break;
				}

				String photoPath = (String) m_ParamMap.getValue("TakePhoto_URI");

				String mam_edit = (String) m_ParamMap.getValue("TakePhoto_EDIT");
				m_ParamMap.setValue("TakePhoto_EDIT", "N");
				if (!TextUtils.isEmpty(mam_edit) && mam_edit.equals("Y")) {
					Uri contentUri;
					if (photoPath.length() != 0) {
						new File(photoPath).getParentFile().mkdirs();
						contentUri = FileProviderUtils.getUriForFile(getApplicationContext(), photoPath);
					} else {
						contentUri = null;
					}

					startCropActivity(contentUri, 61465, true);
					break;
				}

				// An earlier scanner connection is disconnected before a new one is built; the
				// handler reads this field when connected and clears it when its scan completes.
				if (m_MediaScanner != null) {
					m_MediaScanner.disconnect();
					m_MediaScanner = null;
				}

				if (m_MediaScanner == null)
				{
					String strStorage = (String) m_ParamMap.getValue("TARGET_STORAGE");
					boolean copyInternal = strStorage != null
							&& !strStorage.equals("") && !strStorage.equalsIgnoreCase("EXTERNAL");

					MediaResultHandler handler = new MediaResultHandler(
							"PHOTO", photoPath, photoPath, copyInternal);

					m_MediaScanner = new MediaScannerConnection(this, handler);
				}

				m_MediaScanner.connect();
				break;
			}

			// 동영상 촬영
			case 61449:
			{
				// Movie capture. The path is the real path of the returned Uri when there is one,
				// else TakeMovie_URI; TakeMovie_URI is also passed as the new name, which
				// sendMediaResult and MediaResultHandler treat as a copy target when it holds a
				// path separator.
				String strIsMam = (String) m_ParamMap.getValue("IS_MAM");
				if (!TextUtils.isEmpty(strIsMam) && strIsMam.equals("Y"))
				{
					String strStorage = (String) m_ParamMap.getValue("TARGET_STORAGE");
					boolean copyInternal = strStorage != null && !strStorage.equals("") && !strStorage.equalsIgnoreCase("EXTERNAL");

					String strMedia = intent.getData() != null ? intent.getData().toString() : null;
					if (intent.getData() != null) {
						strMedia = strMedia.replace("file:", "");
					}
					// If resolving the real path throws, strMedia keeps the returned Uri text with
					// file: removed.
					try{
						strMedia = intent.getData() != null ? ResourceUtils.getRealPath(this, intent.getData()) : (String) m_ParamMap.getValue("TakeMovie_URI");
					} catch (Exception exc) {
					}
					final String moviePath = strMedia;
					Logger.debug("MainActivity", "contentUri: " + moviePath);

					final String m_NewName = (String) m_ParamMap.getValue("TakeMovie_URI");

					new File(moviePath);

					final Uri contentUri = FileProviderUtils.getUriForFile(getApplicationContext(), moviePath);
					Logger.debug("MainActivity", "contentUri2: " + contentUri.toString());

					final boolean isInternal = copyInternal;
					scanMediaFile(contentUri, new ScanCallback() {
						public void onScanFinished() {
							sendMediaResult("MOVIE", moviePath, m_NewName, isInternal, contentUri);
						}

						public void onMediaScannerConnected() {
						}
					});
					break;
				}

				if (m_MediaScanner != null)
				{
					m_MediaScanner.disconnect();
					m_MediaScanner = null;
				}

				if (m_MediaScanner == null)
				{
					String strMedia = intent.getData() != null ? intent.getData().toString() : null;

					if (intent.getData() != null) {
						strMedia = strMedia.replace("file:", "");
					}

					try{
						strMedia = intent.getData() != null ? ResourceUtils.getRealPath(this, intent.getData()) : (String) m_ParamMap.getValue("TakeMovie_URI");
					} catch (Exception exc) {
					}

					Logger.debug("MainActivity", "contentUri: " + strMedia);

					String m_NewName = (String) m_ParamMap.getValue("TakeMovie_URI");
					String strStorage = (String) m_ParamMap.getValue("TARGET_STORAGE");
					boolean copyInternal = !TextUtils.isEmpty(strStorage) && !strStorage.equals("EXTERNAL");

					MediaResultHandler handler = new MediaResultHandler("MOVIE", strMedia, m_NewName, copyInternal);
					m_MediaScanner = new MediaScannerConnection(this, handler);
				}
				m_MediaScanner.connect();
				break;
			}

			// 음성 녹음
			case 61450:
			{
				// Voice recording. The file named by the TakeVoice_URI extra is moved to internal
				// storage for any non-empty TARGET_STORAGE other than EXTERNAL; if that copy
				// fails, or the resulting file does not exist, no callback is sent.
				String tempPath = ResourceUtils.getRealPath(this, Uri.parse(intent.getStringExtra("TakeVoice_URI")));

				String strStorage = (String) m_ParamMap.getValue("TARGET_STORAGE");
				File photoFile;

				if (!TextUtils.isEmpty(strStorage) && !strStorage.equals("EXTERNAL")) {
					String toPath = tempPath.replace(
							AppConfig.getInstance().getExternalFilesDirPath(),
							AppConfig.getInstance().getInternalFilesDirPath());

					try {
						FileUtils.copyFile(tempPath, toPath, "YES");
						FileUtils.deleteFile(tempPath);

						photoFile = new File(toPath);
					} catch (IOException ex) {
						ex.printStackTrace();

						photoFile = null;
					}
				} else {
					photoFile = new File(tempPath);
				}

				if (photoFile != null) {
					JSONObject obj = new JSONObject();

					if (photoFile.exists()) {
						try {
							String size = String.valueOf(photoFile.length());
							Date lastModDate = new Date(photoFile.lastModified());
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
							String lastModifiedString = sdf.format(lastModDate);
							String name = photoFile.getName();
							String source = photoFile.getAbsolutePath();
							String alias = PathUtils.toAlias(source);
							String webpath = PathUtils.toWebPath(source);

							obj.put("status", "SUCCESS");
							obj.put("source", source);
							obj.put("alias", alias);
							obj.put("path", webpath);
							obj.put("size", size);
							obj.put("created", lastModifiedString);
							obj.put("updated", lastModifiedString);
							obj.put("name", name);
						} catch (Exception exc) {
							try {
								obj.put("status", "FAIL");
								obj.put("error", exc.getLocalizedMessage());
							} catch (JSONException exc1) {
								exc1.printStackTrace();
							}
						}

						StringBuffer sb = new StringBuffer();
						sb.append("javascript:");
						sb.append((String) m_ParamMap.getValue("TakeVoice_Callback"));
						sb.append("(");
						sb.append(obj.toString());
						sb.append(")");

						final String sb_result = sb.toString();
						runOnUiThread(new Runnable() {
							public void run() {
								getCurrentWebView().loadUrl(sb_result);
							}
						});
					}
				}
				break;
			}

			// 보안 키보드
			case 61453:
			{
				// Security keyboard result: a new extension instance receives the intent through
				// wnCBSecurityKeyboard, then the web view takes focus back and the soft keyboard
				// is hidden.
				try {
					Class<?> extension = Class.forName(m_Config.extension);
					Object extWNInterface = extension.getConstructor(AbstractActivity.class, WebView.class)
							.newInstance(this, getCurrentWebView());
					extension.getMethod("wnCBSecurityKeyboard", Intent.class).invoke(extWNInterface, intent);
				} catch(Exception exc) {
					Logger.error(exc);
				}

				getCurrentWebView().setFocusable(true);
				getCurrentWebView().setFocusableInTouchMode(true);
				getCurrentWebView().requestFocus(View.FOCUS_DOWN);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentWebView().getWindowToken(), 0);
				break;
			}

			// 음성 파일 선택
			case 61454:
			{
				// Voice file selection with the same empty-array rule; the array is rebuilt from
				// its string form for the result.
				String strArray = ResourceUtils.getMediaArray(this,
						intent.getData(), "VOICE").toString();

				JSONObject obj = new JSONObject();
				try {
					obj.put("status", strArray.length() > 2 ? "SUCCESS" : "FAIL");
					obj.put("files", new JSONArray(strArray));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StringBuffer sb = new StringBuffer();
				sb.append("javascript:");
				sb.append((String) m_ParamMap.getValue("GetVoice_Callback"));
				sb.append("( ");
				sb.append(obj.toString());
				sb.append(")");
				Logger.debug("TAG", sb.toString());
				final String sbfiles = sb.toString();
				runOnUiThread(new Runnable() {
					public void run() {
						getCurrentWebView().loadUrl(sbfiles);
					}
				});
				break;
			}

			// 촬영 사진 편집 완료
			case 61465:
			{
				// Crop of a captured photo finished: the crop wrote in place, so the file at
				// TakePhoto_URI is scanned and reported as for an unedited capture.
				String strIsMam = (String) m_ParamMap.getValue("IS_MAM");
				if (!TextUtils.isEmpty(strIsMam) && strIsMam.equals("Y"))
				{
					final String photoUri = (String) m_ParamMap.getValue("TakePhoto_URI");
					String strStorage = (String) m_ParamMap.getValue("TARGET_STORAGE");
					boolean copyInternal = strStorage != null && !strStorage.equals("") && !strStorage.equalsIgnoreCase("EXTERNAL");

					new File(photoUri);

					final Uri contentUri = FileProviderUtils.getUriForFile(getApplicationContext(), photoUri);
					Logger.debug("MainActivity", "contentUri: " + contentUri.toString());

					final boolean isInternal = copyInternal;
					scanMediaFile(contentUri, new ScanCallback() {
						public void onScanFinished() {
							sendMediaResult("PHOTO", photoUri, photoUri, isInternal, contentUri);
						}

						public void onMediaScannerConnected() {
						}
					});
					break;
				}

				String photoPath = (String) m_ParamMap.getValue("TakePhoto_URI");
				if (m_MediaScanner != null)
				{
					m_MediaScanner.disconnect();
					m_MediaScanner = null;
				}

				if (m_MediaScanner == null)
				{
					String strStorage = (String) m_ParamMap.getValue("TARGET_STORAGE");
					boolean copyInternal = strStorage != null
							&& !strStorage.equals("") && !strStorage.equalsIgnoreCase("EXTERNAL");

					MediaResultHandler handler = new MediaResultHandler(
							"PHOTO", photoPath, photoPath, copyInternal);

					m_MediaScanner = new MediaScannerConnection(this, handler);
				}
				m_MediaScanner.connect();
				break;
			}

			// 미디어 선택
			case 61466:
			{
				// Mixed media selection: the Uri is first tried as a photo and, when that yields
				// nothing, as a movie. isNull(0) is true for an empty array, since an index past
				// the end reads as null.
				DebugLog.log(intent.getData().toString());
				JSONArray filesArray = ResourceUtils.getMediaArray(this,
						intent.getData(), "PHOTO");

				JSONObject obj = new JSONObject();
				try {
					String status;
					if (filesArray == null || filesArray.isNull(0)) {
						JSONArray movieArray = ResourceUtils.getMediaArray(this,
								intent.getData(), "MOVIE");

						if (movieArray == null || movieArray.isNull(0)) {
							status = "FAIL";
						} else {
							DebugLog.info("" + movieArray.length());
							filesArray = movieArray;
							status = "SUCCESS";
						}
					} else {
						status = "SUCCESS";
					}

					obj.put("status", status);
					obj.put("files", filesArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StringBuffer sb = new StringBuffer();
				sb.append("javascript:");
				sb.append((String) m_ParamMap.getValue("GetMedia_Callback"));
				sb.append("( ");
				sb.append(obj.toString());
				sb.append(")");
				Logger.debug("TAG", sb.toString());
				final String sbfiles = sb.toString();
				runOnUiThread(new Runnable() {
					public void run() {
						getCurrentWebView().loadUrl(sbfiles);
					}
				});
				break;
			}

			// 선택 사진 편집 완료
			case 61467:
			{
				// Crop of a picked photo finished: the output path kept in m_sTempFile by
				// startCropActivity is scanned by a PhotoScanner, which reports to
				// GetPhoto_Callback.
				File file = new File(m_sTempFile);
				new PhotoScanner(this, file);
				break;
			}

			// 편집 화면 결과
			case 61468:
			{
				// The edit screen returns its result as JSON in CROP_RESULT_OBJ, including the
				// name of the callback to call; the object is passed back to that callback.
				JSONObject info = null;
				try {
					info = new JSONObject(intent.getStringExtra("CROP_RESULT_OBJ"));

					String filepath = ContentUtil.getStringOrDefault(info, "path", "");
					String alias = ContentUtil.getStringOrDefault(info, "alias", "");
					String source = ContentUtil.getStringOrDefault(info, "source", "");
					cropCallback = ContentUtil.getStringOrDefault(info, "callback", "");

					if(filepath.length() > 0) {
						info.put("path", filepath);
						info.put("alias", alias);
						info.put("source", source);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StringBuffer sb_photo = new StringBuffer();
				sb_photo.append("javascript:");
				sb_photo.append(cropCallback);
				sb_photo.append("( ");
				sb_photo.append(info.toString());
				sb_photo.append(")");
				Logger.debug("TAG", sb_photo.toString());
				final String sbfiles = sb_photo.toString();
				runOnUiThread(new Runnable() {
					public void run() {
						getCurrentWebView().loadUrl(sbfiles);
					}
				});
				break;
			}

			default:
				Logger.info(m_TAG, "// Here is default of MainActivity");
				break;
			}
		}
		else
		{
			// Cancelled or failed results. Photo and movie capture first delete the target's
			// parent directory when it is empty, then report FAIL with error canceled;
			// TARGET_STORAGE must be exactly INTERNAL for the internal path to be checked here.
			switch (requestCode)
			{
			case 61448: {
				String photo_uri = (String) m_ParamMap.getValue("TakePhoto_URI");

				try {
					String strStorage = (String) m_ParamMap.getValue("TARGET_STORAGE");
					String filePath = !TextUtils.isEmpty(strStorage) && strStorage.equals("INTERNAL")
							? photo_uri.replace(AppConfig.getInstance().getExternalFilesDirPath(), AppConfig.getInstance().getInternalFilesDirPath())
							: photo_uri;

					File mFile = new File(filePath);
					if (mFile.getParentFile() != null && mFile.getParentFile().list().length == 0) {
						mFile.getParentFile().delete();
					}
				} catch (Exception e) {
					Log.e(m_TAG, "error: " + e.getMessage());
				}

				runOnUiThread(new Runnable() {
					public void run() {
						JSONObject obj = new JSONObject();
						try {
							obj.put("status", "FAIL");
							obj.put("error", "canceled");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer sb = new StringBuffer();
						sb.append("javascript:");
						sb.append((String) m_ParamMap
								.getValue("TakePhoto_Callback"));
						sb.append("( ");
						sb.append(obj.toString());
						sb.append(")");
						getCurrentWebView().loadUrl(sb.toString());
					}
				});
				break;
			}
			case 61449: {
				String movie_uri = (String) m_ParamMap.getValue("TakeMovie_URI");

				try {
					String strStorage = (String) m_ParamMap.getValue("TARGET_STORAGE");
					String filePath = !TextUtils.isEmpty(strStorage) && strStorage.equals("INTERNAL")
							? movie_uri.replace(AppConfig.getInstance().getExternalFilesDirPath(), AppConfig.getInstance().getInternalFilesDirPath())
							: movie_uri;

					File mFile = new File(filePath);
					if (mFile.getParentFile() != null && mFile.getParentFile().list().length == 0) {
						mFile.getParentFile().delete();
					}
				} catch (Exception e) {
					Log.e(m_TAG, "error: " + e.getMessage());
				}

				runOnUiThread(new Runnable() {
					public void run() {
						JSONObject obj = new JSONObject();
						try {
							obj.put("status", "FAIL");
							obj.put("error", "canceled");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer sb = new StringBuffer();
						sb.append("javascript:");
						sb.append((String) m_ParamMap
								.getValue("TakeMovie_Callback"));
						sb.append("( ");
						sb.append(obj.toString());
						sb.append(")");
						getCurrentWebView().loadUrl(sb.toString());
					}
				});
				break;
			}
			case 61450:
				runOnUiThread(new Runnable() {
					public void run() {
						JSONObject obj = new JSONObject();
						try {
							obj.put("status", "FAIL");
							obj.put("error", "canceled");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer sb = new StringBuffer();
						sb.append("javascript:");
						sb.append((String) m_ParamMap
								.getValue("TakeVoice_Callback"));
						sb.append("(");
						sb.append(obj.toString());
						sb.append(")");
						Logger.debug("ACTY_TAKE_VOICE",
								"ACTY_TAKE_VOICE:: result cancel..."
										+ sb.toString());
						getCurrentWebView().loadUrl(sb.toString());
					}
				});
				break;

			default:
				// Other request codes, including 61463 from shouldOverrideUrlLoading, are only
				// logged.
				switch (requestCode)
				{
				case 61457:
					Logger.info("onActivityResult", "SYS_CALL");
					break;

				case 61458:
					Logger.info("onActivityResult", "SYS_CALL_MARKET");
					break;

				case 61459:
					Logger.info("onActivityResult", "SYS_ANOTHER_APP");
					break;

				case 61460:
					Logger.info("onActivityResult", "SYS_CONNECT_MAP");
					break;

				case 61461:
					Logger.info("onActivityResult", "SYS_SEND_MAIL");
					break;

				case 61462:
					Logger.info("onActivityResult", "SYS_SEND_MSG");
					break;

				case 61463:
					Logger.info("onActivityResult", "SYS_URL");
					break;

				default:
					break;
				}
				break;
			}
		}

		// Plugins see every result, whether or not a case above handled it.
		PluginManager.getInstance().onActivityResult(requestCode, resultCode, intent, this, m_WebView);

		// The extension is reached only in the old format, through a new instance and
		// onExtendActivityResult(Integer, Integer, Intent); failures are logged.
		if (!AppConfig.getInstance().isOldFormat) {
			return;
		}

		try
		{
			Class<?> extension = Class.forName(m_Config.extension);
			Object extWNInterface = extension.getConstructor(AbstractActivity.class, WebView.class)
					.newInstance(this, getCurrentWebView());
			Method targetMethod = extension.getMethod("onExtendActivityResult", Integer.class, Integer.class, Intent.class);

			targetMethod.invoke(extWNInterface, requestCode, resultCode, intent);
		}
		catch (Exception exc)
		{
			Logger.error(exc);
		}
	}

	/**
	 * Back Key 눌렀을 때 발생하는 이벤트
	 */
	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is not called, so the back key does not finish the activity here. In
		// the old format the page's onHistoryBackPage runs after 500 ms and the extension is told;
		// in the new format the key reaches the page only through sendKeyEventToWeb.
		if (AppConfig.getInstance().isOldFormat) {
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl("javascript:setTimeout(function () { onHistoryBackPage(); }, 500);");
				}
			});
			eventProcess("onExtendBackPressed", null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/** Activity 로컬 환경변수 재설정 */
		String _locLang = ResourceUtils.getSavedPreference("CF_SAVED_LOCALE_LANG",this);
		// The saved locale language and country are written into newConfig before super, so the
		// app's saved locale replaces the incoming one; it then becomes the default and is applied
		// to the base context's resources.
		String _locCountry = ResourceUtils.getSavedPreference("CF_SAVED_LOCALE_COUNTRY",this);

		Logger.info("onConfigurationChanged", "_locLang::" + _locLang);
		Logger.info("onConfigurationChanged", "_locCountry::" + _locCountry);

		newConfig.locale = new Locale(_locLang, _locCountry);
		super.onConfigurationChanged(newConfig);
		Logger.info("onConfigurationChanged",
				"Now ORIENTATION[" + newConfig.orientation + "]");

		Locale.setDefault(newConfig.locale);
		getBaseContext().getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());

		/** 화면사이즈를 재설정 */
		DisplayMetrics dm = getApplicationContext().getResources()
				.getDisplayMetrics();
		// Screen size is refreshed for setupLogOverlay, which sizes the log to half of
		// screenHeight.
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;

		eventProcess("onExtendConfigurationChanged", newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the theme and requestWindowFeature must be applied before any content
		// view is set, and m_UseUserTheme must be known before createWebView passes it to
		// WNInterfaceManager.
		super.onCreate(savedInstanceState);

		ResourceUtils.initialize(this);

		/** 사용자 테마가 설정되었는지 확인하는 부분 */
		if (!AppConfig.getInstance().isUserTheme() && !m_UseWNTheme)
		{
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		}

		Logger.verbose(m_TAG, "-- onCreate() [" + (String) m_ParamMap.getValue("TARGET_URL") + "]");
		Logger.verbose(m_TAG, "-- onCreate() intent getData[" + getIntent().getDataString() + "]");

		m_UseUserTheme = useUserTheme((String) m_ParamMap.getValue("TARGET_URL"));

		/** 창 장식을 없애기 위해 설정하는 부분 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// scriptLoaded is reset for the new page; it gates the onPause and onResume scripts sent
		// from onUserLeaveHint and onRestart.
		m_Config.scriptLoaded = false;
		m_WebView = null;

		if (m_ParamMap.getValue("ACTION_TYPE") != null) {
			m_USER_ACTION_TYPE = (String) m_ParamMap.getValue("ACTION_TYPE");
		}
		try {
			/** Orientation 값을 클라이언트 설정으로 바꾼다. */
			ResourceUtils.setOrientation(this,
					(String) m_ParamMap.getValue("ORIENT_TYPE"));

			m_ContentView = new RelativeLayout(this);
			RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			m_ContentView.setLayoutParams(relParam);
			{
				// Add Bottom View
				if (m_Config.m_BottomViewHeight > 0) {
					m_BottomView = new LinearLayout(this);
					m_BottomView.setId(61440);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							m_Config.m_BottomViewHeight);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					m_BottomView.setLayoutParams(params);

					m_ContentView.addView(m_BottomView);
				}
			}
			{
				// Add Top View
				if (m_Config.m_TopViewHeight > 0) {
					m_StatusBarView = new LinearLayout(this);
					m_StatusBarView.setId(61441);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							m_Config.m_TopViewHeight);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					m_StatusBarView.setLayoutParams(params);

					m_ContentView.addView(m_StatusBarView);
				}
			}
			{
				// Add Main Frame
				m_Flipper = new ViewFlipper(this);

				/** 웹컨텐츠 출력에 사용되는 부분 */
				RelativeLayout.LayoutParams fParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				if (m_BottomView != null) {
					fParam.addRule(RelativeLayout.ABOVE,
							m_BottomView.getId());
				}
				if (m_StatusBarView != null) {
					fParam.addRule(RelativeLayout.BELOW,
							m_StatusBarView.getId());
				}
				m_Flipper.setLayoutParams(fParam);
				m_ContentView.addView(m_Flipper);

				// The web view is created and starts loading before it is attached to the flipper.
				MPWebView wv = createWebView();
				loadPage(wv);

				// m_SnapshotView marks that the first web view was placed: while it is null the
				// view is added with retryLimit 0, otherwise retryLimit becomes 1 and the view is
				// not added.
				if (m_SnapshotView == null) {
					m_Config.retryLimit = 0;
					m_Flipper.addView(wv);
					m_SnapshotView = new ImageView(this);
				} else {
					m_Config.retryLimit = 1;
				}
			}

			{
				// With displayStackInfo on, setupLogOverlay sets the content view itself.
				if (m_Config.displayStackInfo) {
					setupLogOverlay();
				} else {
					setContentView(m_ContentView);
				}
			}

		} catch (Exception exc) {
			Logger.error(exc);
		}

		eventProcess("onExtendCreate", null);

		// ANI_TYPE, when present, replaces the DEFAULT animation.
		if (m_ParamMap.getValue("ANI_TYPE") != null) {
			m_ANIMATION_TYPE = (String) m_ParamMap.getValue("ANI_TYPE");
		}
		ResourceUtils.applyAnimation(m_ANIMATION_TYPE, this);
	}

	@Override
	protected void onDestroy() {
		Logger.info(m_TAG,"-- onDestroy() [" + (String) m_ParamMap.getValue("TARGET_URL") + "]");

		// onDestroy runs on the UI thread, so the runOnUiThread block executes at once and each
		// tab page gets onDestroyPage before the extension is told and the cache is cleared.
		CookieSyncManager.getInstance().stopSync();

		runOnUiThread(new Runnable() {
			public void run() {
				ViewFlipper _flipper = getTabFlipper();

				for (int ii = 0; ii < _flipper.getChildCount(); ii++) {
					View v = _flipper.getChildAt(ii);

					if (v instanceof MPWebView) {
						MPWebView _flipper_WV = (MPWebView) v;
						Logger.info(m_TAG, "-- javascript:onDestroyPage(); [" + _flipper_WV.getName()+ "]");

						_flipper_WV.loadUrl("javascript:onDestroyPage();");
					}
				}
			} });

		{
			// The scanner receiver is unregistered and its dialog closed only when m_IsRcvBind is
			// false.
			if (!m_IsRcvBind)
			{
				if (m_scanLoadingDialog != null)
				{
					m_scanLoadingDialog.dismiss();
					m_scanLoadingDialog.cancel();
				}
				unregisterReceiver(m_BrMscanner);
			}
		}

		eventProcess("onExtendDestroy", null);
		ContentUtil.clearCache(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		// If the superclass throws, the flipper is stopped instead. m_WebView is destroyed and
		// cleared, so later getCurrentWebView calls build a fresh view.
		try {
			super.onDetachedFromWindow();
		} catch(Exception e) {
			getTabFlipper().stopFlipping();
		}

		if(m_WebView != null) {
			m_WebView.destroy();
			m_WebView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key is offered to the page first, and the default handling still runs.
		sendKeyEventToWeb(keyCode, event, "keydown");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// In the old format a long back press calls onBackKeyLongPress after 100 ms and consumes
		// the event, while other keys fall through; in the new format the press goes to
		// sendKeyEventToWeb.
		if (AppConfig.getInstance().isOldFormat) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				runOnUiThread(new Runnable() {
					public void run() {
						getCurrentWebView().loadUrl("javascript:setTimeout(function () { onBackKeyLongPress(); }, 100);");
					}
				});
				return true;
			}
		} else {
			sendKeyEventToWeb(keyCode, event, "keylongpress");
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		sendKeyEventToWeb(keyCode, event, "keymultiple");
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		sendKeyEventToWeb(keyCode, event, "keyup");

		// The menu key also calls onOptionMenu, in either format.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl("javascript:setTimeout(function () { onOptionMenu(); }, 100);");
				}
			});
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.info(m_TAG, "-- onNewIntent() [" + (String) m_ParamMap.getValue("TARGET_URL") + "]");

		// eventProcess is true in the new format, and in the old format when the extension returns
		// true or fails. The page is reloaded only when AppConfig has no context yet: paths are
		// initialized, m_ParamMap is replaced by the PARAMS extra and its TARGET_URL is loaded
		// into the current web view.
		if (eventProcess("onExtendNewIntent", intent) && m_Config.getContext() == null) {
			m_Config.initPaths(getApplicationContext());

			m_ParamMap = (ParameterMap) intent.getSerializableExtra("PARAMS");

			Logger.info(m_TAG,"-- onNewIntent Load URL[" + (String) m_ParamMap.getValue("TARGET_URL") + "]");

			loadPage(getCurrentWebView());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Logger.info(m_TAG, "-- onPause() [" + (String) m_ParamMap.getValue("TARGET_URL") + "]");

		// Cookie sync stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();

		eventProcess("onExtendPause", null);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.debug(m_TAG, "AbstractActivity onRequestPermissionsResult");

		/** Activity App Permission Callback */
		if (requestCode == 999 && permissionCallback != null) {
			if (PermissionUtils.isAllGranted(grantResults)) {
				permissionCallback.onGranted();
			} else {
				permissionCallback.onDenied();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.info(m_TAG, "-- onRestart() [" + (String) m_ParamMap.getValue("TARGET_URL") + "]");
		Logger.info(m_TAG, "-- onRestart() intent STR1[" + getIntent().getStringExtra("STR1") + "]");
		Logger.info(m_TAG, "-- onRestart() intent STR2[" + getIntent().getStringExtra("STR2") + "]");
		Logger.info(m_TAG, "-- onRestart() intent getData[" + getIntent().getDataString() + "]");

		// Pairs with onUserLeaveHint: if the user left while scriptLoaded was false, the page gets
		// onResume now and the flag is cleared so it is sent once.
		if(!m_Config.scriptLoaded && m_LeftByUser){
			m_LeftByUser = false;
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl("javascript:onResume();");
				}
			});
		}

		eventProcess("onExtendRestart", null);
		ResourceUtils.releaseResources(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle arg0) {
		Logger.info(m_TAG, "-- onSaveInstanceState()");
		super.onRestoreInstanceState(arg0);
		// The JSESSIONID cookie stored by onSaveInstanceState is put back into the cookie store
		// when the activity is recreated.
		ResourceUtils.setCookie("JSESSIONID", arg0.getString("JSESSIONID"), true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// scriptLoaded is reset on every resume.
		m_Config.scriptLoaded = false;

		Logger.info(m_TAG, "-- onResume() [" + (String)m_ParamMap.getValue("TARGET_URL") + "]");
		CookieSyncManager.getInstance().startSync();

		if(m_Config.displayStackInfo){
			if(m_LogLayout!=null){
				m_LogLayout.setVisibility(View.VISIBLE);
			}
		}

		/** 화면상에 출력이 남아있는 다이얼로그 제거 */
		ActivityStack.getInstance().dismissDialogs();

		eventProcess("onExtendResume", null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("JSESSIONID", ResourceUtils.getCookie("JSESSIONID", true));
		Logger.info(m_TAG, "-- onSaveInstanceState()");
	}

	@Override
	protected void onStart() {
		super.onStart();

		Logger.info(m_TAG, "-- onStart() ["+(String)m_ParamMap.getValue("TARGET_URL")+"]");

		// Created here, before onResume calls getInstance().startSync;
		// CookieSyncManager.getInstance fails when no instance has been created.
		CookieSyncManager.createInstance(this);

		eventProcess("onExtendStart", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.info(m_TAG, "-- onStop() ["+(String)m_ParamMap.getValue("TARGET_URL")+"]");

		eventProcess("onExtendStop", null);

		ResourceUtils.releaseResources(this);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		// User interaction is forwarded as message what 0 carrying the text onUserInteraction,
		// only when a handler is set.
		if (m_Handler != null) {
			Message objMessage = m_Handler.obtainMessage(0, "onUserInteraction");
			m_Handler.sendMessage(objMessage);
		}
	}

	@Override
	protected void onUserLeaveHint() {

		Logger.info(m_TAG, "-- onUserLeaveHint["+(String)m_ParamMap.getValue("TARGET_URL")+"]");

		// Only while scriptLoaded is false does leaving the screen send onPause to the page and
		// set m_LeftByUser for onRestart.
		if(!m_Config.scriptLoaded){
			m_LeftByUser = true;
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl("javascript:onPause();");
				}
			});
		}

		eventProcess("onExtendUserLeaveHint", null);
	}

	/**
	 * 사용자 입력 키 이름 정의
	 *
	 * @param keyCode
	 * 입력된 키 코드
	 * @return 사용자 입력 키
	 **/
	public String keyCodeToName(int keyCode) {
		String theString;

		// Seven keys have names; every other code maps to undefined, which sendKeyEventToWeb
		// drops.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				theString = "menu";
				break;
			case KeyEvent.KEYCODE_BACK:
				theString = "back";
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				theString = "volume_up";
				break;
			case KeyEvent.KEYCODE_POWER:
				theString = "power";
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				theString = "volume_down";
				break;
			case KeyEvent.KEYCODE_CAMERA:
				theString = "camera";
				break;
			case KeyEvent.KEYCODE_HOME:
				theString = "home";
				break;
			default:
				theString = "undefined";
		}
		return theString;
	}

	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	}

	/**
	 * 웹컨텐츠 변경시 애플리케이션 제공 문자열
	 * @param sAgentString 애플리케이션 제공 문자열
	 */
	public void onUserAgentReady(String sAgentString)
	{}

	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return false;
	}

	@Override
	public void onParameters(ParameterMap _params) {
	}

	/**
	 * Media Scan 결과 Callback
	 */
	public interface ScanCallback
	{
		/**
		 * MediaScanner가 완료되면 Call Back 하는 event function
		 */
		public void onScanFinished();

		/**
		 * MediaScannerConnected
		 */
		public void onMediaScannerConnected();
	}

	/**
	 * 촬영 결과를 처리하는 Media Scan Complete 처리 클래스
	 */
	public class MediaResultHandler implements MediaScannerConnection.MediaScannerConnectionClient
	{
		/** ProgressDialog */
		private ProgressDialog m_ProgressDialog = new ProgressDialog(MainActivity.this);

		/** 내부 저장소로 복사할 것인가 여부 */
		private boolean m_IsInternal = false;

		/** 미디어 처리 종류 "PHOTO"|"MOVIE" */
		private String m_MediaType;

		/** ScanMedia 처리 파일 */
		private String m_FilePath;

		/** 새로운 파일 이름 */
		private String m_NewName;

		/**
		 * 데이터 처리를 위한 생성자 함수
		 * 
		 * @param mediatype
		 *            "PHOTO"|"MOVIE"
		 * @param filepath
		 *            ScanMedia 처리 파일
		 * @param newname
		 *            새로운 파일 이름
		 * @param isinternal
		 *            내부 저장소로 복사할 것인가 여부
		 */
		public MediaResultHandler(String mediatype, String filepath,
				String newname, boolean isinternal)
		{
			// Carries the capture parameters from onActivityResult to onScanCompleted; the handler
			// has no connection of its own and uses the activity's m_MediaScanner.
			m_MediaType = mediatype;
			m_FilePath = filepath;
			m_NewName = newname;
			m_IsInternal = isinternal;
		}

		@Override
		public void onMediaScannerConnected()
		{
			// Called once the activity's m_MediaScanner connects; the null MIME type leaves the
			// type to the scanner.
			m_MediaScanner.scanFile(m_FilePath, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri)
		{
			// Builds the same result shapes as sendMediaResult; dialog and web view work is posted
			// through runOnUiThread.
			JSONObject obj = new JSONObject();
			if (m_MediaType.equals("MOVIE"))
			{
				File flFilePath = new File(m_FilePath);

				// Movie handling follows sendMediaResult: rename by m_NewName or suffix, copy when
				// m_NewName is a path, and an empty object when the file is missing.
				if (flFilePath.exists())
				{
					String sNewFile = null, sCopyFile = null;

					if (!TextUtils.isEmpty(m_NewName))
					{
						if (m_NewName.indexOf(File.separator) >= 0)
						{
							sCopyFile = m_NewName;
						}
						else
						{
							String parNewName[] = m_FilePath.split(File.separator);
							sNewFile = m_FilePath.substring(
									0,
									m_FilePath.indexOf(parNewName[parNewName.length - 1]))
									+ m_NewName + ".mp4";
						}
					}
					else
					{
						if (m_FilePath.contains(".3gp"))
						{
							sNewFile = m_FilePath.replace(".3gp", ".mp4");
						}
						else if (m_FilePath.contains(".mov"))
						{
							sNewFile = m_FilePath.replace(".mov", ".mp4");
						}
					}

					File fRenamed = flFilePath;
					if (sNewFile != null)
					{
						File newFile = new File(sNewFile);
						if (flFilePath.renameTo(newFile))
							fRenamed = newFile;
					}

					if (sCopyFile != null)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								m_ProgressDialog.setMessage(ResourceUtils.getString(MainActivity.this, "mp_please_wait"));
								m_ProgressDialog.show();
							}
						});

						try
						{
							// Internal copies here swap the external files prefix for
							// getFilesDir() rather than AppConfig's internal path.
							if (m_IsInternal)
							{
								sCopyFile = m_NewName.replace(
										AppConfig.getInstance().getExternalFilesDirPath(),
										getFilesDir().getAbsolutePath());
							}

							if (!m_FilePath.equals(sCopyFile))
							{
								FileUtils.copyFile(m_FilePath, sCopyFile, "YES");
								FileUtils.deleteFile(m_FilePath);
							}

							ResourceUtils.updateMediaStore(MainActivity.this, sCopyFile);
							fRenamed = new File(sCopyFile);
						}
						catch (IOException exc)
						{
							exc.printStackTrace();
						}

						runOnUiThread(new Runnable()
						{
							public void run()
							{
								m_ProgressDialog.dismiss();
								m_ProgressDialog.cancel();
							}
						});
					}

					try
					{
						String size = String.valueOf(fRenamed.length());
						Date lastModDate = new Date(fRenamed.lastModified());
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						String lastModifiedString = sdf.format(lastModDate);
						String name = fRenamed.getName();
						String source = fRenamed.getAbsolutePath();
						String webPath = PathUtils.toWebPath(source);
						String alias = PathUtils.toAlias(source);

						obj.put("status", "SUCCESS");
						obj.put("source", source);
						obj.put("alias", alias);
						obj.put("webpath", webPath);
						obj.put("path", webPath);
						obj.put("size", size);
						obj.put("created", lastModifiedString);
						obj.put("updated", lastModifiedString);
						obj.put("name", name);
					}
					catch (JSONException exc)
					{
						try
						{
							obj.put("status", "FAIL");
							obj.put("error", exc.getLocalizedMessage());
						}
						catch (JSONException exc1)
						{
							exc1.printStackTrace();
						}
					}
				}
			}
			else if (m_MediaType.equals("PHOTO"))
			{
				File fPhoto = null;

				// A photo path is resolved here only with m_IsInternal: under the external files
				// directory it is moved into getFilesDir(), with fPhoto set in finally whether or
				// not the copy succeeded; any other path is reported unchanged. Without
				// m_IsInternal, fPhoto stays null and the MediaStore row for the scanned Uri is
				// used.
				if (m_IsInternal)
				{
					if (m_FilePath
							.contains(AppConfig
									.getInstance()
									.getExternalFilesDirPath()))
					{
						String copyPath = m_FilePath
								.replace(
										AppConfig
												.getInstance()
												.getExternalFilesDirPath(),
										getFilesDir().getAbsolutePath());

						DebugLog.log(AppConfig.getInstance()
								.getExternalFilesDirPath());
						DebugLog.log(AppConfig.getInstance()
								.getInternalFilesDirPath());
						DebugLog.log(getFilesDir().getAbsolutePath());

						try
						{
							if (!m_FilePath.equals(copyPath))
							{
								FileUtils.copyFile(m_FilePath, copyPath, "YES");
								FileUtils.deleteFile(m_FilePath);
							}
						}
						catch (IOException exc)
						{
							exc.printStackTrace();
						}
						finally
						{
							fPhoto = new File(copyPath);
						}
					}
					else
					{
						DebugLog.log("ori file :" + m_FilePath);

						fPhoto = new File(m_FilePath);
					}
				}

				if (fPhoto != null)
				{
					try
					{
						String source = fPhoto.getAbsolutePath();
						String webPath = PathUtils.toWebPath(source);
						String alias = PathUtils.toAlias(source);

						obj.put("status", "SUCCESS");
						obj.put("source", source);
						obj.put("alias", alias);
						obj.put("webpath", webPath);
						obj.put("path", webPath);
						obj.put("path", webPath);
						obj.put("name", fPhoto.getName());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						long createdDate = fPhoto.lastModified();
						if (createdDate < 1000000000000L) {
							createdDate = createdDate * 1000;
						}
						obj.put("created", sdf.format(createdDate));
						obj.put("updated", sdf.format(createdDate));
						obj.put("size", ""+fPhoto.length());
						// Orientation is read from the file itself by ContentUtil.
						obj.put("orientation", String.valueOf(ContentUtil.getFileOrientation(source)));
					}
					catch (JSONException exc)
					{
						try
						{
							obj.put("status", "FAIL");
							obj.put("error", exc.getLocalizedMessage());
						}
						catch (JSONException exc1)
						{
							exc1.printStackTrace();
						}
					}
				}
				else
				{
					// When the query cannot run, the scanned path and file metadata are used;
					// otherwise the first row supplies path, name, date, size and orientation in
					// the queryMediaByUri column order.
					Cursor cursor;
					try {
						cursor = queryMediaByUri(uri);
					} catch(Exception e) {
						cursor = null;
					}

					String sSourcePath = "";

					if(cursor == null) {
						sSourcePath = m_FilePath;
					} else {
						if(cursor.getCount() > 0) {
							cursor.moveToFirst();
							sSourcePath = cursor.getString(0);
						}
					}
					try
					{
						String webPath = PathUtils.toWebPath(sSourcePath);
						String alias = PathUtils.toAlias(sSourcePath);

						obj.put("status", "SUCCESS");
						obj.put("source", sSourcePath);
						obj.put("alias", alias);
						obj.put("webpath", webPath);
						obj.put("path", webPath);
						if(cursor != null) {
							obj.put("name", cursor.getString(1));
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
							long createdDate = cursor.getLong(2);
							if (createdDate < 1000000000000L) {
								createdDate = createdDate * 1000;
							}
							obj.put("saveDate", sdf.format(createdDate));
							obj.put("size", cursor.getLong(3));
							obj.put("orientation", cursor.getLong(4));
						} else {
							File fResult = new File(sSourcePath);

							obj.put("name", fResult.getName());
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
							long createdDate = fResult.lastModified();
							if (createdDate < 1000000000000L) {
								createdDate = createdDate * 1000;
							}
							obj.put("saveDate", sdf.format(createdDate));
							obj.put("size", fResult.length());
							obj.put("orientation", ContentUtil.getFileOrientation(sSourcePath));
						}
					}
					catch (JSONException exc)
					{
						try
						{
							obj.put("status", "FAIL");
							obj.put("error", exc.getLocalizedMessage());
						}
						catch (JSONException exc1)
						{
							exc1.printStackTrace();
						}
					}

					if(cursor != null) {
						cursor.close();
					}
				}
			}

			// Same delayed callback format as sendMediaResult.
			final StringBuffer sbScript = new StringBuffer();
			sbScript.append("javascript:setTimeout(function () {");
			if (m_MediaType.equals("MOVIE"))
			{
				sbScript.append((String) m_ParamMap.getValue("TakeMovie_Callback"));
				sbScript.append("( ");
			}
			else if (m_MediaType.equals("PHOTO"))
			{
				sbScript.append((String) m_ParamMap.getValue("TakePhoto_Callback"));
				sbScript.append("( ");
			}
			sbScript.append(obj.toString());
			sbScript.append(")");
			sbScript.append("}, 200);");

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					getCurrentWebView().loadUrl(sbScript.toString());
				}
			});

			if (uri != null)
				Logger.info("TAG", "onScanCompleted(" + path + ", "
						+ uri.toString() + ")");

			// Clears the shared connection so the next capture in onActivityResult opens a new
			// one.
			if (m_MediaScanner != null)
			{
				m_MediaScanner.disconnect();
				m_MediaScanner = null;
			}
		}
	}

	/**
	 * 편집된 사진을 Scan 해서 Callback Script 처리
	 */
	public class PhotoScanner implements MediaScannerConnection.MediaScannerConnectionClient
	{
		private File m_PhotoFile;

		private MediaScannerConnection m_MediaScanner;

		public PhotoScanner(Context con, File photoFile)
		{
			// Each PhotoScanner owns its connection, separate from the activity's m_MediaScanner,
			// and connects as soon as it is built.
			m_PhotoFile = photoFile;
			m_MediaScanner = new MediaScannerConnection(con, this);
			m_MediaScanner.connect();
		}

		@Override
		public void onMediaScannerConnected()
		{
			m_MediaScanner.scanFile(m_PhotoFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri)
		{
			// Reports the scanned Uri as a picked photo to GetPhoto_Callback, FAIL when the array
			// is empty, then disconnects its own connection.
			JSONArray filesArray = ResourceUtils.getMediaArray(MainActivity.this, uri, "PHOTO");
			JSONObject obj = new JSONObject();
			try {
				obj.put("status", filesArray.toString().length() > 2 ? "SUCCESS" : "FAIL");
				obj.put("files", filesArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuffer sb = new StringBuffer();
			sb.append("javascript:");
			sb.append((String) m_ParamMap
					.getValue("GetPhoto_Callback"));
			sb.append("( ");
			sb.append(obj.toString());
			sb.append(")");
			Logger.debug("TAG", sb.toString());
			final String sbfiles = sb.toString();
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl(sbfiles);
				}
			});

			m_MediaScanner.disconnect();
		}
	}
}
