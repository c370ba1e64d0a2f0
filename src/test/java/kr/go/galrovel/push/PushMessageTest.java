/*
 * Tests how push messages arrive, over MQTT through the broker, as FCM intents given to
 * GCMIntentService, and as local alarms, and how they become notifications. Notifications are read
 * from Robolectric's shadow NotificationManager and matched by their EXTRA_TEXT. PushTestBase
 * supplies register, configure, call, answer, idle and a labelled await on a condition, along with
 * the server, broker and subscriptions objects. Most MQTT tests register "kim" and wait for the
 * PSID's subscription before acting. Other tests open a notification's saved intent in
 * PushMessageManager to check what the page and the notification centre receive.
 */
package kr.go.galrovel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.client.push.library.service.GCMIntentService;
import app.client.push.library.service.UPNSJobService;
import kr.go.galrovel.PushMessageManager;

/** Messages arriving over MQTT, FCM and local alarms, their notifications and what a tap hands to the page. */
public class PushMessageTest extends PushTestBase {

	private List<Notification> notifications() {
		// Returns every notification posted so far through the shadow NotificationManager.
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Notification awaitNotification(String text) throws InterruptedException {
		// The search is repeated after waiting because the condition passed to await returns only
		// a boolean. findFirst returns the earliest notification with the given text.
		await("notification " + text, () -> notifications().stream().anyMatch(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
		return notifications().stream().filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().get();
	}

	/** An FCM data message as Firebase hands it to the app's messaging service. */
	private void fcmMessage(String collapseKey, String seqno, String alert) throws Exception {
		// The message extra is JSON text with aps.alert and with mps holding seqno and ext
		// "RPT-"+seqno. Tests check those values later.
		Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
		intent.putExtra("collapse_key", collapseKey);
		intent.putExtra("message", new JSONObject().put("aps", new JSONObject().put("alert", alert))
				.put("mps", new JSONObject().put("seqno", seqno).put("ext", "RPT-" + seqno)).toString());
		// Creating the service and starting it once delivers the intent the way Firebase would.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	private String awaitSubscribed() throws Exception {
		String psid = call("wn2PluginUpnsPSID");
		// Returns the PSID so tests can address the broker or count later subscriptions.
		await("subscription of " + psid, () -> subscriptions.contains(psid));
		return psid;
	}

	@Test
	public void mqttMessageIsShownAsNotification() throws Exception {
		register("kim");
		awaitSubscribed();
		// deliver is expected to return 1 for the single registered "kim".
		assertEquals(1, server.deliver("kim", "불법 주차 신고가 처리되었습니다", ""));
		Notification shown = awaitNotification("불법 주차 신고가 처리되었습니다");
		// The title is expected to be the app's name, not part of the message.
		assertEquals(ctx.getString(kr.go.galrovel.R.string.app_name), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	@Test
	public void mqttMessageWithQuotesIsShown() throws Exception {
		register("kim");
		awaitSubscribed();
		// Quotes inside the text must not break the notification.
		server.deliver("kim", "\"불법 주차\" 신고가 처리되었습니다", "");
		awaitNotification("\"불법 주차\" 신고가 처리되었습니다");
	}

	@Test
	public void fcmMessageIsShownOnceAsNotification() throws Exception {
		configure(null);
		fcmMessage("c7", "7", "처리 완료");
		awaitNotification("처리 완료");
		// This is a second message with the same collapse key but a new seqno and text. After
		// idle, only one notification may exist.
		fcmMessage("c7", "8", "처리 완료 (중복)");
		idle();
		assertEquals(1, notifications().size());
	}

	@Test
	public void encryptedFcmMessageIsShown() throws Exception {
		configure(null);
		app.push.util.PushHelper.putString("GCM_PSID", "psid-of-this-device", ctx);
		// The key is the PSID's UTF-8 bytes padded with zeros to 32 bytes: 19 bytes plus 13 zeros.
		// The IV is the key's first 16 bytes.
		byte[] key = Arrays.copyOf("psid-of-this-device".getBytes(StandardCharsets.UTF_8), 32);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
		// The alert is AES ciphertext in Base64, and mps.enc is "PVK". The notification must show
		// the decrypted text.
		Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("collapse_key", "c5").putExtra("message", new JSONObject()
				.put("aps", new JSONObject().put("alert", Base64.getEncoder().encodeToString(aes.doFinal("암호 알림".getBytes(StandardCharsets.UTF_8)))))
				.put("mps", new JSONObject().put("seqno", "5").put("enc", "PVK")).toString());
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		awaitNotification("암호 알림");
	}

	@Test
	public void tappedNotificationReachesThePageAndStaysInTheCentre() throws Exception {
		configure(null);
		// FAIL means the notification centre is empty before any message arrives.
		assertEquals("FAIL", call("wn2PluginPushNotificationCenterHasNotification"));
		fcmMessage("c9", "9", "답변 등록");
		// The saved intent of the notification's contentIntent is what a tap would launch.
		Intent tap = shadowOf(awaitNotification("답변 등록").contentIntent).getSavedIntent();
		Robolectric.buildActivity(PushMessageManager.class, tap).create();

		// The page's callback gets type "GCM" and the original payload as JSON text, with "ns"
		// added.
		JSONObject received = answer("onReceiveNotification");
		assertEquals("GCM", received.getString("type"));
		JSONObject payload = new JSONObject(received.getString("payload"));
		assertEquals("답변 등록", payload.getJSONObject("aps").getString("alert"));
		assertEquals("GCM", payload.getString("ns"));

		assertEquals("SUCCESS", call("wn2PluginPushNotificationCenterHasNotification"));
		// The centre still holds the tapped message: its mps.ext "RPT-9" comes from fcmMessage
		// with seqno 9.
		JSONObject last = new JSONObject(call("wn2PluginPushNotificationCenterLastOne", "{\"status\":\"ALL\"}"));
		assertEquals("RPT-9", new JSONObject(last.getString("notification")).getJSONObject("mps").getString("ext"));
		call("wn2PluginPushNotificationCenterClear");
		assertEquals("FAIL", call("wn2PluginPushNotificationCenterHasNotification"));
		// Clearing the centre also removes the posted notifications.
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void localNotificationFiresAtItsTimeAndCanBeCancelled() throws Exception {
		configure(null);
		assertEquals("SUCCESS", new JSONObject(call("wn2PluginPushLocalSchedule",
				"{\"message\":\"점검 알림\",\"ext\":\"\",\"wait\":\"60000\",\"badge\":\"1\",\"icon\":\"\"}")).getString("status"));
		JSONArray listed = new JSONObject(call("wn2PluginPushLocalNotifications", "[]")).getJSONArray("notifications");
		assertEquals("점검 알림", listed.getJSONObject(0).getString("MESSAGE"));
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Firing the alarm's PendingIntent directly shows the notification without waiting a
		// minute.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		awaitNotification("점검 알림");

		call("wn2PluginPushLocalCancel", "{\"messageUID\":\"" + listed.getJSONObject(0).getString("messageUID") + "\"}");
		assertEquals(0, new JSONObject(call("wn2PluginPushLocalNotifications", "[]")).getJSONArray("notifications").length());
		// Cancelling by messageUID empties the list and also removes the alarm.
		assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void eachScheduledLocalNotificationFires() throws Exception {
		configure(null);
		call("wn2PluginPushLocalSchedule", "{\"message\":\"5초 알림\",\"ext\":\"\",\"wait\":\"5000\",\"badge\":\"1\",\"icon\":\"\"}");
		call("wn2PluginPushLocalSchedule", "{\"message\":\"90초 알림\",\"ext\":\"\",\"wait\":\"90000\",\"badge\":\"1\",\"icon\":\"\"}");
		// Firing every scheduled alarm must show both texts, so each schedule needs its own alarm
		// rather than replacing the other.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			alarm.operation.send();
		}
		awaitNotification("5초 알림");
		awaitNotification("90초 알림");
	}

	@Test
	public void reallocationMessageFromTheBrokerReconnects() throws Exception {
		register("kim");
		String psid = awaitSubscribed();
		// After the broker sends this message to the PSID, the client must ask reAllocateUpns.ctl
		// once and then subscribe again.
		server.publisher.accept(psid, "#SYSMSG_01");
		await("reallocation request", () -> server.requests("reAllocateUpns.ctl").size() == 1);
		// The reallocation request carries the broker's port as PORT.
		assertEquals(String.valueOf(server.brokerPort), server.requests("reAllocateUpns.ctl").get(0).get("PORT"));
		await("new subscription", () -> subscriptions.size() == 2);
	}

	@Test
	public void pushInfoAndTheOnOffSwitch() throws Exception {
		configure(null);
		// The cuid and cname that are set come back as CLIENT_UID and CLIENT_NAME; after removal,
		// CLIENT_UID is "".
		call("wn2PluginPushInfoSet", "{\"cuid\":\"park\",\"cname\":\"Park\"}");
		JSONObject info = new JSONObject(call("wn2PluginPushInfo"));
		assertEquals("park", info.getString("CLIENT_UID"));
		assertEquals("Park", info.getString("CLIENT_NAME"));
		call("wn2PluginRemovePushInfo");
		assertEquals("", new JSONObject(call("wn2PluginPushInfo")).getString("CLIENT_UID"));

		call("wn2PluginPushRemoteSetEnabled", "{\"enabled\":\"N\"}");
		assertEquals(false, new JSONObject(call("wn2PluginPushRemoteGetEnabled")).getBoolean("enabled"));
		// A payload stored while push is disabled is handed to the page as soon as it is enabled,
		// with status START.
		m.client.android.library.core.utils.ResourceUtils.setStoredValue("payload", "{\"MESSAGE\":\"대기 중\"}");
		call("wn2PluginPushRemoteSetEnabled", "{\"enabled\":\"Y\"}");
		JSONObject fired = answer("onReceiveNotification");
		assertEquals("START", fired.getString("status"));
		assertEquals("{\"MESSAGE\":\"대기 중\"}", fired.getString("payload"));
	}

	@Test
	public void bootRestoresTheConnectionAndStopEndsIt() throws Exception {
		register("kim");
		awaitSubscribed();
		// Dropping the connection first means the second subscription can only come from the boot
		// broadcast.
		app.client.push.library.service.UPNSJobService.disconnect();
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		await("subscription after boot", () -> subscriptions.size() == 2);
		// the restart job runs without a charger too
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		boolean jobRan = false;
		// Drains every started service, and succeeds if UPNSJobService is among them.
		for (Intent started; (started = shadowOf((Application) ctx).getNextStartedService()) != null;) {
			jobRan |= UPNSJobService.class.getName().equals(started.getComponent().getClassName());
		}
		assertTrue(jobRan);

		// The STOP broadcast is limited to this package, and it must leave the broker with no
		// connected clients.
		ctx.sendBroadcast(new Intent(ctx.getPackageName() + ".STOP_PUSHSERVICE").setPackage(ctx.getPackageName()));
		await("disconnection", () -> broker.listConnectedClients().isEmpty());
	}

	@Test
	public void lostNetworkDropsTheBrokerConnection() throws Exception {
		register("kim");
		awaitSubscribed();
		UPNSJobService.disconnect();
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		await("subscription after boot", () -> subscriptions.size() == 2);
		// With every network cleared, the connectivity broadcast must drop the broker session.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await("disconnection", () -> broker.listConnectedClients().isEmpty());
	}

	@Test
	public void startAfterStopReconnects() throws Exception {
		register("kim");
		awaitSubscribed();
		ctx.sendBroadcast(new Intent(ctx.getPackageName() + ".STOP_PUSHSERVICE").setPackage(ctx.getPackageName()));
		await("disconnection", () -> broker.listConnectedClients().isEmpty());
		// the START comes more than 3 s after the reconnect of the registration
		ReflectionHelpers.setStaticField(UPNSJobService.class, "lastReconnectTime", 0L);
		ctx.sendBroadcast(new Intent(ctx.getPackageName() + ".START_PUSHSERVICE").setPackage(ctx.getPackageName()));
		await("subscription after start", () -> subscriptions.size() == 2);
	}
}
