/*
 * Receives broadcasts that request push-service operations and routes each one, by the string in
 * its BUNDLE extra, to a PushServiceImpl call or a UPNSJobService action. Each branch reads its
 * argument from a named extra and hands it to a one-off PushServiceImpl subclass. That argument is
 * a serialized RegistrationInfo, DataMessage or NotifyMessage, a group string, or a JSON string.
 * Most of those subclasses override onResultReceived to copy the result map into a shared
 * ACTION_COMPLETED intent and dispatch it through PushHelper, so callers learn of completion by
 * listening for that action. The context field is set at the start of each onReceive, before any
 * callback can read it.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.push.core.PushHandler;
import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.PushLog;
import app.push.sdk.core.common.RegistrationInfo;
import app.push.sdk.core.common.NotifyMessage;
import app.push.sdk.core.common.DataMessage;
import app.push.util.PushHelper;

import java.util.Map;

import app.client.push.library.service.UPNSJobService;
import app.client.push.library.service.PushServiceImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class UpnsActionReceiver extends BroadcastReceiver {


	private static final String TAG = UpnsActionReceiver.class.getSimpleName();

	/**
	 * Holds the context of the latest broadcast. The anonymous callbacks and the completion intent
	 * read it, so it must be assigned before any branch runs, which the first statement of
	 * onReceive does.
	 */
	private Context context;

	/**
	 * Loads configuration, then branches on BUNDLE. Only one branch runs per broadcast, and a
	 * BUNDLE value that matches no branch reaches the final else and is only logged.
	 */
	@Override
	public void onReceive(final Context receivedContext, Intent intent) {
		context = receivedContext;
		try {
			// Runs on every broadcast, including the empty-bundle path below, before any push
			// operation is started.
			PushHandler.getInstance().initConfig(receivedContext);

			final String strBundle = intent.getStringExtra("BUNDLE");

			// A broadcast without a BUNDLE extra is treated as a subscribe request. It starts the
			// UPNSJobService subscription and returns before the local-broadcast setting or any
			// logging of the action.
			if(strBundle==null){
				DebugLog.log("[UpnsActionReceiver] Empty Bundle !!");
				UPNSJobService.getInstance().actionSubscribe(receivedContext);
				return;
			}

			DebugLog.setLocalBroadcast(intent.getStringExtra("LOCAL_BROADCAST"));

			// A null action throws NullPointerException here, which the outer catch logs, so
			// nothing further runs for that broadcast.
			DebugLog.log(intent.getAction().toString());
			DebugLog.log(intent.getExtras().toString());

			if(!intent.getAction().equals(receivedContext.getPackageName()+".ACTION_UPNS")){
				DebugLog.log("[UpnsActionReceiver] Not Support Action : "+ receivedContext.getPackageName()+".ACTION_UPNS");		
			}

			// One completion intent is built per broadcast and shared by whichever callback runs.
			// The callback adds BUNDLE, the request name with its UPNS_ prefix dropped, and
			// RESULT, the result map's toString. For example, a request of .UPNS_REG_USER is
			// answered with BUNDLE .REG_USER.
			final Intent resultIntent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");

			// Set once here so that every completion dispatched from any branch carries the same
			// API_TYPE.
			resultIntent.putExtra("API_TYPE", "UPNS");

			if (strBundle.equals(".UPNS_IS_REGISTERED_SERVICE")) {
				// The cast expects a RegistrationInfo under this key. A different serialized type
				// throws ClassCastException, which the outer catch logs.
				RegistrationInfo info = (RegistrationInfo) intent.getSerializableExtra("upns_checkon_info");
				new PushServiceImpl() {

					@Override
					public void onResultReceived(Map<String, String> result) {
						DebugLog.logResult(result.toString());
						resultIntent.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent); 
					}
				}.onServiceUpdated(receivedContext, info);
			} 
			else if (strBundle.equals(".UPNS_REG_PUSHSERVICE")) {
				RegistrationInfo info = (RegistrationInfo) intent.getSerializableExtra("regist_push_info");
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG,"[UpnsActionReceiver] ACTION_REG_PUSHSERVICE task Completed! taskNo: "+ result.toString());
						resultIntent.putExtra("BUNDLE", ".REG_PUSHSERVICE");			
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent);
					}
				}.onUserRegistered(receivedContext, info);

			} 
			else if (strBundle.equals(".UPNS_UNREG_PUSHSERVICE")) {
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: "+ result.toString());
						resultIntent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent);
					}

				}.onStopped(receivedContext);
			} 
			else if (strBundle.equals(".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE")) {
				// Unlike the plain unregister branch, this stop only logs its result and
				// dispatches no completion intent.
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: "+ result.toString());
					}
				}.onStopped(receivedContext);
			}

			else if (strBundle.equals(".UPNS_REG_SERVICE_AND_USER")) {
				// Registering service and user calls onUserUnregistered with the RegistrationInfo.
				// The FOR_CHANGE branch below makes the same call and differs only in the BUNDLE
				// value it reports.
				RegistrationInfo info = (RegistrationInfo) intent.getSerializableExtra("regist_push_info");
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: "+ result.toString());
						resultIntent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent);
					}
				}.onUserUnregistered(receivedContext, info);
			} 
			else if (strBundle.equals(".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE")) {
				RegistrationInfo info = (RegistrationInfo) intent.getSerializableExtra("regist_push_info");
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: "+ result.toString());
						resultIntent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent);
					}
				}.onUserUnregistered(receivedContext, info);
			}

			else if (strBundle.equals(".UPNS_REG_USER")) {
				RegistrationInfo info = (RegistrationInfo) intent.getSerializableExtra("regist_push_info");
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG,"[UpnsActionReceiver] ACTION_REG_USER task Completed! package Name: ");
						resultIntent.putExtra("BUNDLE", ".REG_USER");
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent);
					}
				}.onServiceRegistered(receivedContext, info);
			}
			else if (strBundle.equals(".UPNS_UNREG_USER")) {
				RegistrationInfo info = (RegistrationInfo) intent.getSerializableExtra("regist_push_info");
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG,"[UpnsActionReceiver] ACTION_UNREG_USER task Completed! taskNo: "+ result.toString());
						resultIntent.putExtra("BUNDLE", ".UNREG_USER");
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent);
					}
				}.onServiceRegistrationChanged(receivedContext, info);
			}

			else if (strBundle.equals(".UPNS_SEND_MESSAGE")) {
				// Sending a message takes a DataMessage from send_msg_info, while the read and
				// receive confirmations below take a NotifyMessage instead.
				DataMessage info = (DataMessage) intent.getSerializableExtra("send_msg_info");
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG,"[UpnsActionReceiver] ACTION_SEND_MESSAGE task Completed! taskNo: "+ result.toString());
						resultIntent.putExtra("BUNDLE", ".SEND_MESSAGE");
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent);
					}
				}.onMessageRegistered(receivedContext,info);
			}
			else if (strBundle.equals(".UPNS_READ_CONFIRM")) {
				NotifyMessage info = (NotifyMessage) intent.getSerializableExtra("read_msg_info");
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG,"[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: "+ result.toString());
						resultIntent.putExtra("BUNDLE", ".READ_CONFIRM");
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent);
					}
				}.onSendResultReported(receivedContext, info);
			} 
			else if (strBundle.equals(".UPNS_RECEIVE_CONFIRM")) {
				NotifyMessage info = (NotifyMessage) intent.getSerializableExtra("receive_msg_info");
				// Confirm mode "1" sends the message id through UPNSJobService and dispatches no
				// completion from here. Any other mode, including null, reports the ack through
				// onSendAckReported. A missing receive_msg_info leaves info null, and this call
				// then throws NullPointerException, caught below.
				if("1".equals(info.getConfirmMode())){
					UPNSJobService.getInstance().sendMessage(context, info.getMessageId());
				}
				else{
					new PushServiceImpl() {
						@Override
						public void onResultReceived(Map<String, String> result) {
							PushLog.log(TAG,"[UpnsActionReceiver] ACTION_UPNS_RECEIVE_CONFIRM task Completed! taskNo: "+ result.toString());
							resultIntent.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
							resultIntent.putExtra("RESULT", result.toString());
							PushHelper.dispatchIntent(context, resultIntent);
						}
					}.onSendAckReported(receivedContext,info);
				}
			} else if (strBundle.equals(".UPNS_REG_GROUP")) {
				// Group join and leave pass the raw group_info string, which is null when the
				// extra is absent.
				String sGroup = intent.getStringExtra("group_info");
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG,"[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: "+ result.toString());
						resultIntent.putExtra("BUNDLE", ".REG_GROUP");
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent);
					}
				}.onPushStarted(receivedContext, sGroup);
			} 
			else if (strBundle.equals(".UPNS_UNREG_GROUP")) {
				String sGroup = intent.getStringExtra("group_info");
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG,"[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: "+ result.toString());
						resultIntent.putExtra("BUNDLE", ".UNREG_GROUP");
						resultIntent.putExtra("RESULT", result.toString());
						PushHelper.dispatchIntent(context, resultIntent);
					}
				}.onGroupChanged(receivedContext, sGroup);
			}  	  
			else if (strBundle.equals(".UPNS_SUBSCRIBE")) {
				// Clears the stored UPNS_STOP preference to false before starting the
				// subscription, whereas the empty-bundle path subscribes without touching it.
				PushHelper.putBoolean("UPNS_STOP", false, receivedContext);				
				UPNSJobService.getInstance().actionSubscribe(context);
			}  

			else if (strBundle.equals(".UPNS_INITBADGENO")) {
				// If badge_info does not parse as JSON, the stack trace is printed and badgeReq
				// stays null, and onBadgeUpdated is still called with null.
				JSONObject badgeReq = null;
				try {
					badgeReq = new JSONObject(intent.getStringExtra("badge_info"));
				} catch (JSONException e1) {		
					e1.printStackTrace();
				}
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						PushLog.log(TAG,"[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! result.toString(): "+ result.toString());
						resultIntent.putExtra("BUNDLE", ".INITBADGENO");
						resultIntent.putExtra("RESULT", result.toString());								
						PushHelper.dispatchIntent(context, resultIntent);
					}
				}.onBadgeUpdated(receivedContext,badgeReq);
			} 

			else if (strBundle.equals(".UPNS_APPALIVE")) {
				JSONObject appalive = null;
				try {
					// Follows the same parse pattern as the badge branch. Its result is not
					// broadcast; after completion only the current time is saved under
					// UPNS_APPALIVE_UPDATE.
					appalive = new JSONObject(intent.getStringExtra("app_alive_info"));
				} catch (JSONException e1) {		
					e1.printStackTrace();
				}
				new PushServiceImpl() {
					@Override
					public void onResultReceived(Map<String, String> result) {
						DebugLog.logDebug("[UpnsActionReceiver] ACTION_UPNS_APPALIVE task Completed! taskNo: "+ result.toString());
						// Uses the broadcast's own context parameter rather than the field, so a
						// later broadcast that reassigns the field does not change which context
						// is used here.
						PushHelper.saveCurrentTime(receivedContext, "UPNS_APPALIVE_UPDATE");
					}
				}.onMessageReceived(receivedContext,appalive);
			}
			
			else if (strBundle.equals(".ALARM_ON")) {
				// The lock is taken only if it is not already held, and the delayed task releases
				// it only if it is still held, so an alarm arriving while the lock is on does not
				// take it a second time.
				if (!UPNSJobService.getInstance().isScreenLockEnabled()) {
					UPNSJobService.getInstance().setScreenLock(true,receivedContext);
					DebugLog.log("SCREEN ON");
				}
				// release the screen lock again after one second
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (UPNSJobService.getInstance().isScreenLockEnabled()) {
							UPNSJobService.getInstance().setScreenLock(false,receivedContext);
							DebugLog.log("SCREEN OFF");
						}
					}
				}, 1000L);

			}

			else {
				PushLog.log(TAG,"[UpnsActionReceiver] Not supported UPNS action!");
			}

		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}
}
