// Stand-in for the push receiver server (the *.ctl endpoints that HttpPushClient posts to), which can't be had here.
package network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push receiver server on 127.0.0.1 (a port of its own). It takes the form posts of the app
 * (&lt;base&gt;/&lt;name&gt;.ctl), keeps the devices registered with it, their users, groups and badge
 * numbers, the receipts and the messages sent, and answers in the envelope the app reads:
 * {"HEADER":{"RESULT_CODE":"0000","RESULT_BODY":""},"BODY":...}. A request with an auth key it did not
 * issue is refused with 40100, one for an unknown PSID with 9999. A message for a user is handed to
 * the publisher for each UPNS device of that user (topic = PSID), as URL-encoded SENDMSG JSON.
 */
public class PushReceiverServer {

	/** One registered device, keyed by its PSID. */
	public static class Device {
		public String psid, pnsId, appId, deviceId, cuid, cname, phoneNum, badgeNo = "0";
		public final Set<String> groups = new LinkedHashSet<String>();
	}

	public final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
	/** Every request in order: the endpoint name under "URI" plus its form fields. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Endpoint name → header code to answer once, instead of handling the request. */
	public final Map<String, String> refuseOnce = new ConcurrentHashMap<String, String>();
	/** Host and port of the MQTT broker given to UPNS devices (UPNSIP / PORT, CONNECT_IP / CONNECT_PORT). */
	public String brokerHost = "127.0.0.1";
	public int brokerPort;
	/** Called with (topic, payload) to deliver a message to a UPNS device. */
	public BiConsumer<String, String> publisher;

	private final HttpServer http;
	private final Set<String> authKeys = Collections.synchronizedSet(new LinkedHashSet<String>());
	private int counter;

	public PushReceiverServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** The receiver URL to configure, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** The requests made to one endpoint, e.g. "rcv_register_user.ctl". */
	public List<Map<String, String>> requests(String endpoint) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		synchronized (requests) {
			for (Map<String, String> request : requests) {
				if (endpoint.equals(request.get("URI"))) {
					found.add(request);
				}
			}
		}
		return found;
	}

	private synchronized String next(String prefix) {
		return prefix + (++counter);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		form.put("URI", endpoint);
		requests.add(form);
		String answer;
		try {
			String refused = refuseOnce.remove(endpoint);
			answer = refused != null ? envelope(refused, "refused", null) : answer(endpoint, form);
		} catch (JSONException e) {
			answer = envelope("9000", e.getMessage(), null);
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String endpoint, Map<String, String> form) throws JSONException {
		if (endpoint.equals("asking_authorization.ctl")) {
			String key = next("AK");
			authKeys.add(key);
			return envelope("0000", "", new JSONArray().put(new JSONObject().put("AUTHKEY", key)));
		}
		boolean noAuth = endpoint.equals("rcv_register_sent_ack.ctl") || endpoint.equals("rcv_register_send_result.ctl");
		if (!noAuth && !authKeys.contains(form.get("AUTHKEY"))) {
			return envelope("40100", "unknown auth key", null);
		}
		String psid = form.get("PSID");
		Device device = psid == null ? null : devices.get(psid);
		switch (endpoint) {
		case "rcv_register_service.ctl":
		case "new_rcv_register_service_and_user.ctl": {
			boolean upns = !"GCM".equals(form.get("PNSID"));
			if (device == null) {
				device = new Device();
				device.psid = upns || isEmpty(psid) ? next("PSID") : psid;
			}
			device.pnsId = form.get("PNSID");
			device.appId = form.get("APP_ID");
			device.deviceId = form.get("DEVICE_ID");
			device.cuid = form.get("CUID");
			device.cname = form.get("CNAME");
			device.phoneNum = form.get("PHONENUM");
			devices.put(device.psid, device);
			JSONObject registered = new JSONObject().put("AUTHKEY", form.get("AUTHKEY")).put("PSID", device.psid);
			if (upns) {
				registered.put("UPNSIP", brokerHost).put("PORT", String.valueOf(brokerPort));
			}
			return envelope("0000", "", new JSONArray().put(registered));
		}
		case "rcv_get_service.ctl":
			return envelope("0000", "", new JSONArray().put(new JSONObject().put("ISREGISTERED", device != null ? "Y" : "N")));
		case "rcv_comm_configuration.ctl":
			return envelope("0000", "", new JSONObject().put("RECONNECT_PERIOD", "10").put("KEEPALIVE_PERIOD", "3")
					.put("SERVICE_STOP", "N").put("CONNECT_IP", brokerHost).put("CONNECT_PORT", String.valueOf(brokerPort)));
		case "reAllocateUpns.ctl":
			return envelope("0000", "", new JSONObject().put("UPNSIP", brokerHost).put("PORT", String.valueOf(brokerPort)));
		case "rcv_register_message.ctl":
			return envelope("0000", "", new JSONObject().put("SENT", deliver(form.get("CUID"), form.get("MESSAGE"), form.get("EXT"))));
		case "rcv_register_sent_ack.ctl":
		case "rcv_register_send_result.ctl":
		case "rcv_appAlive.ctl":
			return envelope("0000", "", null);
		}
		if (device == null) {
			return envelope("9999", "unknown PSID", null);
		}
		switch (endpoint) {
		case "rcv_register_user.ctl":
			device.cuid = form.get("CUID");
			device.cname = form.get("CNAME");
			device.phoneNum = form.get("PHONENUM");
			if ("".equals(form.get("GROUPSEQ"))) {
				device.groups.clear();
			}
			break;
		case "rcv_delete_service.ctl":
			devices.remove(psid);
			break;
		case "rcv_register_usergroup_user.ctl":
			device.groups.add(form.get("GROUPSEQ"));
			break;
		case "rcv_delete_usergroup_user.ctl":
			device.groups.remove(form.get("GROUPSEQ"));
			break;
		case "rcv_init_badgeNo.ctl":
			device.badgeNo = form.get("BADGENO");
			break;
		default:
			return envelope("9000", "unknown request " + endpoint, null);
		}
		return envelope("0000", "", null);
	}

	/**
	 * Sends a message to the UPNS devices of a user (topic = PSID, URL-encoded SENDMSG JSON); answers
	 * how many devices it went to.
	 */
	public int deliver(String cuid, String message, String ext) throws JSONException {
		int sent = 0;
		for (Device device : devices.values()) {
			if (publisher == null || "GCM".equals(device.pnsId) || device.cuid == null || !device.cuid.equals(cuid)) {
				continue;
			}
			JSONObject body = new JSONObject().put("APPID", device.appId).put("PSID", device.psid).put("SEQNO", next(""))
					.put("MESSAGE", message).put("EXT", ext == null ? "" : ext);
			JSONObject sendmsg = new JSONObject().put("HEADER", new JSONObject().put("ACTION", "SENDMSG")).put("BODY", body);
			publisher.accept(device.psid, URLEncoder.encode(sendmsg.toString(), StandardCharsets.UTF_8));
			sent++;
		}
		return sent;
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	private static String envelope(String code, String message, Object body) {
		try {
			JSONObject answer = new JSONObject().put("HEADER", new JSONObject().put("RESULT_CODE", code).put("RESULT_BODY", message));
			if (body != null) {
				answer.put("BODY", body);
			}
			return answer.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
