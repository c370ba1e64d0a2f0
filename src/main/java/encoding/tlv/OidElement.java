package encoding.tlv;

/**
 * Element of type 6 (object identifier); the content bytes are kept as read.
 */
public class OidElement extends TlvElement {
	private final byte[] content;

	public OidElement(byte identifier, byte[] content) {
		super(identifier);
		this.content = content;
	}

	@Override
	protected byte getTag() {
		return 6;
	}

	@Override
	protected byte[] getContent() {
		return content;
	}
}
