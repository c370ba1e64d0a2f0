/*
 * Base for Apache MINA TCP clients: one NioSocketConnector with a packet codec filter and this
 * object as handler, so decoded PacketBuffers reach messageReceived and are handed to the
 * subclass's getResponseData. Subclasses supply framing, request building, disconnect and error
 * reporting through abstract methods. The expected order is initNetowrkInfo, then connect, then
 * sendRequest. Head, body and tail lengths are stored as session attributes, and sessionOpened
 * stores the handler under "DELEGATE". Connection and send failures report code 9996 and a
 * read-idle timeout with pending packets reports 9998.
 */
package app.net.socket;

import java.net.InetSocketAddress;
import java.util.Map;

import mobile.client.android.library.core.common.NetworkMessages;
import mobile.client.android.library.core.common.PacketBuffer;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.utils.Logger;

import app.request.RequestOptions;
import socket.packet.codec.PacketCodecFactory;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * MINA 라이브러리를 이용한 Async Socket 처리 클래스
 */
public abstract class AsyncSocketNetwork extends IoHandlerAdapter {
  /**
   * Null until connect obtains a session and again after netDisconnect; each accessor checks it
   * first.
   */
  private IoSession session;

  /**
   * Milliseconds, passed to awaitUninterruptibly in connect.
   */
  protected int CONNECTION_TIMEOUT = 30000; // 30 sec
  /**
   * Given to setIdleTime in sessionOpened, which counts seconds; initNetowrkInfo overwrites it.
   */
  protected int READ_TIMEOUT = 15000;
  protected String TARGET_SERVER;
  protected String HOST;
  protected int PORT;

  protected String ENCODING;

  /**
   * Fallbacks returned by the getRecv*Len methods when the session has no such attribute.
   */
  private int defaultLen = 0;
  private int defaultTailLen = 0;

  ConnectFuture connectFuture = null;

  /**
   * One connector per instance, configured by the constructor.
   */
  private SocketConnector connector = new NioSocketConnector();

