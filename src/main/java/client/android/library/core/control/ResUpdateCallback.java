/*
 * Receives resource update events and turns each one into a runnable posted to the activity's UI
 * thread. That runnable either runs a JavaScript callback in the web view or reports to
 * extNativeCallBack. isWN_Login picks the login variants, which also pass login info. onSuccess2
 * instead records the new resource version in stored properties and re-initialises AppConfig paths
 * on the calling thread.
 */
package client.android.library.core.control;

import client.android.library.core.managers.ResourceUpdateManager;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ResUpdateCallback extends ResourceUpdateManager.ResourceUpdateCallback {
    /**
     * Source of the activity, web view, config and shared app and login info for this callback and
     * its runnables.
     */
    final NativeInterface nativeInterface;
    /**
     * When true, progress and results go to the CBLogin callbacks instead of the plain ones.
     */
    final boolean isWN_Login;

    ResUpdateCallback(NativeInterface nativeInterface, boolean flag) {
        super();
        this.nativeInterface = nativeInterface;
        isWN_Login = flag;
    }

    @Override
    public void onFail(String errorCode, Exception exception) {
        // The script built here is used only in the non-login case. String.valueOf turns a missing
        // returnAppInfo into JSON.parse('null').
        final StringBuffer executeStr = new StringBuffer();
        executeStr.append("javascript:CBUpdateResourceFiles('").append(errorCode).append("' , JSON.parse('" + String.valueOf(nativeInterface.returnAppInfo) + "'));");
        nativeInterface.callerObject.runOnUiThread(new ResUpdateFailRunnable(this, errorCode, executeStr));
    }

    @Override
    public void onProgress(final int rcount, final int prcount, final int prctotal, final int rctotal) {
        StringBuffer stringbuffer = new StringBuffer();
        // For example, rcount 3, prcount 1, prctotal 4 and rctotal 10 give
        // "javascript:CBUpdateResourceFilesOnProgress(3, 1, 4, 10);".
        if(isWN_Login)
            stringbuffer.append("javascript:CBLoginUpdateResourceFilesOnProgress(");
        else
            stringbuffer.append("javascript:CBUpdateResourceFilesOnProgress(");
        stringbuffer.append(rcount).append(", ").append(prcount).append(", ").append(prctotal).append(", ").append(rctotal).append(");");
        nativeInterface.callerObject.runOnUiThread(new ResUpdateProgressRunnable(this, stringbuffer, rcount, prcount, prctotal, rctotal));
    }

    @Override
    public void onFinished() {
        // Completion is reported as success; the runnable decides between SUCCESS and
        // SUCCESS_AND_REFRESH.
        nativeInterface.callerObject.runOnUiThread(new ResUpdateSuccessRunnable(this));
    }

    @Override
    public void onSuccess2(String newVersion, String roleId) {
        boolean suc = true;
        // Without a role, the single version property is overwritten; with a role, the per-role
        // list is rewritten.
        if(roleId == null || roleId.length() < 1) {
            ResourceUtils.setProperty("CF_CURRENT_VERSION", newVersion, nativeInterface.callerObject);
        } else {
            // 역할별 리소스 버전 목록에서 해당 역할의 버전을 교체
            String oldVersions = ResourceUtils.getProperty("CF_CURRENT_VERSION_LIST", nativeInterface.callerObject.getApplicationContext());
            try {
                // Entries for other roles are kept in order, and the role's new entry goes last.
                // For example, [{A,1},{B,1}] with roleId B and newVersion 2 becomes [{A,1},{B,2}].
                JSONArray oldVersionList = new JSONArray(oldVersions);
                JSONArray newVersionList = new JSONArray();
                for(int i = 0; i < oldVersionList.length(); i++) {
                    JSONObject cfVersionObj = oldVersionList.getJSONObject(i);
                    // get throws JSONException for an entry without role_id, which aborts the
                    // whole rewrite.
                    if(!cfVersionObj.get("role_id").equals(roleId))
                        newVersionList.put(cfVersionObj);
                }
                JSONObject newVersionObj = new JSONObject();
                newVersionObj.put("role_id", roleId);
                newVersionObj.put("version", newVersion);
                newVersionList.put(newVersionObj);
                ResourceUtils.setProperty("CF_CURRENT_VERSION_LIST", newVersionList.toString(), nativeInterface.callerObject);
            } catch(JSONException jsonexception) {
                jsonexception.printStackTrace();
                suc = false;
            }
        }
        // After a successful version write, this records the update time in milliseconds and the
        // app's versionCode, and marks first execution as done.
        if(suc) {
            ResourceUtils.setProperty("CF_LAST_UPDATE_DATE", String.valueOf(System.currentTimeMillis()), nativeInterface.callerObject);
            int versionCode = 0;
            try {
                // If the package lookup fails, versionCode stays 0 and 0 is stored.
                versionCode = nativeInterface.callerObject.getPackageManager().getPackageInfo(nativeInterface.callerObject.getPackageName(), 0).versionCode;
            } catch(Exception exception) {
                Logger.error(nativeInterface.CLASS_TAG, "versionCode error.");
            }
            ResourceUtils.setProperty("CF_CURRENT_VERSIONCODE", String.valueOf(versionCode), nativeInterface.callerObject);
            ResourceUtils.setProperty("CF_IS_FIRST_EXECUTING", "N", nativeInterface.callerObject);
            // 업데이트 후 경로 설정을 앱 디렉토리 기준으로 다시 초기화
            nativeInterface.commHandle.useAppDir = false;
            nativeInterface.commHandle.documentRoot = null;
            nativeInterface.commHandle.initPaths(nativeInterface.callerObject);
        }
    }

}
