/*
 * Tests the push plugin calls with which a page asks the push server for work. Each call names a
 * page callback, and answer(name) returns its argument as JSON: BUNDLE names the job and
 * RESULT.RESULT_CODE holds the server's code. The server records devices by PSID (with cuid,
 * pnsId, groups and badgeNo) and keeps the parameters of each request per .ctl path. Tests compare
 * the page's answer with that record. The last two tests force refusals, malformed JSON and a
 * missing network.
 */
package kr.go.galrovel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import app.client.push.library.service.GCMIntentService;

/** The jobs a page asks of the push server through the push plugin, and the answers its callback gets. */
public class PushRemoteTest extends PushTestBase {

	@Test
	public void registerServiceAndUserOverUpnsConnectsToTheBroker() throws Exception {
		// register returns the callback result of the combined service-and-user registration.
		JSONObject result = register("kim");
		assertEquals(".REG_SERVICE_AND_USER", result.getString("BUNDLE"));
		assertEquals("200", result.getJSONObject("RESULT").getString("RESULT_CODE"));
		String psid = call("wn2PluginUpnsPSID");
		// The server's device record is keyed by the PSID the plugin reports.
		assertEquals("kim", server.devices.get(psid).cuid);
		assertTrue(new JSONObject(call("wn2PluginPushRemoteIsRegisteredService")).getBoolean("registered"));
		// The MQTT client ID must equal the PSID.
		await("MQTT session of " + psid, () -> broker.listConnectedClients().stream().anyMatch(c -> psid.equals(c.getClientID())));
	}

	@Test
	public void registrationCallbackReachesThePageOnce() throws Exception {
		// Only the broadcasts sent while registering are inspected.
		register("kim");
		// a system broadcast would reach ActionCompletedReceiver (declared in the manifest) and load the callback again
		assertTrue(shadowOf((Application) ctx).getBroadcastIntents().stream().noneMatch(i -> i.getAction().endsWith(".ACTION_COMPLETED")));
	}

