package encoding.tlv;

/**
 * Element of type 7 (object descriptor); the content bytes are kept as read.
 */
public class ObjectDescriptorElement extends TlvElement {
	private final byte[] content;

	public ObjectDescriptorElement(byte identifier, byte[] content) {
		super(identifier);
		this.content = content;
	}

	@Override
	protected byte getTag() {
		return 7;
	}

	@Override
	protected byte[] getContent() {
		return content;
	}
}
