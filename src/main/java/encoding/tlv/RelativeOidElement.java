package encoding.tlv;

/**
 * Element of type 13 (relative object identifier); the content bytes are kept as read.
 */
public class RelativeOidElement extends TlvElement {
	private final byte[] content;

	public RelativeOidElement(byte identifier, byte[] content) {
		super(identifier);
		this.content = content;
	}

	@Override
	protected byte getTag() {
		return 13;
	}

	@Override
	protected byte[] getContent() {
		return content;
	}
}
