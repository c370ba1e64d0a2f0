/*
 * Delivers one progress step on the UI thread. The script from ResUpdateCallback.onProgress goes
 * to the web view; if there is no web view, the four counts go to extNativeCallBack.onProgress.
 */
package client.android.library.core.control;

import android.text.TextUtils;

class ResUpdateProgressRunnable
    implements Runnable
{

    final int resCount;
    final int partitionCount;
    final int partitionTotal;
    final int resTotal;
    final StringBuffer script;
    final ResUpdateCallback outer;

    public void run()
    {
        String js = script.toString();
        // onProgress always writes a function-call prefix, so the script is not empty, and the
        // null web view check decides the route.
        if (outer.nativeInterface.webView == null || TextUtils.isEmpty(js))
        {
            outer.nativeInterface.extNativeCallBack.onProgress(resCount, partitionCount, partitionTotal, resTotal);
        } else
        {
            outer.nativeInterface.webView.loadUrl(js);
        }
    }

    ResUpdateProgressRunnable(ResUpdateCallback callback, StringBuffer stringbuffer, int rcount, int prcount, int prctotal, int rctotal)
    {
        super();
        outer = callback;
        script = stringbuffer;
        resCount = rcount;
        partitionCount = prcount;
        partitionTotal = prctotal;
        resTotal = rctotal;
    }
}
