/*
 * Carries the numeric result of TlvElement.parseLength; only the value is kept.
 */
package encoding.tlv;

public class DecodedLength {
	private long value;

	public DecodedLength(long value, int bytelength) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
