package encoding.tlv;

/**
 * Element of type 11 (embedded PDV); the content bytes are kept as read.
 */
public class EmbeddedPdvElement extends TlvElement {
	private final byte[] content;

	public EmbeddedPdvElement(byte identifier, byte[] content) {
		super(identifier);
		this.content = content;
	}

	@Override
	protected byte getTag() {
		return 11;
	}

	@Override
	protected byte[] getContent() {
		return content;
	}
}
