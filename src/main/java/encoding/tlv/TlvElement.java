/*
 * Reads and writes elements made of a header byte, a base-128 length and content bytes. The header
 * byte holds a type nibble and an identifier nibble. decode and decodeBytes hand a stream to
 * parseElement, which reads header, length and content, then picks a subclass by the type nibble.
 * getEncoded goes the other way: it combines getTag, getIdentifier and the subclass's getContent,
 * and caches the bytes it builds.
 */
package encoding.tlv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import lib.encoding.client.core.base.DecodeException;
import lib.encoding.client.core.base.EncodedSource;
import lib.encoding.client.core.base.support.ErrorFactory;

public abstract class TlvElement {

	protected boolean flagged = false;
	private byte[] encoded = null;
	private byte identifier;
	protected int value;

	public TlvElement(byte identifier) {
		this.identifier = identifier;
		this.value = 0;

	}


	static private TlvElement parseElement(InputStream stream) throws DecodeException {

		TlvElement result = null;
		byte tag;
		byte identifier;
		long contentLength;
		byte[] contentData;

		try {
			CountingInputStream cstream = new CountingInputStream(stream);
			DataInputStream dstream = new DataInputStream(cstream);

			// Header byte: upper 4 bits select the element type, lower 4 bits are passed to it
			int b = dstream.readUnsignedByte();
			// b is 0–255, so both nibbles fall in 0–15; for example 0x42 gives tag 4 and
			// identifier 2, which becomes an OctetStringElement.
			tag = (byte)(b >> 4);
			identifier = (byte)(b & 0xf);

			contentLength = parseLength(dstream).getValue();
			// The count terms cancel, so vlength equals contentLength; a zero length skips
			// readContent and leaves an empty array.
			long vlength = cstream.getCount() + contentLength - cstream.getCount();
			contentData = new byte[0];
			if (vlength > 0) {
				contentData = readContent(dstream, vlength);
			}

			if (tag == 3) {
				result = new BitStringElement(identifier, contentData);
			}

			else if (tag == 4) {
				result = new OctetStringElement(identifier, contentData);
			}

			else if (tag == 7) {
				result = new ObjectDescriptorElement(identifier, contentData);
			}

			else if (tag == 2) {
				result = new IntegerElement(identifier, contentData);
			}

			else if (tag == 13) {
				result = new RelativeOidElement(identifier, contentData);
			}

			else if (tag == 9) {
				result = new RealElement(identifier, contentData);
			}

			else if (tag == 11) {
				result = new EmbeddedPdvElement(identifier, contentData);
			}

			else if (tag == 6) {
				result = new OidElement(identifier, contentData);
			}

			else if (tag == 5) {
				result = new NullElement(identifier, contentData);
			}

			else { // unknown type
				throw ErrorFactory.createException(6);
			}

		} catch (IOException e) {
			throw new DecodeException(e);
		}

		return result;

	}


	public static TlvElement decode(EncodedSource cer) throws DecodeException {
		TlvElement result = null;
		byte[] content = cer.getPayloadBytes();
		// A null payload becomes an empty array; the header bytes are read first and then the
		// payload, together as one element.
		if (content == null) {
			content = new byte[0];
		}
		InputStream concat = new ConcatInputStream(cer.getHeaderBytes(), cer.getHeaderOffset(), cer.getHeaderLength(), content, cer.getPayloadOffset(), cer.getPayloadLength());
		result = parseElement(concat);

		return result;
	}


	/**
	 * Only the bytes of the first element are consumed; anything after it in b is ignored.
	 */
	public static TlvElement decodeBytes(byte[] b) throws DecodeException {
		return parseElement(new ByteArrayInputStream(b));
	}


	// Reads exactly length bytes, growing the buffer only as data arrives
	private static byte[] readContent(DataInputStream stream, long length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		long remaining = length;
		while (remaining > 0) {
			// Taking the min with 8192 keeps the int cast in range for any long length.
			int n = stream.read(buf, 0, (int)Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}


	/**
	 * Encode length field as base-128 groups, least significant group first,
	 * the high bit set when another byte follows; at most four bytes.
	 * @return byte array
	 */
	protected static byte[] encodeLength(long l) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		int length = 0;
		do {
			// For l = 300 the first byte is 300 % 128 = 44 with the high bit set (0xAC), then 2
			// with the bit clear, giving AC 02.
			byte b = (byte)(l % 128);
			l /= 128;
			if (l > 0) {
				b |= 0x80;
			}
			result.write(b);
			length++;
		} while (l > 0 && length < 4);
		return result.toByteArray();
	}


	// Reads a length written by encodeLength
	protected static DecodedLength parseLength(DataInputStream stream) throws IOException {
		long result = 0;
		byte b;
		long mul = 1;
		int i = 0;
		do {
			// Four bytes hold at most 2^28 - 1 = 268435455, so the long cannot overflow; a fifth
			// continuation byte is rejected.
			if (i >= 4) {
				throw new IOException("Length field longer than four bytes");
			}
			b = stream.readByte();
			int v = b & 0x7f;
			i++;
			// Decoding AC 02 gives 0x2C * 1 + 2 * 128 = 44 + 256 = 300.
			result += v * mul;
			mul *= 128;
		} while ((b & 0x80) != 0);
		return new DecodedLength(result, i);
	}


	protected byte[] encodeValue() throws DecodeException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dstream = new DataOutputStream(out);
			// writeShort emits the low 16 bits of value, high byte first, so value 258 becomes 01
			// 02.
			dstream.writeShort(value);
			dstream.flush();
			return out.toByteArray();
		}
		catch(IOException e) {
			throw new DecodeException(e);
		}
	}


	public byte[] getEncoded() throws DecodeException {
		// The bytes are built on the first call only; later setValue calls or content changes do
		// not alter what is returned.
		if (encoded == null) {
			try {
				// The tag goes in the upper four bits and the identifier in the lower four, as
				// parseElement reads them. The nibbles don't overlap, so XOR acts as OR.
				int tagInt = 0x10 * (0xf & getTag()) ^ (0xf & getIdentifier());
				byte[] c = getContent();
				int clen = c.length + getTrailer().length;
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(result);
				out.writeByte(tagInt);
				out.write(encodeLength(clen));
				out.write(c);
				out.flush();
				encoded = result.toByteArray();
			}
			catch (IOException e) {
				throw new DecodeException(e);
			}
		}
		return encoded;
	}

	public int getValue() {
		return value;
	}

	protected abstract byte getTag();

	/**
	 * Empty by default; getEncoded adds the length of whatever a subclass returns here to the
	 * length field.
	 */
	public byte[] getTrailer() throws DecodeException {
		return new byte[0];
	}

	protected abstract byte[] getContent() throws DecodeException;

	public boolean isValid() {
		return true;
	}

	public byte getIdentifier() {
		return identifier;
	}

	public void setValue(int value) {
		this.value = value;
	}

}
