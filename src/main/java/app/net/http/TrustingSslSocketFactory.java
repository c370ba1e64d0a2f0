/*
 * Extends the Apache SSLSocketFactory so that both createSocket overrides draw sockets from its
 * own TLS context. That context's trust managers are built from the given KeyStore, and no key
 * managers are set, so no client certificate is offered.
 */
package app.net.http;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustingSslSocketFactory extends SSLSocketFactory {

  /**
   * Field initializers run right after super(keyStore), so this context exists before the
   * constructor body initializes it.
   */
  SSLContext sslContext = SSLContext.getInstance("TLS");

  public TrustingSslSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException,
      KeyStoreException, UnrecoverableKeyException {
    super(keyStore);

    TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
    tmf.init(keyStore);

    // Null key managers and SecureRandom select the defaults, leaving only trust taken from the
    // KeyStore.
    sslContext.init(null, tmf.getTrustManagers(), null);
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
      UnknownHostException {
    return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
  }

  @Override
  public Socket createSocket() throws IOException {
    return sslContext.getSocketFactory().createSocket();
  }
}
