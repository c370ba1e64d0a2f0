package encoding.tlv;

/**
 * Element of type 5 (null); the content bytes are kept as read.
 */
public class NullElement extends TlvElement {
	private final byte[] content;

	public NullElement(byte identifier, byte[] content) {
		super(identifier);
		this.content = content;
	}

	@Override
	protected byte getTag() {
		return 5;
	}

	@Override
	protected byte[] getContent() {
		return content;
	}
}
