package lib.encoding.client.core.base.support;

import lib.encoding.client.core.base.DecodeException;

/**
 * Builds the DecodeException for an error code.
 */
public class ErrorFactory {
	/** The header names an element type that has no decoder. */
	public static final int UNKNOWN_ELEMENT_TYPE = 6;

	private ErrorFactory() {
	}

	public static DecodeException createException(int code) {
		switch (code) {
		case UNKNOWN_ELEMENT_TYPE:
			return new DecodeException("Unknown element type (error " + code + ")");
		default:
			return new DecodeException("Decode error " + code);
		}
	}
}
