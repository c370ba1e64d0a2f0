/*
 * Reports a failed update on the UI thread. With a web view, it loads the prebuilt script, or for
 * login builds CBLoginUpdateResourceFiles with the error code, app info and login info. Without a
 * web view, it passes the error code and app info to extNativeCallBack.
 */
package client.android.library.core.control;

import m.client.android.library.core.customview.MPWebView;

class ResUpdateFailRunnable implements Runnable
{

    /**
     * Holds the error code received by onFail.
     */
    final String fileName;
    final StringBuffer script;
    final ResUpdateCallback outer;

    public void run()
    {
        NativeInterface nativeInterface = outer.nativeInterface;
        MPWebView webView = nativeInterface.webView;
        if (webView != null)
        {
            if (outer.isWN_Login)
                webView.loadUrl((new StringBuilder()).append("javascript:CBLoginUpdateResourceFiles('").append(fileName).append("' , JSON.parse('").append(String.valueOf(outer.nativeInterface.returnAppInfo)).append("'), JSON.parse('").append(String.valueOf(outer.nativeInterface.returnLoginInfo)).append("'));").toString());
            else
                webView.loadUrl(script.toString());
        } else
        {
            // Unlike the script path, this calls toString directly, so returnAppInfo and
            // extNativeCallBack must be set when no web view exists.
            nativeInterface.extNativeCallBack.onResult(fileName, nativeInterface.returnAppInfo.toString());
        }
    }

    ResUpdateFailRunnable(ResUpdateCallback callback, String errorCode, StringBuffer executeStr)
    {
        super();
        outer = callback;
        fileName = errorCode;
        script = executeStr;
    }
}
