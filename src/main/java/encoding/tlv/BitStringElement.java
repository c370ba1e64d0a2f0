package encoding.tlv;

/**
 * Element of type 3 (bit string); the content bytes are kept as read.
 */
public class BitStringElement extends TlvElement {
	private final byte[] content;

	public BitStringElement(byte identifier, byte[] content) {
		super(identifier);
		this.content = content;
	}

	@Override
	protected byte getTag() {
		return 3;
	}

	@Override
	protected byte[] getContent() {
		return content;
	}
}
