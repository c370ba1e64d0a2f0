package lib.net.ftp.client.core.transfer.session;

/**
 * Session options read by FtpClient.connect.
 */
public class FtpOptions {
	/** true: the client opens the data connections (passive mode). */
	public boolean passiveMode = false;
}