	@Test
	public void registerServiceThenUserOverFcm() throws Exception {
		configure("FCM");
		// Registers the service alone: the device is stored with pnsId "GCM" and cuid "GUEST"
		// until a user is registered.
		call("wn2PluginPushRemoteRegisterService", "{\"callback\":\"onService\"}");
		assertEquals(".REG_PUSHSERVICE", answer("onService").getString("BUNDLE"));
		String token = call("wn2PluginUpnsPSID");
		assertEquals("GCM", server.devices.get(token).pnsId);
		assertEquals("GUEST", server.devices.get(token).cuid);

		// Registering a user replaces GUEST on the same device record and in the plugin's stored
		// CUID.
		call("wn2PluginPushRemoteRegisterUser", "{\"cuid\":\"lee\",\"name\":\"Lee\",\"callback\":\"onUser\"}");
		assertEquals(".REG_USER", answer("onUser").getString("BUNDLE"));
		assertEquals("lee", server.devices.get(token).cuid);
		assertEquals("lee", call("wn2PluginGetUpnsCUID"));

		// a new token from Firebase is registered in place of the old one
		FirebaseInstanceId.getInstance().deleteInstanceId();
		Robolectric.buildService(GCMIntentService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)).create().startCommand(0, 1);
		await("registration of the new token", () -> server.requests("rcv_register_service.ctl").size() == 2);
		String newToken = call("wn2PluginUpnsPSID");
		// The second registration request carries the new token as PSID, and the plugin now
		// reports that token.
		assertEquals(newToken, server.requests("rcv_register_service.ctl").get(1).get("PSID"));
		assertFalse(newToken.equals(token));
	}

	@Test
	public void unregisterServiceDropsTheRegistration() throws Exception {
		register("kim");
		// Unregistering empties the server's device map and makes the registered check report
		// false.
		call("wn2PluginPushRemoteUnregisterService", "{\"callback\":\"onUnreg\"}");
		JSONObject result = answer("onUnreg");
		assertEquals(".UNREG_PUSHSERVICE", result.getString("BUNDLE"));
		assertEquals("200", result.getJSONObject("RESULT").getString("RESULT_CODE"));
		assertTrue(server.devices.isEmpty());
		assertFalse(new JSONObject(call("wn2PluginPushRemoteIsRegisteredService")).getBoolean("registered"));
	}

	@Test
	public void userGroupsAreJoinedAndLeft() throws Exception {
		register("kim");
		String psid = call("wn2PluginUpnsPSID");
		// groupSeq "17" is added to the device's groups and removed again by the unregister call.
		call("wn2PluginPushRemoteRegisterUserGroup", "{\"groupSeq\":\"17\",\"callback\":\"onGroup\"}");
		assertEquals(".REG_GROUP", answer("onGroup").getString("BUNDLE"));
		assertTrue(server.devices.get(psid).groups.contains("17"));

		call("wn2PluginPushRemoteUnregisterUserGroup", "{\"groupSeq\":\"17\",\"callback\":\"onLeave\"}");
		assertEquals(".UNREG_GROUP", answer("onLeave").getString("BUNDLE"));
		assertTrue(server.devices.get(psid).groups.isEmpty());
	}

	@Test
	public void badgeNumberIsSetOnTheServerAndTheLauncher() throws Exception {
		register("kim");
		// Sets the server's badge count to "3" for this PSID.
		call("wn2PluginPushRemoteInitBadgeNo", "{\"badge\":\"3\",\"callback\":\"onBadge\"}");
		assertEquals(".INITBADGENO", answer("onBadge").getString("BUNDLE"));
		String psid = call("wn2PluginUpnsPSID");
		assertEquals("3", server.devices.get(psid).badgeNo);
		// clearBadge answers "CLEAR_OREO" at once and then resets the server's badge to "0"
		// asynchronously, so the test awaits it.
		assertEquals("CLEAR_OREO", call("clearBadge"));
		await("badge cleared", () -> "0".equals(server.devices.get(psid).badgeNo));

		call("wn2PluginPushRemoteDeviceBadgeCount", "{\"badge\":\"5\"}");
		// The launcher badge is set through a BADGE_COUNT_UPDATE broadcast carrying badge_count 5.
		await("launcher badge", () -> shadowOf((Application) ctx).getBroadcastIntents().stream()
				.anyMatch(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()) && i.getIntExtra("badge_count", 0) == 5));
	}

	@Test
	public void readNotificationIsReported() throws Exception {
		register("kim");
		// The notification is passed as quoted JSON text. Its SEQNO and this device's PSID must
		// reach rcv_register_send_result.ctl.
		call("wn2PluginPushRemoteReadNotification", "{\"callback\":\"onRead\",\"notification\":"
				+ JSONObject.quote("{\"SEQNO\":\"41\",\"SENDDATE\":\"20240101\",\"ns\":\"UPNS\"}") + "}");
		assertEquals(".READ_CONFIRM", answer("onRead").getString("BUNDLE"));
		Map<String, String> read = server.requests("rcv_register_send_result.ctl").get(0);
		assertEquals("41", read.get("SEQNO"));
		assertEquals(call("wn2PluginUpnsPSID"), read.get("PSID"));
	}

	@Test
	public void sentMessageReachesTheServer() throws Exception {
		register("kim");
		call("wn2PluginPushRemoteSendNotification", "{\"cuid\":\"kim\",\"serviceCode\":\"RPT\",\"message\":\"신고 접수 & 처리\",\"ext\":\"\",\"callback\":\"onSend\"}");
		JSONObject result = answer("onSend");
		assertEquals(".SEND_MESSAGE", result.getString("BUNDLE"));
		assertEquals("200", result.getJSONObject("RESULT").getString("RESULT_CODE"));
		// The server's record holds the decoded parameters, so the ampersand and Korean text must
		// arrive unchanged.
		Map<String, String> sent = server.requests("rcv_register_message.ctl").get(0);
		assertEquals("kim", sent.get("CUID"));
		assertEquals("신고 접수 & 처리", sent.get("MESSAGE"));
		assertEquals("RPT", sent.get("SERVICECODE"));
	}

	@Test
	public void extraDataWithAnAmpersandReachesTheServerWhole() throws Exception {
		register("kim");
		call("wn2PluginPushRemoteSendNotification", "{\"cuid\":\"kim\",\"serviceCode\":\"RPT\",\"message\":\"처리\",\"ext\":\"rpt=7&step=2\",\"callback\":\"onSend\"}");
		assertEquals("200", answer("onSend").getJSONObject("RESULT").getString("RESULT_CODE"));
		// The ampersand inside ext must not split it into two parameters.
		assertEquals("rpt=7&step=2", server.requests("rcv_register_message.ctl").get(0).get("EXT"));
	}

	@Test
	public void refusalsReachThePageAndAnExpiredAuthKeyIsRenewed() throws Exception {
		startBroker();
		configure("UPNS");
		// The next request to this path is refused with "8001". The page gets that code and no
		// device is registered.
		server.refuseOnce.put("new_rcv_register_service_and_user.ctl", "8001");
		call("wn2PluginPushRemoteRegisterServiceAndUser", "{\"cuid\":\"kim\",\"name\":\"Kim\",\"callback\":\"onReg\"}");
		assertEquals("8001", answer("onReg").getJSONObject("RESULT").getString("RESULT_CODE"));
		assertTrue(server.devices.isEmpty());

		// After a "40100" refusal the call still ends with "200", and by then two authorization
		// requests have been recorded.
		server.refuseOnce.put("new_rcv_register_service_and_user.ctl", "40100");
		call("wn2PluginPushRemoteRegisterServiceAndUser", "{\"cuid\":\"kim\",\"name\":\"Kim\",\"callback\":\"onRetry\"}");
		assertEquals("200", answer("onRetry").getJSONObject("RESULT").getString("RESULT_CODE"));
		assertEquals(2, server.requests("asking_authorization.ctl").size());
	}

	@Test
	public void offlineAndMalformedCallsFailAtOnce() throws Exception {
		configure(null);
		// Malformed JSON is rejected at once with an error message, before any request is made.
		assertEquals("JSON Exception occurred.", new JSONObject(call("wn2PluginPushRemoteRegisterServiceAndUser", "{cuid")).getString("error"));
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		JSONObject answer = new JSONObject(call("wn2PluginPushRemoteRegisterService", "{\"callback\":\"onService\"}"));
		// With no network the call answers FAIL at once.
		assertEquals("FAIL", answer.getString("status"));
		assertEquals("network is not connected.", answer.getString("error"));
		idle();
		// idle drains pending work. An empty request log then shows that neither call reached the
		// server.
		assertTrue(server.requests.isEmpty());
	}
}