  /**
   * Constructor
   */
  public AsyncSocketNetwork() {
    // Async connector 에 codec 을 설정한다.
    connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PacketCodecFactory(true)));

    // Set connector handler
    connector.setHandler(this);
  }

  /**
   * Synchronized so concurrent calls cannot each open a session.
   */
  public synchronized boolean connect() {
    // Without network access, error 9996 is reported and false returned before any connection
    // attempt.
    if (!ResourceUtils.isNetworkConnected()) {
      String em = NetworkMessages.ErrorMessages.networkConnectionError;
      handlingError(9996, em);
      return false;
    }

    // check
    if (isConnected()) {
      Logger.d("AsyncSocketNetwork", "// CTEST Socket Network already connected...");
    }
    else {
      // Connect target server

      System.out.println("HOST: " + HOST);
      System.out.println("PORT: " + PORT);
      // The connect call returns at once; the future is then waited on up to CONNECTION_TIMEOUT.
      connectFuture = connector.connect(new InetSocketAddress(HOST, PORT));
      // Wait connection timeout duratoin
      if (!connectFuture.awaitUninterruptibly(this.CONNECTION_TIMEOUT)) {
        // After a timeout the attempt is cancelled, but if it completed in the meantime the code
        // still goes on to fetch the session.
        connectFuture.cancel();
        if (!connectFuture.isConnected()) {
          handlingError(9996, NetworkMessages.ErrorMessages.networkConnectionError);
          return false;
        }
      }

      try {
        // getSession throws RuntimeIoException when the connection failed; the subclass disconnect
        // runs and 9996 is reported.
        this.session = this.connectFuture.getSession();
      }
      catch (RuntimeIoException ex) {
        disconnect();

        ex.printStackTrace();
        handlingError(9996, NetworkMessages.ErrorMessages.networkConnectionError);
        return false;
      }
      Logger.d("AsyncSocketNetwork", "// CTEST Socket Network new connection success!!");
    }

    return true;
  }

  /**
   * Exception 발생시
   */
  @Override
  public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
    // Only logs; the session is neither closed nor reported through handlingError.
    Logger.d("AsyncSocketNetwork", "// CTEST session exceptionCaught msg[" + cause.getLocalizedMessage() + "]");
  }

  public int getRecvBodyLen() {
    if (session != null) {
      // The stored body length, defaultLen when unset, or 0 without a session.
      return (Integer) session.getAttribute("BLEN", new Integer(defaultLen));
    }

    return 0;
  }

  /**
   * The head length falls back to defaultLen, the same default as the body length.
   */
  public int getRecvHeadLen() {
    if (session != null) {
      return (Integer) session.getAttribute("HLEN", new Integer(defaultLen));
    }

    return 0;
  }

  public int getRecvTailLen() {
    if (session != null) {
      return (Integer) session.getAttribute("TLEN", new Integer(defaultTailLen));
    }

    return 0;
  }

  /**
   * Handling error network method
   */
  public abstract void handlingError(int code, String message);

  /**
   * init network info
   */
  public void initNetowrkInfo(String targetServer, String host, int port, int timeOut, String encoding) {
    // Ignored while connected, so new settings take effect only for the next connection.
    if (isConnected()) {
      return;
    }

    TARGET_SERVER = targetServer;
    HOST = host;
    PORT = port;

    ENCODING = encoding;

    CONNECTION_TIMEOUT = timeOut; // millis
    // Example: 30000 ms gives 30 s of reader idle time; integer division makes anything under 1000
    // ms into 0.
    READ_TIMEOUT = CONNECTION_TIMEOUT / 1000; // sec
  }

  public boolean isConnected() {
    if (session != null) {
      return session.isConnected();
    }
    return false;
  }

  /**
   * Message recived
   */
  @Override
  public synchronized void messageReceived(IoSession session, Object message) throws Exception {
    // The codec filter is expected to deliver PacketBuffer objects; anything else fails this cast.
    PacketBuffer packet = (PacketBuffer) message;
    Logger.d("AsyncSocketNetwork", "// SOCKET messageReceived LEN[" + packet.getLimit() + "], " + "DATA["
        + packet + "]");

    // Rewound so the subclass reads the packet from its start.
    packet.rewind();

    // 수신 받은 packet 처리
    getResponseData(packet);
  }

  /**
   * Handler of message sent
   */
  @Override
  public void messageSent(IoSession session, Object message) throws Exception {

  }

  public abstract void disconnect();

  public void netDisconnect() {
    if (this.session != null) {
      // true closes at once without waiting for pending writes to flush; clearing the field then
      // makes isConnected false and sendRequest report 9996.
      this.session.close(true);
      Logger.d("AsyncSocketNetwork", "// CTEST Socket Network connection disconnect!!");
      this.session = null;
    }

  }

  public abstract int getBodyLen(byte[] header);

  /**
   * Request send
   * 
   * @param encoding
   *          : 패킷 인코딩 설정
   * @param dialog
   *          : loading progress dialog
   */
  public abstract void requestData(String TrCode, PacketBuffer query, String encoding, Object dialog,
      RequestOptions options);

  /**
   * 응답하는 경우 - Response Packet Parsing
   * 
   * @param packet
   *          : received packet
   */
  public abstract void getResponseData(PacketBuffer packet);

  public abstract PacketBuffer getResponseHeader(PacketBuffer packet);

  public abstract PacketBuffer getResponseBody(PacketBuffer packet);

  public abstract PacketBuffer setRequestData(PacketBuffer query, PacketBuffer header, RequestOptions network)
      throws Exception;

  public abstract PacketBuffer setRequestHeader(String packetKey, int strLen, Map<String, Object> paramsMap,
      PacketBuffer query) throws Exception;

  /**
   * Opened session
   */
  @Override
  public void sessionOpened(IoSession session) throws Exception {
    // The reader-idle time, in seconds, that drives sessionIdle.
    session.getConfig().setIdleTime(IdleStatus.READER_IDLE, READ_TIMEOUT);
    // Lets code holding only the session reach this handler.
    session.setAttribute("DELEGATE", this);
  }

  /**
   * Closed session
   */
  @Override
  public void sessionClosed(IoSession session) throws Exception {
    Logger.d("AsyncSocketNetwork", "// CTEST sessionClosed Total " + session.getReadBytes() + " byte(s)");
  }

  /**
   * Handling idle session
   */
  @Override
  public void sessionIdle(IoSession session, IdleStatus status) {
    Logger.d("AsyncSocketNetwork", "// CTEST sessionIdle state[" + status + "], Request Packets Count["
        + PacketManager.getInstance().getPacketCount() + "]");

    // Only a reader-idle event with requests still pending in PacketManager disconnects and
    // reports 9998; an idle connection with nothing pending stays open.
    if (status == IdleStatus.READER_IDLE) {
      // 대기 패킷이 있는 상태이면 끊는다.
      if (PacketManager.getInstance().getPacketCount() > 0) {
        disconnect();
        handlingError(9998, NetworkMessages.ErrorMessages.networkTimeout);
      }
    }
  }

  public void setHeadTailLen(int headLen, int tailLen) {
    if (session != null) {
      // Sets head and tail together in one call.
      session.setAttribute("HLEN", new Integer(headLen));
      session.setAttribute("TLEN", new Integer(tailLen));
    }
  }

  public void setRecvBodyLen(int bodyLen) {
    if (session != null) {
      session.setAttribute("BLEN", new Integer(bodyLen));
    }
  }

  public void setRecvHeadLen(int headLen) {
    if (session != null) {
      session.setAttribute("HLEN", new Integer(headLen));
    }
  }

  public void setRecvTailLen(int tailLen) {
    if (session != null) {
      session.setAttribute("TLEN", new Integer(tailLen));
    }
  }

  /**
   * Request data sending
   */
  public synchronized void sendRequest(PacketBuffer data) {
    // The write is asynchronous; without a session, error 9996 is reported instead.
    if (session != null) {
      Logger.d("AsyncSocketNetwork", "// SOCKET REQUEST DATA[" + new String(data.toByteArray()) + "], Len["
          + data.getLimit() + "]");

      session.write(data);
    }
    else {
      handlingError(9996, NetworkMessages.ErrorMessages.networkError);
    }
  }

}
