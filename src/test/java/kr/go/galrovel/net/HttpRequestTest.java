/*
 * Tests the net bridge's HTTP calls against a local ApiServer that each test starts on a free
 * port. Setup opens the start page and then points the "MAIN" entry of the shared AppConfig at
 * that port. Requests go through call(...), and the javascript that the bridge later loads into
 * the web view is collected with await. Each test checks both sides: what the server recorded
 * (lastMethod, lastPath, lastBody) and the callback string the page received, including the error
 * callback and its code.
 */
package kr.go.galrovel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import kr.go.galrovel.server.ApiServer;
import mobile.client.android.library.core.common.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HTTP requests of the net add-on, sent to the manifest's server "MAIN" (here the stand-in). */
public class HttpRequestTest extends NetTestBase {
	/**
	 * Gives each test a fresh directory to use as the server's root, which JUnit deletes after the
	 * test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = new ApiServer(tmp.getRoot());
		// Port 0 lets the OS choose a free port, and start returns that port, so runs never clash
		// over a fixed number.
		int port = server.start(0);
		openStartPage();
		// The address ends in "/" because paths such as "user/info" are appended to it, as the
		// query test does by concatenation.
		AppConfig.getInstance().getSelectedNetInfo("MAIN").put("ADDRESS", "http://127.0.0.1:" + port + "/");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Builds every key that wn2NetHttpSend reads, as strings, including timeout. data and userData
	 * are JSON text rather than objects. The bridge's immediate answer is parsed and returned, and
	 * the server's reply only arrives later through await.
	 */
	private JSONObject send(String method, String path) throws Exception {
		JSONObject req = new JSONObject().put("server", "MAIN").put("path", path).put("method", method)
				.put("success", "onReply").put("error", "onError").put("data", "{\"name\":\"홍길동\"}")
				.put("isEncrypt", "N").put("isIndicator", "N").put("indicatorMessage", "").put("isDummy", "N")
				.put("isCancelable", "N").put("tagId", "").put("timeout", "5000").put("userData", "{\"n\":1}")
				.put("href", "page.html");
		return new JSONObject(call("wn2NetHttpSend", req));
	}

	@Test
	public void postReachesServerAndAnswersPage() throws Exception {
		// The synchronous answer is only PROCESSING; the reply comes back on another thread.
		assertEquals("PROCESSING", send("POST", "user/info").getString("status"));
		String js = await("WNResponseJsonDataFromServer(");
		assertTrue(js, js.contains("WNResponseJsonDataFromServer('user/info', onReply, "));
		assertEquals("POST", server.lastMethod);
		assertEquals("user/info", server.lastPath);
		// The server receives a wrapper object: the page's data sits under "body", and "head"
		// carries fields such as screen_id.
		JSONObject sent = new JSONObject(server.lastBody);
		assertEquals("홍길동", sent.getJSONObject("body").getString("name"));
		assertTrue(sent.getJSONObject("head").has("screen_id"));
		// the page gets the reply's body, quoted as a string, then href and userData
		assertTrue(js, js.contains("\\\"name\\\":\\\"홍길동\\\"") && js.endsWith(", 'page.html', \"{\\\"n\\\":1}\");}, 500);"));
	}

	@Test
	public void everyMethodTheClientOffers() throws Exception {
		// The callback fragment includes the path, so await waits for this iteration's reply and
		// not an earlier one. The assertion expects the server to echo the method inside the
		// quoted body.
		for (String method : new String[] { "GET", "PUT", "DELETE", "PATCH" }) {
			send(method, "item/" + method);
			String js = await("WNResponseJsonDataFromServer('item/" + method + "'");
			assertTrue(js, js.contains("\\\"method\\\":\\\"" + method + "\\\""));
			assertEquals(method, server.lastMethod);
		}
		// the 15-argument form as a page calls it
		call("wnRequestJsonDataToServer", "MAIN", "item/raw", "onRaw", "[1,2]", "N", "N", "", "N", "", "N", "", 5000, "{}", "PUT", "");
		// The positional arguments end with the int timeout 5000, "{}" and the method "PUT". The
		// expected reply holds the data [1,2] as a JSON array under "request", not as a string.
		String js = await("WNResponseJsonDataFromServer('item/raw', onRaw");
		assertTrue(js, js.contains("\\\"request\\\":[1,2]"));
	}

