/*
 * Tests the net bridge's socket calls against a local SocketServer on a free port, written into
 * the "SOCKET" entry's PORT. A request carries a template: dataArray holds values, vo holds field
 * names, and headArray reaches the server as an extension. Tests pull the quoted data argument out
 * of the WNResponseSocketDataFromServer javascript, unescape it and parse the fields. Other tests
 * make the server split its replies, or point the port at a socket where nothing listens.
 */
package kr.go.galrovel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import kr.go.galrovel.server.SocketServer;
import mobile.client.android.library.core.common.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Socket requests of the net add-on to the manifest's server "SOCKET" (here the stand-in). */
public class SocketRequestTest extends NetTestBase {
	private SocketServer server;

	@Before
	public void startServer() throws Exception {
		server = new SocketServer();
		// start(0) returns the port that the OS chose.
		int port = server.start(0);
		openStartPage();
		AppConfig.getInstance().getSelectedNetInfo("SOCKET").put("PORT", String.valueOf(port));
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * templeteData is spelled as the bridge reads it. data and template are passed through
	 * unchanged, and timeout is a string.
	 */
	private void send(String trcode, String data, String template) throws Exception {
		JSONObject req = new JSONObject().put("server", "SOCKET").put("trcode", trcode).put("success", "onSocket")
				.put("data", data).put("templeteData", template).put("isEncrypt", "N").put("isIndicator", "N")
				.put("indicatorMessage", "").put("isDummy", "N").put("isCancelable", "N").put("tagId", "")
				.put("userData", "{}").put("timeout", "5000");
		call("wn2NetSocketSend", req);
	}

	@Test
	public void templateFieldsGoAndComeBackDecoded() throws Exception {
		// The assertions expect each vo name to come back holding the matching dataArray value.
		// They also expect the headArray map to reach the server as "user=kim".
		String template = "{\"data\":{\"length\":27,"
				+ "\"dataArray\":[[0,\"홍길동\",12],[1,42],[2,7],[3,\"Y\"],[0,\"seoul\",8]],"
				+ "\"headArray\":[{\"user\":\"kim\"}],"
				+ "\"vo\":[[0,\"name\",12],[1,\"age\"],[2,\"grade\"],[3,\"flag\"],[7,\"city\"]]}}";
		send("TR0001", "", template);
		String js = await("WNResponseSocketDataFromServer(");
		assertTrue(js, js.startsWith("javascript:WNResponseSocketDataFromServer('TR0001', onSocket, \""));
		// Takes the text from the opening quote after ", " up to and including the quote before ",
		// '", i.e. the JavaScript string literal of the reply data.
		String data = js.substring(js.indexOf(", \"") + 2, js.indexOf("\", '") + 1);
		// Wrapping the literal in [ ] lets JSONArray unescape it into the plain JSON text, which
		// is then parsed into fields.
		JSONObject fields = new JSONObject((String) new JSONArray("[" + data + "]").get(0));
		assertEquals("홍길동", fields.getString("name"));
		assertEquals(42, fields.getInt("age"));
		assertEquals(7, fields.getInt("grade"));
		// The char 'Y' widens to the int 89, so the flag is expected back as that number.
		assertEquals('Y', fields.getInt("flag"));
		assertEquals("seoul", fields.getString("city"));
		assertEquals("user=kim", server.lastExtension);
	}

	@Test
	public void emptyListKeepsTheFieldsAfterIt() throws Exception {
		// The template has a list with zero items before further fields. The test checks that
		// items is empty and that city is still read correctly after it.
		String template = "{\"data\":{\"length\":12,\"dataArray\":[[1,0],[0,\"seoul\",8]],"
				+ "\"vo\":[[4,1],[5,\"items\",0],[0,\"name\",4],[6,\"end\"],[0,\"city\",8]]}}";
		send("TR0004", "", template);
		String js = await("WNResponseSocketDataFromServer(");
		String data = js.substring(js.indexOf(", \"") + 2, js.indexOf("\", '") + 1);
		JSONObject fields = new JSONObject((String) new JSONArray("[" + data + "]").get(0));
		assertEquals(0, fields.getJSONArray("items").length());
		assertEquals("seoul", fields.getString("city"));
	}

	@Test
	public void replySplitAcrossReadsIsJoined() throws Exception {
		// The server sends its replies in pieces, and the client must join them before decoding.
		server.splitReplies = true;
		// the 13-argument form as a page calls it
		call("wnRequestSocketDataToServer", "SOCKET", "TR0002", "onSocket", "plain text body of the request", "", "N", "N", "",
				"N", "", "N", "", "{}");
		String js = await("WNResponseSocketDataFromServer(");
		// The whole plain-text body must come back as the data argument.
		assertTrue(js, js.startsWith("javascript:WNResponseSocketDataFromServer('TR0002', onSocket, \"plain text body of the request\""));
	}

	@Test
	public void serverDownReachesErrorCallback() throws Exception {
		int free;
		// The probe socket takes a free port and closes it at once, so nothing is listening there
		// when the client connects.
		try (ServerSocket probe = new ServerSocket(0)) {
			free = probe.getLocalPort();
		}
		AppConfig.getInstance().getSelectedNetInfo("SOCKET").put("PORT", String.valueOf(free));
		send("TR0003", "x", "");
		String js = await("CBCommonNetworkHandlingError(");
		// A refused connection reaches the error callback with the trcode and the code "9996", as
		// asserted.
		assertTrue(js, js.startsWith("javascript:CBCommonNetworkHandlingError(\"SOCKET\", \"TR0003\", \"9996\", "));
	}
}
