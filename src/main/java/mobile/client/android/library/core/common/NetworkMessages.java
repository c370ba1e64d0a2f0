/*
 * Holds app-wide network error messages in mutable static fields and lists fixed resource paths
 * for manifest and license files. The message fields start as empty strings. They are filled only
 * when loadErrorMessages is called with a Context, which looks up each message by resource name.
 * Anything that reads the messages before that call sees the initial values.
 */
package mobile.client.android.library.core.common;

import android.content.Context;

import m.client.android.library.core.utils.ResourceUtils;

/**
 * 
 * 네트워크 지연시 출력되는 디폴트 메시지
 *
 */
public final class NetworkMessages {
	
    /**
     * Static inner class
     */
    public static class ErrorMessages {
        public static String networkConnectionError = "";
        public static String networkTimeout = "";
        public static String networkError = "";
        public static String networkUrlError = "";
        public static String internalNetworkError = "";
    }

    public static final class PathConstants {
        /**
         * Candidate locations for the app manifest, under res/www and under res, each with two
         * file names.
         */
        public static final String[] manifestPaths = {
                "res/www/Manifest.xml",
                "res/Manifest.xml",
                "res/www/AppManifest.xml",
                "res/AppManifest.xml"
        };

        public static final String[] licensePaths = {
                "res/mcore.mobile.lic",
                "res/morpheus.mobile.lic",
                "res/able.mobile.lic"
        };
    }

    /**
     * Each call overwrites all five fields, so the messages come from whichever Context was passed
     * last. ResourceUtils resolves each name against that Context.
     */
    public static void loadErrorMessages(Context context) {
        ErrorMessages.networkConnectionError = ResourceUtils.getStringByName(context, "mp_network_connection_error");
        ErrorMessages.networkTimeout = ResourceUtils.getStringByName(context, "mp_network_timeout");
        ErrorMessages.networkError = ResourceUtils.getStringByName(context, "mp_network_error");
        ErrorMessages.networkUrlError = ResourceUtils.getStringByName(context, "mp_network_url_error");
        ErrorMessages.internalNetworkError = ResourceUtils.getStringByName(context, "error_msg_internal_network1");
    }
}