	@Test
	public void queryOfTheTargetUrlIsSentOnceEncoded() throws Exception {
		// The ninth argument is a full target URL whose query contains an encoded space (%20) and
		// an encoded plus (%2B).
		String target = AppConfig.getInstance().getSelectedNetInfo("MAIN").get("ADDRESS") + "item/q?name=a%20b&sum=1%2B1";
		call("wnRequestJsonDataToServer", "MAIN", "item/q", "onQuery", "{}", "N", "N", "", "N", target, "N", "", 5000, "{}", "POST", "");
		await("WNResponseJsonDataFromServer('item/q', onQuery");
		// Pairs are compared in any order. name=a%20b must arrive as name=a+b, and sum=1%2B1 must
		// stay as it is. Encoding twice would have produced a%2520b.
		assertTrue(server.lastBody, Arrays.asList(server.lastBody.split("&")).containsAll(Arrays.asList("name=a+b", "sum=1%2B1")));
	}

	@Test
	public void serverErrorReachesErrorCallback() throws Exception {
		// The expected callback carries the path with JSON-escaped slashes ("status\/500") and the
		// code "500".
		send("POST", "status/500");
		String js = await("CBCommonNetworkHandlingError(");
		assertTrue(js, js.startsWith("javascript:CBCommonNetworkHandlingError(\"MAIN\", \"status\\/500\", \"500\", "));
	}

	@Test
	public void unreadableReplyReachesErrorCallback() throws Exception {
		// The expected error code here is "9997", as asserted.
		send("POST", "charset/x-none");
		String js = await("CBCommonNetworkHandlingError(");
		assertTrue(js, js.startsWith("javascript:CBCommonNetworkHandlingError(\"MAIN\", \"charset\\/x-none\", \"9997\", "));
	}

	@Test
	public void badCallsGetTheCodesErrorAnswer() throws Exception {
		// a page call without the keys the bridge reads
		JSONObject answer = new JSONObject(bridge().wnCommonInterface("wn2NetHttpSend", "[{\"server\":\"MAIN\"}]"));
		// When the keys are missing, the answer is FAIL at once, from the bridge's synchronous
		// return.
		assertEquals("FAIL", answer.getString("status"));
		// a server name that the manifest does not name
		JSONObject req = new JSONObject().put("server", "NOPE").put("path", "x").put("method", "POST")
				.put("success", "s").put("error", "e").put("data", "").put("isEncrypt", "N").put("isIndicator", "N")
				.put("indicatorMessage", "").put("isDummy", "N").put("isCancelable", "N").put("tagId", "")
				.put("timeout", "-1").put("userData", "").put("href", "");
		// With a server name the manifest lacks, the error callback's first three arguments are
		// "", "-1" and "" rather than the server and path.
		call("wn2NetHttpSend", req);
		String js = await("CBCommonNetworkHandlingError(");
		assertTrue(js, js.startsWith("javascript:CBCommonNetworkHandlingError(\"\", \"-1\", \"\", "));
	}

	@Test
	public void cookieClear() throws Exception {
		// The cookie is stored both in the WebView CookieManager and in ResourceUtils' store, and
		// the clear must empty both: getCookie returns null and the stored value becomes "".
		android.webkit.CookieManager.getInstance().setCookie("http://127.0.0.1/", "JSESSIONID=abc");
		m.client.android.library.core.utils.ResourceUtils.setCookie("JSESSIONID", "abc", true);
		assertEquals("SUCCESS", new JSONObject(bridge().wnCommonInterface("wn2NetCookieClear")).getString("status"));
		assertEquals(null, android.webkit.CookieManager.getInstance().getCookie("http://127.0.0.1/"));
		assertEquals("", m.client.android.library.core.utils.ResourceUtils.getCookieValue("JSESSIONID", true));
	}
}
