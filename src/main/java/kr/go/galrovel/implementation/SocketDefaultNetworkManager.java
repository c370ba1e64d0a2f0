package kr.go.galrovel.implementation;

import app.net.socket.AsyncSocketNetwork;
import app.net.socket.PacketManager;
import app.request.RequestOptions;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.go.galrovel.BaseActivity;

import mobile.client.android.library.core.common.NetworkMessages;
import mobile.client.android.library.core.common.PacketBuffer;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONObject;

/**
 * Socket manager named by the app manifest (socket-network-manager / network.socket.NAME.path).
 *
 * Frame, both ways: a 28-byte header, then the rest.
 * <pre>
 * [0-3]   int32 (big-endian) length of the rest
 * [4-23]  trcode, 20 bytes in the server encoding, padded with spaces
 * [24-27] int32 length of the header extension that opens the rest (headArray as "k=v&k=v")
 * then    extension bytes, then body bytes
 * </pre>
 * The request body is the template's dataArray coding (socket PacketManager.buildPacket) when the
 * page sent a template with one, else the page's data text. Replies are matched to requests in
 * the order they were sent; the reply body is decoded with the template's "vo" list when there is
 * one, else handed on as text.
 */
public class SocketDefaultNetworkManager extends AsyncSocketNetwork {
	public static final int HEADER_LEN = 28;
	public static final int TRCODE_LEN = 20;

	/** Requests of this manager waiting for their reply, oldest first: sequence number to trcode. */
	private final LinkedHashMap<Integer, String> pending = new LinkedHashMap<Integer, String>();
	private BaseActivity baseActivity = null;

	/**
	 * Not synchronized: the reply path holds this manager while it calls into the bridge, and the
	 * bridge thread is the one calling here.
	 */
	@Override
	public void requestData(final String trcode, final PacketBuffer query, final String callbackFunction,
		Object obj, RequestOptions requestOption) {
		if (requestOption == null) {
			requestOption = new RequestOptions();
		}
		if (obj instanceof BaseActivity) {
			baseActivity = (BaseActivity) obj;
			if (requestOption.showProgress) {
				baseActivity.showProgressDialog();
			}
		}
		final int requestId = PacketManager.getInstance().addPacket(trcode, requestOption, callbackFunction, null, obj);
		final RequestOptions options = requestOption;

		// connect waits for the server, so the request is built and sent off the calling thread.
		new Thread() {
			public void run() {
				try {
					if (!SocketDefaultNetworkManager.this.connect()) {
						reportError(requestId, trcode, 9996, NetworkMessages.ErrorMessages.networkConnectionError);
						return;
					}
					setHeadTailLen(HEADER_LEN, 0);

					PacketBuffer body = query;
					LinkedHashMap<String, Object> headParams = null;
					String template = options.serviceInfo;
					if (template != null && template.trim().length() > 0) {
						JSONObject data = new JSONObject(template).getJSONObject("data");
						if (data.has("dataArray")) {
							body = PacketManager.getInstance().buildPacket(template, encoding(), (byte) ' ');
						}
						if (data.has("headArray")) {
							headParams = PacketManager.getInstance().parseHeadArray(template);
						}
					}
					PacketBuffer header = setRequestHeader(trcode, body != null ? body.getLimit() : 0, headParams, body);
					PacketBuffer packet = setRequestData(body, header, options);
					// Replies are matched in send order, so the request joins the queue and is written
					// under the lock that messageReceived also holds.
					synchronized (SocketDefaultNetworkManager.this) {
						synchronized (pending) {
							pending.put(requestId, trcode);
						}
						sendRequest(packet);
					}
				} catch (Exception e) {
					Logger.e(e);
					synchronized (pending) {
						pending.remove(requestId);
					}
					reportError(requestId, trcode, 9997, NetworkMessages.ErrorMessages.internalNetworkError);
				}
			}
		}.start();
	}

