package lib.net.ftp.client.core.transfer.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FTP session over commons-net. Files are sent in binary mode. Every method reports failure by
 * its return value; errors are not thrown.
 */
public class FtpClient {
	private org.apache.commons.net.ftp.FTPClient ftp = null;
	private String host;
	private String username;
	private String password;
	private int port;
	private FtpOptions options;
	/** Working directory after login; relative target directories start from here. */
	private String homeDir = null;

	public boolean connect(String host, String username, String password, int port, FtpOptions options) {
		this.host = host;
		this.username = username;
		this.password = password;
		this.port = port;
		this.options = options != null ? options : new FtpOptions();

		ftp = new org.apache.commons.net.ftp.FTPClient();
		try {
			ftp.connect(host, port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(username, password)) {
				disconnect();
				return false;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			homeDir = ftp.printWorkingDirectory();
			if (this.options.passiveMode) {
				ftp.enterLocalPassiveMode();
			} else {
				ftp.enterLocalActiveMode();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			disconnect();
			return false;
		}
	}

	/**
	 * Closes the session and opens a new one with the settings of the last connect.
	 */
	public boolean reconnect() {
		disconnect();
		return connect(host, username, password, port, options);
	}

	public boolean isConnected() {
		return ftp != null && ftp.isConnected();
	}

	public void disconnect() {
		if (ftp == null) {
			return;
		}
		try {
			if (ftp.isConnected()) {
				ftp.logout();
			}
		} catch (IOException e) {
			// the server may already have closed the session
		}
		try {
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores localPath as remoteDir/remoteName. A missing remoteDir is created (one level).
	 */
	public boolean uploadFile(String localPath, String remoteName, String remoteDir) {
		if (!isConnected()) {
			return false;
		}
		InputStream in = null;
		try {
			if (homeDir != null) {
				ftp.changeWorkingDirectory(homeDir);
			}
			if (remoteDir != null && remoteDir.length() > 0 && !ftp.changeWorkingDirectory(remoteDir)) {
				if (!ftp.makeDirectory(remoteDir) || !ftp.changeWorkingDirectory(remoteDir)) {
					return false;
				}
			}
			in = new BufferedInputStream(new FileInputStream(localPath));
			return ftp.storeFile(remoteName, in);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Retrieves remotePath into localPath. A failed transfer leaves no local file behind.
	 */
	public boolean downloadFile(String remotePath, String localPath) {
		if (!isConnected()) {
			return false;
		}
		File local = new File(localPath);
		OutputStream out = null;
		boolean ok = false;
		try {
			out = new BufferedOutputStream(new FileOutputStream(local));
			ok = ftp.retrieveFile(remotePath, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!ok) {
				local.delete();
			}
		}
		return ok;
	}

	/**
	 * Appends one object per entry of dir to out: {"name", "type" ("file" or "directory"), "size",
	 * "date" (yyyyMMddHHmmss)}.
	 */
	public boolean listFiles(String dir, JSONArray out) {
		if (!isConnected()) {
			return false;
		}
		try {
			FTPFile[] files = ftp.listFiles(dir);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				return false;
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			for (FTPFile file : files) {
				if (file == null) {
					continue;
				}
				JSONObject entry = new JSONObject();
				entry.put("name", file.getName());
				entry.put("type", file.isDirectory() ? "directory" : "file");
				entry.put("size", file.getSize());
				entry.put("date", file.getTimestamp() != null ? format.format(file.getTimestamp().getTime()) : "");
				out.put(entry);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
}
