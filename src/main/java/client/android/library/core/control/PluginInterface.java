/*
 * Base for plugins that report results to page JavaScript from native code. Subclasses share fixed
 * status and message keys and a callback map. onResultToWeb builds a javascript: URL and loads it
 * into the WebView on the UI thread. Results come in through two hooks: an Intent version that
 * does nothing by default, and an abstract string version.
 */
package client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;

import m.client.android.library.core.view.AbstractActivity;

public abstract class PluginInterface extends NativeInterface {

    protected HashMap<String, String> mCallBackHashMap = new HashMap<String, String>();

    protected final String KEY_PROCESSING_STATUS = "status";
    protected final String KEY_PROCESSING_MESSAGE = "message";

    protected final String KEY_CALLBACK_STATUS = "result";
    protected final String KEY_CALLBACK_MESSAGE = "message";
    protected final String KEY_CALLBACK_RESULT = "result";

    protected final String CALLBACK_SUCCESS = "SUCCESS";
    protected final String CALLBACK_ERROR = "FAIL";

    protected final String PROCESSING_PROSSING = "PROCESSING";
    protected final String PROCESSING_FAIL = "FAIL";
    protected final String PROCESSING_SUCCESS = "SUCCESS";


    public PluginInterface(AbstractActivity callerObject, WebView webView) {
        super(callerObject, webView);
    }

    protected void onResultToWeb(String callbackId, final String message) {

        final StringBuffer builder = new StringBuffer();
        builder.append("javascript:");
        // Example: callbackId "cb1" with message "{a:1}" gives "javascript:cb1({a:1})". The
        // message is inserted raw, so it must be a valid script expression.
        builder.append(callbackId).append("(").append(message).append(")");

        // Loading is posted to the caller's UI thread, so this can be called from any thread.
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(builder.toString());
            }
        });

    }

    public abstract void onPluginCreate(final Activity activity);
    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {}
    public abstract void onPluginActivityResult(int requestCode,int resultCode, String params);


}
