/*
 * Connects FingerprintManager to a WebView page. isSupported and isAvailable return "true"/"false"
 * strings. startLogin either reports 'false' to the page or builds an AES keystore key that needs
 * user authentication, wraps an encrypting cipher in a CryptoObject and starts scanning. Each
 * authentication callback writes its outcome into the shared result object and calls the
 * JavaScript function named in callbackName on the top MainActivity's WebView, on the UI thread.
 * Every public method sets context first, because checkState reads it, and cancel stops scanning
 * through the stored CancellationSignal.
 */
package kr.go.galrovel.fingerprint;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.webkit.WebView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import client.android.library.core.managers.ActivityStack;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FingerprintAuth extends FingerprintManager.AuthenticationCallback  {
	private Context context;  
	/**
	 * Created for each authenticate call and cleared by cancel, so repeated cancel calls do
	 * nothing.
	 */
	private CancellationSignal cancellationSignal;  
	private KeyStore keyStore;  
	private KeyGenerator keyGenerator;  
	private FingerprintManager.CryptoObject cryptoObject;  
	
	/**
	 * Set by checkState; startLogin relies on that call having happened before authenticate.
	 */
	private FingerprintManager fingerprintManager;
  
	// 콜백 함수 이름
	private String callbackName;  
  
	/**
	 * checkState reports the first unmet condition, tested in order: hardware, enrolment, secure
	 * lock screen.
	 */
	public enum FingerprintState  {  
		FINGER_USED, 		// 지문 인식 가능기기				and 지문 설정 		and 잠금화면 암호
		FINGER_NOT_SUPPORT, // 지문 인식 불가능한 기기
		FINGER_NO_CONFIG, 	//지문 설정을 하지 않음
		NO_LOCK_SCREEN  	//잠금화면 암호를 설정하지 않음
	}
  	// browser 로 보내줄 json
	private JSONObject result = new JSONObject();

	// 콜백 함수 이름이 JavaScript 함수 경로 형식일 때만 호출 스크립트 생성
	private String callbackScript(String argument)
	{
		// Only dotted identifier paths such as "app.auth.onResult" pass; anything else, e.g.
		// "f();x", gives null and no script is loaded.
		if (callbackName == null
				|| !callbackName.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*"))
		{
			return null;
		}
		// With callbackName "app.cb" and argument "'false'" this yields
		// "javascript:app.cb('false')".
		return "javascript:" + callbackName + "(" + argument + ")";
	}
		
	//지원 여부 체크하는 함수. (보안 기능 설정 여부 확인)
	@SuppressLint("NewApi")
	private FingerprintState checkState()  
	{  
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);  
		fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);  
		// getSystemService gives null where the fingerprint service does not exist.
		if (fingerprintManager == null)
		{
			return FingerprintState.FINGER_NOT_SUPPORT;
		}

		try  
		{
			if (!fingerprintManager.isHardwareDetected())  
			{  
				return FingerprintState.FINGER_NOT_SUPPORT;  
			}

			if (!fingerprintManager.hasEnrolledFingerprints())  
			{  
				return FingerprintState.FINGER_NO_CONFIG;   
			}

			if (!keyguardManager.isKeyguardSecure())  
			{  
				return FingerprintState.NO_LOCK_SCREEN;   
			}
    	}
		catch (SecurityException e)  
		{  
			e.printStackTrace();    
		}
    
		return FingerprintState.FINGER_USED;   
	}  
	
	/**
	 * Wraps the checked crypto exceptions so that createKey and createCipher declare a single
	 * type.
	 */
	private class FingerprintException extends Exception {
		public FingerprintException(Exception e)  
		{  
			super(e);  
		}  
	}  

	// 지문 인증 요청
	public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject)  
	{  
		cancellationSignal = new CancellationSignal();  
		try  
		{  
			// A null handler delivers the callbacks below on the main looper; this object is the
			// callback.
			manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);  
		}  catch (SecurityException e)  
		{  
			e.printStackTrace();  
		}  
	} 

	// Cipher 객체를 만드는 함수
	@SuppressLint("NewApi") 
	private Cipher createCipher() throws FingerprintException  
	{  
		try  
		{  
			Cipher cipher;
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");  
			// Uses the same "SwA" alias as createKey, so createKey must run first.
			SecretKey key = (SecretKey) keyStore.getKey("SwA", null);  
			cipher.init(Cipher.ENCRYPT_MODE, key);  
			return cipher;  
		}  
		catch (NoSuchAlgorithmException e) {  
			e.printStackTrace();  
			throw new FingerprintException(e);  
				}  
		catch (NoSuchPaddingException e) {  
			e.printStackTrace();  
			throw new FingerprintException(e);  
				}  
		catch (InvalidKeyException e) {  
			e.printStackTrace();  
			throw new FingerprintException(e);  
		}  
		catch (UnrecoverableKeyException e) {  
			e.printStackTrace();  
			throw new FingerprintException(e);
		} catch (KeyStoreException e) {
			e.printStackTrace();  
			throw new FingerprintException(e);  
			}  
					}
	
	// 키를 만드는 함수
	@SuppressLint("NewApi") 
	private void createKey() throws FingerprintException   {  
		try  {  
			keyStore = KeyStore.getInstance("AndroidKeyStore");  
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");	
			keyStore.load(null);  
			// Each startLogin call generates the key again under the same alias.
			keyGenerator.init(new KeyGenParameterSpec.Builder("SwA", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)  
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());  
			keyGenerator.generateKey();  
		}  
		catch (KeyStoreException e)   {  
			e.printStackTrace();  
			throw new FingerprintException(e);  
		}  
		catch (NoSuchAlgorithmException e)   {  
			e.printStackTrace();  
			throw new FingerprintException(e);  
		}  
		catch (NoSuchProviderException e)   {  
			e.printStackTrace();  
			throw new FingerprintException(e);  
		}  
		catch (InvalidAlgorithmParameterException e)   {  
			e.printStackTrace();  
			throw new FingerprintException(e);  
		} 
		catch (CertificateException e)   {  
			e.printStackTrace();  
			throw new FingerprintException(e);  
		} 
		catch (IOException e)   {  
			e.printStackTrace();  
			throw new FingerprintException(e);  
		}

	}  
	
	// 생체인식 사용 가능 여부
	public String isAvailable(Context context)
	{
		String result ="true";
		this.context = context;
		
		// Unsupported hardware matches neither test and returns "true"; isSupported is the method
		// that reports it.
		if(checkState() == FingerprintState.FINGER_NO_CONFIG 
				|| checkState() == FingerprintState.NO_LOCK_SCREEN)
		{	//지문등록하지 않음 또는 잠금화면 설정 하지 않음
			result ="false";
		}
		return result;
	}
	
	// 지문 인증 시작
	public void startLogin(Context context, String callbackName) 
	{
		this.context = context;
		this.callbackName = callbackName;

		// FINGER_NOT_SUPPORT fails both this test and the FINGER_USED test below, so for such
		// devices no callback is ever made.
		if(checkState() == FingerprintState.FINGER_NO_CONFIG 
				|| checkState() == FingerprintState.NO_LOCK_SCREEN)
		{
			MainActivity mainActivity = (MainActivity)ActivityStack.getInstance().getTopActivity();
			// The cast assumes the top activity is a MainActivity; the script is sent only when
			// getState() returns 0.
			if (mainActivity.getState() == 0)
			{
			final MainActivity activity = mainActivity;

				activity.runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						// 노출할 JavaScript 함수 지정 후 호출
						WebView webView = activity.getWebView();
						String script = callbackScript("'"+"false"+"'");
						if (script != null) {
							webView.loadUrl(script);
						}
					}
				});
			}
		}		
		else
		{
			if(checkState() == FingerprintState.FINGER_USED)
			{	
				try  
				{  
					// 키를 생성하는 코드
					createKey();  
					// Cipher 객체 생성
					Cipher cipher = createCipher();  
					cryptoObject = new FingerprintManager.CryptoObject(cipher);  
				}  
				catch (FingerprintException e)  
				{  
					e.printStackTrace();
				}  
				// If key or cipher creation failed, cryptoObject keeps its earlier value (null on
				// the first call) and authentication is still started.
				authenticate(fingerprintManager, cryptoObject);
			}
		}
	}   
	
	// 생체인식 사용 중지
	public void cancel(Context context)
	{
		this.context = context;
		if (cancellationSignal != null)  
		{  
			cancellationSignal.cancel();  
			cancellationSignal = null;  
		}  
	}
	
	// 생체인식 지원 여부 체크  
	public String isSupported(Context context)
	{
		this.context = context;
		
		if(checkState() == FingerprintState.FINGER_NOT_SUPPORT)
		{ 	// 지문 인식 불가능한 기기
			return "false";
		}
		else
		{ 	// 지문 인식 가능기기				and 지문 설정 		and 잠금화면 암호
			return "true";
		}
	}
  
	@Override
	public void onAuthenticationError(int errorCode,  
		CharSequence errString)  
	{  
		super.onAuthenticationError(errorCode,  
			errString);  
		
		// 5 matches FINGERPRINT_ERROR_CANCELED, raised when the system or cancel() stops the scan,
		// so the page is not notified.
		if (errorCode == 5) return;
		
		try  
		{  
			if(errorCode == 10){	// 사용자가 지문인식 어플리케이션을 벗어났을 때
				// result is shared by all callbacks; rtStr is removed for outcomes that carry no
				// text.
				result.put("result", "cancel");  
				result.remove("rtStr");
			}
			else{ //Error 발생
				result.put("result", "error");
				result.put("rtStr", errString);  
			}

			MainActivity mainActivity = (MainActivity)ActivityStack.getInstance().getTopActivity();
			if (mainActivity.getState() == 0)
			{
			final MainActivity activity = mainActivity;

				activity.runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						// 노출할 JavaScript 함수 지정 후 호출
						WebView webView = activity.getWebView();
						// The JSON is passed as a quoted string literal, e.g. '{"result":"fail"}',
						// so the page must parse it. result is read when the Runnable runs, so a
						// later callback may already have changed it.
						String script = callbackScript(JSONObject.quote(String.valueOf(result)));
						if (script != null) {
							webView.loadUrl(script);
						}
					}
				});
			}
		}  
		catch (JSONException e)  
		{  
			e.printStackTrace();  
		}	
	}  
  
	@Override
	public void onAuthenticationFailed()  
	{  
		super.onAuthenticationFailed();  
		try  
		{  
			// Reports a finger that did not match; the system keeps scanning, so more callbacks
			// can follow.
			result.put("result", "fail");  
			result.remove("rtStr");
									
			MainActivity mainActivity = (MainActivity)ActivityStack.getInstance().getTopActivity();
			if (mainActivity.getState() == 0)
			{
			final MainActivity activity = mainActivity;

				activity.runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						// 노출할 JavaScript 함수 지정 후 호출
						WebView webView = activity.getWebView();
						String script = callbackScript(JSONObject.quote(String.valueOf(result)));
						if (script != null) {
							webView.loadUrl(script);
						}
					}
				});
			}
		}  
		catch (JSONException e)  
		{  
			e.printStackTrace();  
		}  
	}  

	@Override
	public void onAuthenticationHelp(int helpMsgId,  
		CharSequence helpString)  
	{  
		super.onAuthenticationHelp(helpMsgId,  
			helpString);  
		
		try  
		{  
			result.put("result", "help");  
			// Help is the one non-error outcome that carries text in rtStr.
			result.put("rtStr", helpString);  
			MainActivity mainActivity = (MainActivity)ActivityStack.getInstance().getTopActivity();
			if (mainActivity.getState() == 0)
			{
			final MainActivity activity = mainActivity;

				activity.runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						// 노출할 JavaScript 함수 지정 후 호출
						WebView webView = activity.getWebView();
						String script = callbackScript(JSONObject.quote(String.valueOf(result)));
						if (script != null) {
							webView.loadUrl(script);
						}
					}
				});
			}
		}  
		catch (JSONException e)  
		{  
			e.printStackTrace();  
		}  
	}  

	@Override
	public void onAuthenticationSucceeded(  
		FingerprintManager.AuthenticationResult result)  
	{  
		super.onAuthenticationSucceeded(result);  
	
		try  
		{  
			// The parameter named result hides the field, hence this.result here and
			// FingerprintAuth.this.result in the Runnable.
			this.result.put("result", "success");
			this.result.remove("rtStr");
			MainActivity mainActivity = (MainActivity)ActivityStack.getInstance().getTopActivity();
			if (mainActivity.getState() == 0)
			{
			final MainActivity activity = mainActivity;

				activity.runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						// 노출할 JavaScript 함수 지정 후 호출
						WebView webView = activity.getWebView();
						String script = callbackScript(JSONObject.quote(String.valueOf(FingerprintAuth.this.result)));
						if (script != null) {
							webView.loadUrl(script);
						}
					}
				});
			}
		}    
		catch (JSONException e)  
		{  
			e.printStackTrace();  
		}  
    } 
}
