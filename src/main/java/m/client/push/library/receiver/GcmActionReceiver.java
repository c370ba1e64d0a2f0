/*
 * Receives broadcasts whose "BUNDLE" extra names a GCM-side push operation, reads that operation's
 * payload extra and starts one PushRegistrar request with it. Each branch builds an anonymous
 * PushRegistrar, and its onResultReceived callback copies the result map. Most callbacks then
 * broadcast the result through PushHelper.dispatchIntent as a "<package>.ACTION_COMPLETED" intent,
 * with API_TYPE "GCM", a reply BUNDLE tag and the map's string form in RESULT. Several callbacks
 * send nothing when the configured push mode is "ALL". The context field is set first in
 * onReceive, because the callbacks dispatch through it. Configuration is initialised before any
 * branch runs, and the callbacks' push-mode checks read it later.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.push.core.PushHandler;
import app.push.sdk.core.common.DataMessage;
import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.NotifyMessage;
import app.push.sdk.core.common.PushLog;
import app.push.sdk.core.common.RegistrationInfo;
import app.push.util.PushHelper;

import java.util.HashMap;
import java.util.Map;

import app.client.push.library.service.PushRegistrar;
import app.client.push.library.service.PushRequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmActionReceiver extends BroadcastReceiver {

    /**
     * Tag passed to PushLog.info by the result callbacks.
     */
    private static final String logTag = GcmActionReceiver.class.getSimpleName();

    /**
     * Receiver-level copy of the Context from the current onReceive; the callbacks pass
     * GcmActionReceiver.this.context to dispatchIntent, while their push-mode lookups use the
     * captured parameter.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // Runs before the BUNDLE check, so configuration is initialised even for broadcasts that
        // are then ignored.
        PushHandler.getInstance().initConfig(context);

        // Any exception thrown while reading extras or starting a request ends here: it is logged
        // through DebugLog.error and no ACTION_COMPLETED reply is sent.
        try {
            String actionType = intent.getStringExtra("BUNDLE");
            // Without a BUNDLE tag there is nothing to dispatch, so the broadcast is only logged.
            if (actionType == null) {
                DebugLog.info("[GcmActionReceiver] Empty Bundle !!");
                return;
            }

            String localBroadcastType = intent.getStringExtra("LOCAL_BROADCAST");
            DebugLog.logBroadcast(localBroadcastType);
            String intentName = intent.getAction().toString();
            DebugLog.debug(intentName);
            // Logs the whole extras bundle, including the payload extras read below.
            String intentBundle = intent.getExtras().toString();
            DebugLog.info(intentBundle);

            String actionName = context.getPackageName() + ".ACTION_GCM";
            // A mismatched action is only logged; dispatch still continues on the BUNDLE value.
            if (!intent.getAction().equals(actionName)) {
                DebugLog.info("[GcmActionReceiver] Not Support Action : " + context.getPackageName()
                        + ".ACTION_GCM");
            }

            // Tags are matched exactly, leading dot included; "GCM_IS_REGISTERED_SERVICE" without
            // the dot falls through to the unsupported branch at the end.
            if (actionType.equals(".GCM_IS_REGISTERED_SERVICE")) {
                // Check Registration Push Service
                RegistrationInfo info = (RegistrationInfo) intent
                        .getSerializableExtra("upns_checkon_info");
                // Replies with tag ".IS_REGISTERED_SERVICE" whatever the push mode.
                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        // This new reply intent shadows the received one inside the callback.
                        Intent intent = new Intent(context.getPackageName()
                                + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        try {
                            // RESULT carries HashMap.toString output, not JSON: a map holding a→1
                            // is sent as "{a=1}", so listeners must parse that form.
                            Map<String, String> map = new HashMap<>();
                            map.putAll(resultMap);
                            PushLog.info(logTag, "[GCMActionReceiver] ACTION_GCM_CHECKON_SERVICE task Completed! taskNo: "
                                    + map.toString());
                            intent.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
                            intent.putExtra("RESULT", map.toString());
                            PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);

                        } catch (Exception ex) {
                            DebugLog.error(ex);
                        }

                    }
                };

                // The RegistrationInfo comes from the "upns_checkon_info" extra and is null when
                // that extra is absent.
                handler.onServiceUpdated(context, info);
            } else if (actionType
                    .equals(".GCM_REG_PUSHSERVICE")) {
                // Register push service
                RegistrationInfo info = (RegistrationInfo) intent
                        .getSerializableExtra("regist_push_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        // "ALL".equals tolerates a null push mode, which counts as not "ALL", so
                        // the reply is sent; in "ALL" mode this callback broadcasts nothing.
                        if (!"ALL".equals(PushHandler.getInstance().getConfig(context).getPushMode())) {
                            // A failure while building or dispatching the reply is logged and
                            // swallowed here.
                            try {
                                Intent intent = new Intent(context.getPackageName()
                                        + ".ACTION_COMPLETED");
                                intent.putExtra("API_TYPE", "GCM");
                                Map<String, String> map = new HashMap<>();
                                map.putAll(resultMap);
                                DebugLog.debug(map.toString());
                                intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                                intent.putExtra("RESULT", map.toString());
                                PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);

                            } catch (Exception ex) {
                                DebugLog.error(ex);
                            }
                        }
                    }
                };

                // Starts the request; the callback above receives its result map.
                handler.onUserRegistered(context, info);
            } else if (actionType
                    .equals(".GCM_REG_SERVICE_AND_USER")) {
                // Register push service
                RegistrationInfo info = (RegistrationInfo) intent
                        .getSerializableExtra("regist_push_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);
                        DebugLog.debug(map.toString());
                        // In "ALL" mode, the reply goes out only when the stored flag
                        // "KEY_BROADCAST_FCM" is true (false when never stored); in any other mode
                        // it is always sent.
                        if ("ALL".equals(PushHandler.getInstance().getConfig(context).getPushMode())) {
                            if (PushHelper.getStoredBoolean("KEY_BROADCAST_FCM", context, false)) {
                                intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                                intent.putExtra("RESULT", map.toString());
                                PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                                DebugLog.info(map.toString());

                            }
                        } else {
                            intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                            intent.putExtra("RESULT", map.toString());
                            PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                        }
                    }
                };

                // Starts the request with the "regist_push_info" payload.
                handler.onUserUnregistered(context, info);
            } else if (actionType
                    .equals(".GCM_REG_SERVICE_AND_USER_FOR_CHANGE")) {
                // Register push service
                RegistrationInfo info = (RegistrationInfo) intent
                        .getSerializableExtra("regist_push_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);
                        PushLog.info(logTag, "[GcmActionReceiver] ACTION_REG_PUSHSERVICE task Completed! map.toString(): "+ map.toString());

                        // Unlike the previous branch, "ALL" mode suppresses the reply here
                        // regardless of "KEY_BROADCAST_FCM".
                        if (!"ALL".equals(PushHandler.getInstance().getConfig(context).getPushMode())) {

                            intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
                            intent.putExtra("RESULT", map.toString());
                            PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                        }
                    }
                };

                // Calls the same handler method as the ".GCM_REG_SERVICE_AND_USER" branch; the two
                // differ only in reply tag and in how push mode gates the reply.
                handler.onUserUnregistered(context, info);
            } else if (actionType
                    .equals(".GCM_UPDATE_PUSHSERVICE_DATE")) {
                RegistrationInfo info = (RegistrationInfo) intent
                        .getSerializableExtra("regist_push_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName()
                                + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);
                        PushLog.info(logTag, "[GcmActionReceiver] ACTION_GCM_UPDATE_PUSHSERVICE_DATE task Completed! map.toString(): "+ map.toString());

                        // Reuses the ".REG_PUSHSERVICE" reply tag, so a listener sees the same tag
                        // for this operation and for ".GCM_REG_PUSHSERVICE".
                        intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                        intent.putExtra("RESULT", map.toString());
                        // Sent in every push mode, with no "ALL" check.
                        PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                    }
                };

                // Starts the request with the "regist_push_info" payload.
                handler.onServiceDeleted(context, info);
            } else if (actionType
                    .equals(".GCM_UNREG_PUSHSERVICE")) {
                // Unregistered push service
                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);
                            PushLog.info(logTag, "[GcmActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! map.toString(): " + map.toString());
                        // Suppressed in "ALL" mode, like the ".GCM_REG_PUSHSERVICE" reply.
                        if (!"ALL".equals(PushHandler.getInstance().getConfig(context).getPushMode())) {

                            intent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
                            intent.putExtra("RESULT", map.toString());
                            PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                        }
                    }
                };

                // Starts the request; its result reaches the callback above.
                handler.onStopped(context);
            } else if (actionType
                    .equals(".GCM_REG_USER")) {
                // Register a user
                RegistrationInfo info = (RegistrationInfo) intent
                        .getSerializableExtra("regist_push_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);

                        PushLog.info(logTag, "[GcmActionReceiver] ACTION_REG_USER task Completed! map.toString(): "+ map.toString());
                        // No reply in "ALL" mode.
                        if (!"ALL".equals(PushHandler.getInstance().getConfig(context).getPushMode())) {
                            intent.putExtra("BUNDLE", ".REG_USER");
                            intent.putExtra("RESULT", map.toString());
                            PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                        }
                    }
                };

                // Starts the request with the "regist_push_info" payload.
                handler.onServiceRegistered(context, info);
            } else if (actionType
                    .equals(".GCM_UNREG_USER")) {
                // Unregistration a user
                RegistrationInfo info = (RegistrationInfo) intent
                        .getSerializableExtra("regist_push_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);

                        PushLog.info(logTag, "[GcmActionReceiver] ACTION_UNREG_USER task Completed! map.toString(): "+ map.toString());

                        // Always replies, whatever the push mode.
                        intent.putExtra("BUNDLE", ".UNREG_USER");
                        intent.putExtra("RESULT", map.toString());
                        PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                    }
                };


                // Starts the request with the "regist_push_info" payload.
                handler.onServiceRegistrationChanged(context, info);
            } else if (actionType
                    .equals(".GCM_SEND_MESSAGE")) {
                // The message payload is read from "send_msg_info" and is null when that extra is
                // missing.
                DataMessage data = (DataMessage) intent
                        .getSerializableExtra("send_msg_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);

                        PushLog.info(logTag, "[GcmActionReceiver] ACTION_SEND_MESSAGE task Completed! map.toString(): "+ map.toString());
                        // Sent in every push mode.
                        intent.putExtra("BUNDLE", ".SEND_MESSAGE");
                        intent.putExtra("RESULT", map.toString());
                        PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                    }
                };

                // Starts the request with the message payload.
                handler.onMessageRegistered(context, data);
            } else if (actionType
                    .equals(".GCM_READ_CONFIRM")) {
                // Read confirmations take their NotifyMessage from "read_msg_info".
                NotifyMessage data = (NotifyMessage) intent
                        .getSerializableExtra("read_msg_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);

                        PushLog.info(logTag, "[GcmActionReceiver] ACTION_READ_CONFIRM task Completed! map.toString(): "+ map.toString());
                        intent.putExtra("BUNDLE", ".READ_CONFIRM");
                        intent.putExtra("RESULT", map.toString());
                        PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                    }
                };

                // Starts the request with the read confirmation.
                handler.onSendResultReported(context, data);
            } else if (actionType
                    .equals(".GCM_RECEIVE_CONFIRM")) {
                // Receive confirmations use a separate extra, "receive_msg_info", and a separate
                // reply tag.
                NotifyMessage data = (NotifyMessage) intent
                        .getSerializableExtra("receive_msg_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);
                        PushLog.info(logTag, "[GcmActionReceiver] ACTION_GCM_RECEIVE_CONFIRM task Completed! map.toString(): "+ map.toString());
                        intent.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
                        intent.putExtra("RESULT", map.toString());
                        PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                    }
                };

                // Starts the request with the receive confirmation.
                handler.onSendAckReported(context, data);
            } else if (actionType.equals(".GCM_INITBADGENO")) {
                // badge stays null when parsing fails, and that null is still passed to
                // onBadgeUpdated.
                JSONObject badge = null;
                // Only JSONException is caught here; any other exception from building the object
                // goes to the outer catch and skips the request.
                try {
                    badge = new JSONObject(
                            intent.getStringExtra("badge_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);

                        PushLog.info(logTag, "[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! map.toString(): "+ map.toString());
                        intent.putExtra("BUNDLE", ".INITBADGENO");
                        intent.putExtra("RESULT", map.toString());
                        PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                    }
                };

                // Starts the request with the parsed badge object, or null.
                handler.onBadgeUpdated(context, badge);
            } else if (actionType.equals(".GCM_APPALIVE")) {
                // Parsed like the badge payload: on a JSONException the request still runs, with
                // null.
                JSONObject appalive = null;
                try {
                    appalive = new JSONObject(
                            intent.getStringExtra("app_alive_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);

                        // This callback broadcasts nothing; it only logs and records the current
                        // time under "GCM_APPALIVE_UPDATE".
                        DebugLog.debug(" [GcmActionReceiver] ACTION_GCM_APPALIVE task Completed! taskNo: "+ map.toString());
                        // Stored only after a result arrives.
                        PushHelper.saveCurrentTime(context, "GCM_APPALIVE_UPDATE");
                    }
                };

                // Starts the request with the parsed object, or null.
                handler.onMessageReceived(context, appalive);
            } else if (actionType.equals(".GCM_REG_GROUP")) {
                // The group list is passed on as the raw extra string, without parsing.
                String groups = intent.getStringExtra("group_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);

                        PushLog.info(logTag, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: "+ map.toString());
                        intent.putExtra("BUNDLE", ".REG_GROUP");
                        intent.putExtra("RESULT", map.toString());
                        // Reply tag ".REG_GROUP", sent in every push mode.
                        PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                    }
                };

                // Starts the request with the raw group string.
                handler.onPushStarted(context, groups);
            } else if (actionType.equals(".GCM_UNREG_GROUP")) {
                // Read the same way as in the ".GCM_REG_GROUP" branch; only the handler method and
                // reply tag differ.
                String groups = intent.getStringExtra("group_info");

                PushRequestHandler handler = new PushRegistrar() {
                    @Override
                    public void onResultReceived(Map<String, String> resultMap) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);

                        PushLog.info(logTag, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: "+ map.toString());
                        intent.putExtra("BUNDLE", ".UNREG_GROUP");
                        intent.putExtra("RESULT", map.toString());
                        PushHelper.dispatchIntent(GcmActionReceiver.this.context, intent);
                    }
                };

                // Starts the request with the raw group string.
                handler.onGroupChanged(context, groups);
            } else {

                // Unknown tags are only logged, and no ACTION_COMPLETED reply is sent.
                PushLog.info(logTag, "[GcmActionReceiver] Not supported GCM action!");
            }
        } catch (Exception e) {
            // Covers the dispatch and request start above; failures are logged, not rethrown.
            DebugLog.error(e);
        }
    }
}
