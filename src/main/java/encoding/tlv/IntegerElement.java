package encoding.tlv;

/**
 * Element of type 2 (integer); the content bytes are kept as read.
 */
public class IntegerElement extends TlvElement {
	private final byte[] content;

	public IntegerElement(byte identifier, byte[] content) {
		super(identifier);
		this.content = content;
	}

	@Override
	protected byte getTag() {
		return 2;
	}

	@Override
	protected byte[] getContent() {
		return content;
	}
}
