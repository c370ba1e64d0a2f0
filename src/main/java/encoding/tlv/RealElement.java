package encoding.tlv;

/**
 * Element of type 9 (real); the content bytes are kept as read.
 */
public class RealElement extends TlvElement {
	private final byte[] content;

	public RealElement(byte identifier, byte[] content) {
		super(identifier);
		this.content = content;
	}

	@Override
	protected byte getTag() {
		return 9;
	}

	@Override
	protected byte[] getContent() {
		return content;
	}
}
