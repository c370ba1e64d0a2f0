/*
 * Reports a finished update on the UI thread, either to the web view or to extNativeCallBack. The
 * result code is SUCCESS_AND_REFRESH when AppConfig.securityEnabled is set and SUCCESS otherwise.
 * The login variant adds returnLoginInfo. Both values are read with toString, so they must be
 * non-null here.
 */
package client.android.library.core.control;

import m.client.android.library.core.customview.MPWebView;

class ResUpdateSuccessRunnable implements Runnable
{

    /**
     * Gives access to the bridge's web view, config, shared app and login info, and the login
     * flag.
     */
    final ResUpdateCallback outer;

    public void run()
    {
        NativeInterface nativeInterface = outer.nativeInterface;
        // 암호화 업데이트였다면 새로고침 결과로 알리고 설정을 되돌림
        if (nativeInterface.commHandle.securityEnabled)
        {
            MPWebView webView = nativeInterface.webView;
            if (webView != null)
            {
                if (outer.isWN_Login)
                    webView.loadUrl((new StringBuilder()).append("javascript:CBLoginUpdateResourceFiles('SUCCESS_AND_REFRESH' , JSON.parse('").append(outer.nativeInterface.returnAppInfo.toString()).append("'), JSON.parse('").append(outer.nativeInterface.returnLoginInfo.toString()).append("'));").toString());
                else
                    webView.loadUrl((new StringBuilder()).append("javascript:CBUpdateResourceFiles('SUCCESS_AND_REFRESH' , JSON.parse('").append(outer.nativeInterface.returnAppInfo.toString()).append("'));").toString());
            } else
            {
                nativeInterface.extNativeCallBack.onResult("SUCCESS_AND_REFRESH", nativeInterface.returnAppInfo.toString());
            }
            // Cleared after reporting, so later completions report plain SUCCESS unless the flag
            // is set again.
            outer.nativeInterface.commHandle.securityEnabled = false;
        } else
        {
            // Same routing as above, with the plain SUCCESS result code.
            MPWebView webView = nativeInterface.webView;
            if (webView != null)
            {
                if (outer.isWN_Login)
                    webView.loadUrl((new StringBuilder()).append("javascript:CBLoginUpdateResourceFiles('SUCCESS' , JSON.parse('").append(outer.nativeInterface.returnAppInfo.toString()).append("'), JSON.parse('").append(outer.nativeInterface.returnLoginInfo.toString()).append("'));").toString());
                else
                    webView.loadUrl((new StringBuilder()).append("javascript:CBUpdateResourceFiles('SUCCESS' , JSON.parse('").append(outer.nativeInterface.returnAppInfo.toString()).append("'));").toString());
            } else
            {
                nativeInterface.extNativeCallBack.onResult("SUCCESS", nativeInterface.returnAppInfo.toString());
            }
        }
    }

    ResUpdateSuccessRunnable(ResUpdateCallback callback)
    {
        super();
        outer = callback;
    }
}
