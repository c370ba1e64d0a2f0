package encoding.tlv;

/**
 * Element of type 4 (octet string); the content bytes are kept as read.
 */
public class OctetStringElement extends TlvElement {
	private final byte[] content;

	public OctetStringElement(byte identifier, byte[] content) {
		super(identifier);
		this.content = content;
	}

	@Override
	protected byte getTag() {
		return 4;
	}

	@Override
	protected byte[] getContent() {
		return content;
	}
}
