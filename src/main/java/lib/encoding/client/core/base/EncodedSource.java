package lib.encoding.client.core.base;

/**
 * Encoded data held as two slices: the header bytes and the payload bytes.
 */
public interface EncodedSource {
	byte[] getHeaderBytes();

	int getHeaderOffset();

	int getHeaderLength();

	byte[] getPayloadBytes();

	int getPayloadOffset();

	int getPayloadLength();
}
