package kr.go.galrovel.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import app.client.library.plugin.push.PushPlugin;
import app.client.push.library.service.UPNSJobService;
import app.push.core.PushHandler;
import app.push.util.PushHelper;
import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import kr.go.galrovel.BridgeTestBase;
import m.client.push.library.receiver.ServiceHandleReceiver;
import network.PushReceiverServer;
import push.callback.UpnsCallback;

/**
 * Push tests: the start page open, a fresh push receiver server on 127.0.0.1 (its port put into the
 * push configuration through the CUSTOM_RECEIVER_SERVER_URL setting of PushHandler.loadConfig) and,
 * where a test needs one, the MQTT broker. Push state that the app keeps in statics is cleared
 * first, as a new process would have it.
 */
public abstract class PushTestBase extends BridgeTestBase {

	protected PushReceiverServer server;
	protected Server broker;
	/** The client ids that subscribed at the broker, in order. */
	protected final List<String> subscriptions = new CopyOnWriteArrayList<String>();
	protected Context ctx;

	@Before
	public void startPush() throws Exception {
		for (Object[] field : new Object[][] {
				{ PushHandler.class, "mInstance", null }, { PushHandler.class, "config", null },
				{ PushHandler.class, "manifestLoaded", false }, { PushHandler.class, "mode", 1 }, { PushPlugin.class, "instance", null },
				{ UPNSJobService.class, "instance", null }, { UPNSJobService.class, "mqttConnection", null },
				{ UPNSJobService.class, "handleReceiver", null }, { UPNSJobService.class, "lastReconnectTime", 0L },
				{ UPNSJobService.class, "receiverRegistered", false }, { ServiceHandleReceiver.class, "jobDriver", null },
				{ UpnsCallback.class, "lastSeqNo", "" }, { LocalBroadcastManager.class, "mInstance", null },
				{ com.google.firebase.FirebaseApp.class, "defaultApp", null },
				{ com.google.firebase.iid.FirebaseInstanceId.class, "instance", null },
				{ app.push.util.CryptoHelper.class, "instance", null } }) {
			ReflectionHelpers.setStaticField((Class<?>) field[0], (String) field[1], field[2]);
		}
		for (Object[] map : new Object[][] { { PushHelper.class, "memoryStore" }, { PushHelper.class, "receivers" },
				{ PushHelper.class, "receiverPaths" }, { PushHelper.class, "localPathsByAction" },
				{ PushHelper.class, "localReceiversByAction" }, { com.firebase.jobdispatcher.FirebaseJobDispatcher.class, "scheduled" } }) {
			ReflectionHelpers.<Map<?, ?>>getStaticField((Class<?>) map[0], (String) map[1]).clear();
		}
		server = new PushReceiverServer();
		openStartPage();
		ctx = activity.getApplicationContext();
		// a device has an ANDROID_ID (the device id sent to the server is made from it)
		android.provider.Settings.Secure.putString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5a1e7e570d3a11ce");
		// as Startup does
		PushHandler.getInstance().initConfig(ctx);
	}

	/**
	 * Loads the push configuration of res/Manifest.xml (push type ALL), pointed at this test's server;
	 * a push type given here replaces the configured one, as the stored EDIT_PUSH_TYPE does.
	 */
	protected void configure(String pushType) throws Exception {
		if (pushType != null) {
			PushHelper.putString("EDIT_PUSH_TYPE", pushType, ctx);
		}
		PushHandler.getInstance().clearConfig();
		PushHandler.getInstance().loadConfig(ctx, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url()));
	}

	/** Starts the MQTT broker on a port of its own and lets the push server publish through it. */
	protected void startBroker() throws Exception {
		// a free port, taken before the start: the broker binds it before startServer returns, whereas its
		// port map for port 0 is filled later on netty's thread, and an early getPort() could lose that entry
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", String.valueOf(port));
		props.setProperty("websocket_port", "disabled");
		props.setProperty("allow_anonymous", "true");
		props.setProperty("persistence_enabled", "false");
		props.setProperty("telemetry_enabled", "false");
		broker = new Server();
		broker.startServer(props);
		server.brokerPort = port;
		broker.addInterceptHandler(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "push-test";
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage message) {
				subscriptions.add(message.getClientID());
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		});
		server.publisher = (topic, payload) -> broker.internalPublish(MqttMessageBuilders.publish().topicName(topic)
				.qos(MqttQoS.AT_LEAST_ONCE).retained(false).payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), "push-server");
	}

	@After
	public void stopPush() throws Exception {
		UPNSJobService.disconnect();
		if (broker != null) {
			broker.stopServer();
		}
		server.stop();
	}

	/** Registers this device and the user with the push server (FCM and UPNS); the answer the page callback got. */
	protected JSONObject register(String cuid) throws Exception {
		startBroker();
		configure(null);
		assertEquals("PROCESSING", new JSONObject(call("wn2PluginPushRemoteRegisterServiceAndUser",
				"{\"cuid\":\"" + cuid + "\",\"name\":\"Kim\",\"callback\":\"onReg\"}")).getString("status"));
		JSONObject answer = answer("onReg");
		// push type ALL registers the FCM half on its own, which may reach the server after the page's answer
		await("the FCM registration", () -> server.devices.values().stream().anyMatch(d -> "GCM".equals(d.pnsId)));
		return answer;
	}
}
