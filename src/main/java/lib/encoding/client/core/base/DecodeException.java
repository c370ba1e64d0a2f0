package lib.encoding.client.core.base;

/**
 * Raised when encoded data cannot be read or written.
 */
public class DecodeException extends Exception {
	private static final long serialVersionUID = 1L;

	public DecodeException(String message) {
		super(message);
	}

	public DecodeException(Throwable cause) {
		super(cause);
	}
}
