/*
 * Handles incoming GCM broadcasts. It logs every extra, and for a registration_id extra it starts
 * an AsyncTask that builds RegistrationInfo from stored user data. The task sends it through
 * PushRegistrar, and the result is announced with a <package>.ACTION_COMPLETED intent. Afterwards
 * the same intent is forwarded to GCMIntentService under a wake lock, and the result code is set
 * to RESULT_OK.
 */
package m.client.push.library.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.push.core.PushHandler;
import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.RegistrationInfo;
import app.push.util.PushHelper;

import java.util.Map;

import app.client.push.library.service.GCMIntentService;
import app.client.push.library.service.LogReporter;
import app.client.push.library.service.PushRegistrar;

public class GCMBroadCastReceiver extends WakefulBroadcastReceiver{

    String tag = GCMBroadCastReceiver.class.getName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(tag, "|=================|");
        Bundle extras = intent.getExtras();
        for(String key: extras.keySet()){
            Object value = extras.get(key);
            // Logs each extra as "key : value (type)" between the separator lines.
            Log.i(tag, "|"+String.format("%s : %s (%s)", key, value.toString(), value.getClass().getName())+"|");

            // Only a key equal to registration_id, ignoring case, triggers server work; all other
            // extras are only logged.
            if(!key.equalsIgnoreCase("registration_id"))
                continue;

            final String registrationId = extras.getString(key);

            AsyncTask<Void,Void,String> sendToServer = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    try{
                        RegistrationInfo info = new RegistrationInfo();
                        // CUID and CNAME fall back to "GUEST" when nothing is stored, so a
                        // registration is sent before any user is bound.
                        info.setCuid(PushHelper.readString("CUID", context ,"GUEST"));
                        info.setCname(PushHelper.readString("CNAME", context ,"GUEST"));
                        info.setAppId(PushHelper.getAppPackageName(context));
                        info.setDeviceId(PushHelper.getDeviceId(context));
                        info.setUserData(PushHelper.getPhoneNumber(context));
                        info.setPushType("GCM");
                        info.setRegistrationId(registrationId);

                        // PushHandler.mode picks the call. The default mode calls onUserRegistered
                        // and reports .REG_PUSHSERVICE; any other mode calls onUserUnregistered
                        // and reports .REG_SERVICE_AND_USER.
                        if(PushHandler.mode == PushHandler.modeDefault) {
                            new PushRegistrar() {
                                @Override
                                public void onResultReceived(Map<String, String> objJSON) {
                                    // Report result
                                    Log.i(tag, "[GCMInstanceIDListenerService] task Completed! taskNo : " + objJSON.toString());
                                    Intent resultintent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                                    resultintent.putExtra("API_TYPE", "GCM");
                                    resultintent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                                    resultintent.putExtra("RESULT", objJSON.toString());
                                    // The result map's string form travels in the "RESULT" extra,
                                    // with "API_TYPE" "GCM" and the operation name in "BUNDLE".
                                    PushHelper.dispatchIntent(context, resultintent);
                                }
                            }.onUserRegistered(context, info);
                        } else {
                            new PushRegistrar() {
                                @Override
                                public void onResultReceived(Map<String, String> objJSON) {
                                    // Report result
                                    Log.i(tag, "[GCMInstanceIDListenerService] task Completed! taskNo : " + objJSON.toString());
                                    Intent resultintent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                                    resultintent.putExtra("API_TYPE", "GCM");
                                    resultintent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                                    resultintent.putExtra("RESULT", objJSON.toString());
                                    PushHelper.dispatchIntent(context, resultintent);

                                }
                            }.onUserUnregistered(context, info);
                        }


                    }
                    catch(Exception e){
                        // A failure is printed and, when logging is on, sent to LogReporter; no
                        // ACTION_COMPLETED intent is sent then.
                        e.printStackTrace();
                        if (PushHelper.logEnabled)
                            LogReporter.getInstance(context).logError(DebugLog.getStackTraceString(e));
                    }

                    return null;
                }
            };
            sendToServer.execute(null,null,null);
        }

        Log.i(tag, "|=================|");
        // Whether or not a registration_id was present, the intent is redirected to
        // GCMIntentService. startWakefulService holds a wake lock until the service calls
        // completeWakefulIntent.
        startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()))));
        setResultCode(Activity.RESULT_OK);

    }
}
