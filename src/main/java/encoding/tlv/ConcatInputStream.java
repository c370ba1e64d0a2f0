/*
 * Presents two byte-array slices as one InputStream: read() serves firstLength bytes of the first
 * array from firstOffset, then secondLength bytes of the second array from secondOffset, then -1.
 * A single position counter spans both slices.
 */
package encoding.tlv;

import java.io.IOException;
import java.io.InputStream;

public class ConcatInputStream extends InputStream {
	private int position = 0;
	private byte[] firstBytes;
	private byte[] secondBytes;
	private int firstOffset;
	private int secondOffset;
	private int firstLength;
	private int secondLength;

	public ConcatInputStream(byte[] firstBytes, int firstOffset, int firstLength, byte[] secondBytes, int secondOffset, int secondLength) {
		this.firstBytes = firstBytes;
		this.secondBytes = secondBytes;
		this.firstOffset = firstOffset;
		this.secondOffset = secondOffset;
		this.firstLength = firstLength;
		this.secondLength = secondLength;
	}

	@Override
	public int read() throws IOException {
		int result;
		if (position < firstLength) {
			result = firstBytes[firstOffset + position];
		}
		else if (position < firstLength + secondLength) {
			result = secondBytes[secondOffset + position - firstLength];
		}
		else {
			return -1;
		}
		// Java bytes are signed, so 0xFF arrives as -1; adding 256 turns it into 255, which keeps
		// data in 0–255 and leaves -1 for end of stream.
		if (result < 0) {
			result += 256;
		}
		position++;
		return result;
	}
}