	@Override
	public PacketBuffer setRequestHeader(String packetKey, int strLen, Map<String, Object> paramsMap, PacketBuffer query)
		throws Exception {
		byte[] ext = new byte[0];
		if (paramsMap != null && !paramsMap.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(entry.getKey()).append('=').append(entry.getValue());
			}
			ext = sb.toString().getBytes(encoding());
		}
		PacketBuffer header = new PacketBuffer(HEADER_LEN + ext.length);
		header.putInt(ext.length + strLen);
		header.putFixedStringWithCharset(packetKey, TRCODE_LEN, encoding());
		header.putInt(ext.length);
		if (ext.length > 0) {
			header.putBytes(ext);
		}
		header.rewind();
		return header;
	}

	@Override
	public PacketBuffer setRequestData(PacketBuffer query, PacketBuffer header, RequestOptions network) throws Exception {
		int bodyLen = query != null ? query.getLimit() : 0;
		PacketBuffer packet = new PacketBuffer(header.getLimit() + bodyLen);
		packet.putBytes(header.toByteArray());
		if (bodyLen > 0) {
			packet.putBytes(query.toByteArray());
		}
		packet.rewind();
		return packet;
	}

	@Override
	public int getBodyLen(byte[] header) {
		return ByteBuffer.wrap(header, 0, 4).getInt();
	}

	@Override
	public PacketBuffer getResponseHeader(PacketBuffer packet) {
		PacketBuffer header = new PacketBuffer(packet.getBytesAt(0, HEADER_LEN));
		header.rewind();
		return header;
	}

	/**
	 * The body without the header extension; null when the reply has no body.
	 */
	@Override
	public PacketBuffer getResponseBody(PacketBuffer packet) {
		PacketBuffer header = getResponseHeader(packet);
		header.skipBytes(4 + TRCODE_LEN);
		int start = HEADER_LEN + header.getInt();
		int len = packet.getLimit() - start;
		if (len <= 0) {
			return null;
		}
		PacketBuffer body = new PacketBuffer(packet.getBytesAt(start, len));
		body.rewind();
		return body;
	}

	@Override
	public void getResponseData(PacketBuffer packet) {
		Integer requestId = null;
		String trcode = null;
		synchronized (pending) {
			Iterator<Map.Entry<Integer, String>> it = pending.entrySet().iterator();
			if (it.hasNext()) {
				Map.Entry<Integer, String> first = it.next();
				requestId = first.getKey();
				trcode = first.getValue();
				it.remove();
			}
		}
		if (requestId == null) {
			Logger.d("SocketDefaultNetworkManager", "// SOCKET reply without a waiting request is dropped");
			return;
		}

		PacketManager packetManager = PacketManager.getInstance();
		RequestOptions options = packetManager.getCallbackById(requestId);
		String callbackFunction = packetManager.getStringById(requestId);
		Object target = packetManager.getTargetById(requestId);
		try {
			PacketBuffer header = getResponseHeader(packet);
			header.skipBytes(4);
			String replyCode = header.getStringOfLength(TRCODE_LEN, encoding()).trim();
			if (replyCode.length() > 0) {
				trcode = replyCode;
			}

			String data = "";
			PacketBuffer body = getResponseBody(packet);
			if (body != null) {
				String template = options != null ? options.serviceInfo : null;
				if (template != null && template.trim().length() > 0
					&& new JSONObject(template).getJSONObject("data").has("vo")) {
					data = packetManager.convertToJson(body, template, encoding());
				} else {
					data = body.getStringWithCharset(encoding());
				}
			}

			packetManager.removePacket(requestId);
			dismissProgress();
			if (target instanceof AbstractActivity) {
				((AbstractActivity) target).onDataReceived(1, trcode, callbackFunction, data, options);
			}
		} catch (Exception e) {
			Logger.e(e);
			reportError(requestId, trcode, 9997, NetworkMessages.ErrorMessages.internalNetworkError);
		}
	}

	/**
	 * Reports the error to every request of this manager still waiting, and forgets them.
	 */
	@Override
	public void handlingError(int code, String message) {
		LinkedHashMap<Integer, String> waiting;
		synchronized (pending) {
			waiting = new LinkedHashMap<Integer, String>(pending);
			pending.clear();
		}
		for (Map.Entry<Integer, String> entry : waiting.entrySet()) {
			reportError(entry.getKey(), entry.getValue(), code, message);
		}
	}

	private void reportError(int requestId, String trcode, int code, String message) {
		PacketManager packetManager = PacketManager.getInstance();
		RequestOptions options = packetManager.getCallbackById(requestId);
		Object target = packetManager.getTargetById(requestId);
		packetManager.removePacket(requestId);
		dismissProgress();
		if (target instanceof AbstractActivity) {
			((AbstractActivity) target).onNetworkError(TARGET_SERVER, trcode, String.valueOf(code), message, options);
		}
	}

	@Override
	public void disconnect() {
		netDisconnect();
	}

	private void dismissProgress() {
		if (baseActivity != null && baseActivity.progressShowing) {
			baseActivity.dismissProgressDialog();
		}
	}

	/** The server encoding from the manifest, UTF-8 when none is set. */
	private String encoding() {
		return (ENCODING == null || ENCODING.length() == 0) ? "UTF-8" : ENCODING;
	}
}
