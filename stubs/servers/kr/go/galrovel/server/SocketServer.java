// Stand-in for the app's TCP socket server, which can't be had here.
package kr.go.galrovel.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Speaks the framing of the socket manager named in the app manifest (SocketDefaultNetworkManager):
 * a 28-byte header (int32 length of the rest, 20-byte trcode, int32 length of a "k=v&..." extension),
 * then the extension and the body. Every request is answered with the same trcode, no extension and
 * the request's body, so a page's template fields come back as they went. With splitReplies each
 * reply is written in two parts with a pause between them.
 */
public class SocketServer {
	public volatile boolean splitReplies = false;
	/** Extension text of the last request. */
	public volatile String lastExtension;
	private ServerSocket server;

	/** Binds 127.0.0.1:port (0 = any free port) and returns the bound port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int rest = in.readInt();
				byte[] trcode = new byte[20];
				in.readFully(trcode);
				int extLen = in.readInt();
				byte[] ext = new byte[extLen];
				in.readFully(ext);
				byte[] body = new byte[rest - extLen];
				in.readFully(body);
				lastExtension = new String(ext, "UTF-8");

				byte[] reply = ByteBuffer.allocate(28 + body.length).putInt(body.length).put(trcode).putInt(0).put(body)
						.array();
				if (splitReplies) {
					int half = 28 + body.length / 2;
					out.write(reply, 0, half);
					out.flush();
					Thread.sleep(300);
					out.write(reply, half, reply.length - half);
				} else {
					out.write(reply);
				}
				out.flush();
			}
		} catch (Exception closed) {
		}
	}

	/** Listens on the app manifest's port: {@code SocketServer [port]}. */
	public static void main(String[] args) throws Exception {
		int port = new SocketServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
		System.out.println("socket server on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
