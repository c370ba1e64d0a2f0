/*
 * Supplies TLS sockets to the Apache HTTP client's scheme registry, both new ones and ones layered
 * over an existing socket. Every path checks the peer hostname with the platform default
 * HostnameVerifier and closes the socket on mismatch. The TLS context is built lazily with default
 * key and trust managers and reused. Layered creation takes one of two paths chosen by
 * HttpRequestClient.verboseLogging: the platform certificate socket factory with all supported
 * protocols enabled and SNI set, or the lazily built context's factory.
 */
package app.net.http;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;


import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements SocketFactory, LayeredSocketFactory {
  /**
   * Created on first use by getSslContext and reused by later sockets.
   */
  private SSLContext sslContext = null;

  private static SSLContext createSslContext() throws IOException {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // Null arguments select the default key managers, trust managers and SecureRandom.
      context.init(null, null, null);
      return context;
    }
    catch (Exception ex) {
      // Any setup failure is rethrown as IOException carrying only the message.
      throw new IOException(ex.getMessage());
    }
  }

  private static void verifyHostname(SSLSocket sock, String remoteHost) throws IOException {
    // getSession runs the handshake if it has not happened yet, so handshake failures also surface
    // here; a mismatch closes the socket before throwing.
    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(remoteHost, sock.getSession())) {
      sock.close();
      throw new SSLPeerUnverifiedException("Hostname not verified: " + remoteHost);
    }
  }

  private SSLContext getSslContext() throws IOException {
    if (sslContext == null) {
      sslContext = createSslContext();
    }
    return sslContext;
  }

  @Override
  public Socket connectSocket(Socket socket, String remoteHost, int remotePort, InetAddress localAddress,
      int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
    // Both timeouts come from the client's HttpParams; a zero connect timeout means wait without
    // limit.
    int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
    int soTimeout = HttpConnectionParams.getSoTimeout(params);

    InetSocketAddress remoteAddress = new InetSocketAddress(remoteHost, remotePort);
    // A caller-supplied socket is reused and must be an SSLSocket, or the cast throws.
    SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());

    // Binds only when a local address or a positive port is given; a negative port becomes 0 so
    // the system picks one.
    if ((localAddress != null) || (localPort > 0)) {
      // we need to bind explicitly
      if (localPort < 0) {
        localPort = 0; // indicates "any"
      }
      InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
      sslSocket.bind(isa);
    }
    sslSocket.connect(remoteAddress, connTimeout);
    sslSocket.setSoTimeout(soTimeout);
    // Checked only after connecting, since the session must exist before the hostname can be
    // matched.
    verifyHostname(sslSocket, remoteHost);

    return sslSocket;
  }

  @Override
  public Socket createSocket() throws IOException {
    return getSslContext().getSocketFactory().createSocket();
  }

  /**
   * Checks to see if some Object is equal to this.
   *
   * @param obj
   *          the <code>Object</code> to compare with.
   *
   * @return <code>true</code> if the Object passed in is equal to this;
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean equals(final Object obj) {
    // Equality depends only on the exact class: all instances of this class are equal and
    // subclasses are not.
    if ((obj == null) || (!obj.getClass().equals(TlsSocketFactory.class))) {
      return false;
    }

    return true;
  }

  /**
   * @return a hash code value for this object.
   */
  @Override
  public int hashCode() {
    // Consistent with equals: every equal instance shares the class's hash code.
    return TlsSocketFactory.class.hashCode();
  }

  @Override
  public Socket createSocket(Socket socket, String remoteHost, int remotePort, boolean autoClose) throws IOException,
      UnknownHostException {
    // In this branch TLS is also layered over the given socket, using the platform certificate
    // socket factory.
    if (HttpRequestClient.verboseLogging) {
      SSLCertificateSocketFactory sf;
      // Argument 0 means no handshake timeout.
      sf = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
      SSLSocket sock;
      sock = (SSLSocket) sf.createSocket(socket, remoteHost, remotePort, autoClose);
      // Enables every protocol the socket supports, not only the default set.
      sock.setEnabledProtocols(sock.getSupportedProtocols());
      // API 17 added setHostname on this factory; older platforms fall back to reflection.
      if (Build.VERSION.SDK_INT >= 17) {
        Log.i("createSocket", "Setting SNI hostname");
        sf.setHostname(sock, remoteHost);
      }
      else {
        // set the SNI hostname by reflection on older platforms
        try {
          // If the method is missing or the call fails, the exception is swallowed and the
          // connection goes on without SNI.
          Method setHostnameMethod = sock.getClass().getMethod("setHostname", String.class);
          setHostnameMethod.invoke(sock, remoteHost);
        }
        catch (Exception e) {
        }
      }
      verifyHostname(sock, remoteHost);
      return sock;
    }
    else {
      // This path changes neither protocols nor SNI and uses the lazily built context.
      SSLSocket layered = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, remoteHost, remotePort, autoClose);
      verifyHostname(layered, remoteHost);
      return layered;
    }

  }

  @Override
  public boolean isSecure(Socket socket) throws IllegalArgumentException {
    // Reports every socket as secure without inspecting it.
    return true;
  }
}
