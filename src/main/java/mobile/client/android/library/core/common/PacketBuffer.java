package mobile.client.android.library.core.common;

import java.io.Serializable;

import m.client.android.library.core.utils.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONObject;

/**
 * Note: 버퍼에 Find 등의 기능은 지원 하지 않음
 */
public class PacketBuffer implements Cloneable, Serializable  {
	private static final long serialVersionUID = -940833727168119141L;
	private String charset = "UTF-8";
	private IoBuffer buffer = null;
	/**
	 * The default padding is a space, used by putFixedString and putFixedStringWithCharset.
	 */
	private byte padding = (byte) ' ';

	/**
	 * 생성자
	 *
	 * @param bufferLength
	 */
	@SuppressWarnings("deprecation")
	public PacketBuffer(int bufferLength) {
		// A non-positive length leaves the buffer unallocated, and most methods below dereference
		// it.
		if (bufferLength > 0) {
			buffer = IoBuffer.allocate(bufferLength);
		}
	}

	/**
	 * 생성자
	 * String 생성자
	 *
	 * @param str
	 */
	@SuppressWarnings("deprecation")
	public PacketBuffer(String str) {
		// The size comes from the platform default charset, which putString also encodes with, so
		// the string fills the buffer exactly.
		int bufferLength = str.getBytes().length;
		if (bufferLength > 0) {
			buffer = IoBuffer.allocate(bufferLength);
		}
		// The position is now at the end, so call rewind before reading.
		putString(str);
	}

	/**
	 * 생성자
	 * JSON 생성자
	 *
	 * @param json
	 */
	@SuppressWarnings("deprecation")
	public PacketBuffer(JSONObject json) {
		int bufferLength = json.toString().getBytes().length;
		if (bufferLength > 0) {
			buffer = IoBuffer.allocate(bufferLength);
		}
		putString(json.toString());
	}

	/**
	 * 생성자
	 * 캐릭터셋을 지정해줌
	 *
	 * @param bufferLength
	 */
	@SuppressWarnings("deprecation")
	public PacketBuffer(int bufferLength, String charset) {
		if (bufferLength > 0) {
			buffer = IoBuffer.allocate(bufferLength);
		}
		this.charset = charset;
	}

	/**
	 * 생성자
	 * @param bytes
	 */
	@SuppressWarnings("deprecation")
	public PacketBuffer(byte[] bytes) {
		int bufferLength = bytes.length;
		if ( bufferLength > 0 ) {
			buffer = IoBuffer.allocate(bufferLength);
		}
		setBytes(bytes);
	}

	/**
	 * Maxium 길이 만큼 포지션을 이동한다. 만일 값이 버퍼의 총길이를 넘어갈 경우 포지션을 이동하지 않는다.
	 *
	 * @param len
	 */
	@SuppressWarnings("deprecation")
	public void skipBytes(int len) {
		// The skip is all or nothing. If len would pass the limit, the position does not move at
		// all.
		if (buffer.position() + len > buffer.limit()) {
			return;
		}
		buffer.skip(len);
	}


	/**
	 * 버퍼에 저장된 바이트 값을 그대로 반환한다.
	 * byte [], byte [] toByteArray
	 *
	 * @return byte [] byte[]
	 */
	public byte [] toByteArray() {
		// Returns the backing array as is, ignoring position and limit.
		return buffer.array();
	}

	/**
	 * 현재 위치한 포지션을 반환한다.
	 */
	public int getPosition() {
		return buffer.position();
	}


	public short getShort() {
		return buffer.getShort();
	}


	/**
	 * 지정된 bufferSize 만큼 읽어온다.
	 */
	public String getStringOfLength(int bufferSize, String encoding) {
		byte[] buf = null;
		String value = "";
		int remain = buffer.remaining();
		// Reads at most what remains. With 10 bytes left, bufferSize 4 reads 4 and bufferSize 20
		// reads 10.
		if (remain > bufferSize) {
			buf = new byte[bufferSize];
		} else if (bufferSize > 0) {
			buf = new byte[remain];
		}
		buffer.get(buf);
		try {
			value = new String(buf, encoding);
		} catch (Exception _ex) {
			Logger.e(_ex);
		}
		return value;
	}

	/**
	 * 버퍼에 현재 위치에서 부터 문자열을 가져온다.
	 */
	public String getRemainingString(String encoding) {
		String value = "";
		if (!buffer.hasRemaining()) {
			return value;
		}
		byte[] buf = new byte[buffer.remaining()];
		buffer.get(buf);
		try {
			value = new String(buf, encoding);
		} catch (Exception e) {
			Logger.e(e);
		}
		return value;
	}


	/**
	 * 지정된 길이의 byte (바이트) 형식으로 데이터를 추출한다.
	 *
	 * @param length : 가져올 길이
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public byte[] getBytes(int length) {
		byte[] buf = new byte[length];
		// Returns null only when nothing remains. If fewer than length bytes remain, get throws.
		if (!buffer.hasRemaining()) return null;
		buffer.get(buf);
		return buf;
	}


	/**
	 * 버퍼에서 한 문자를 가져온다.
	 */
	@SuppressWarnings("deprecation")
	public byte getByte() {
		if (buffer.hasRemaining() == false) {
			// Returns 0 at the end of the data, which looks the same as a real zero byte.
			return 0x00;
		}
		return buffer.get();
	}

	public int getInt() {
		return buffer.getInt();
	}

	public String getString() {
		return getStringWithCharset(this.charset);
	}

	public String getStringWithCharset(String charset) {
		// Reads from index 0 up to the limit, whatever the current position, and leaves the
		// position at the limit.
		byte[] buf = new byte[buffer.limit()];
		buffer.rewind();
		buffer.get(buf);
		String ret = "";
		try {
			ret = new String(buf, charset);
		} catch (Exception e) {
			Logger.e(e);
		}
		return ret;
	}

	/**
	 * 지정된 오프셋에서 지정된 길이만큼 데이터를 가져온다.
	 *
	 * @param offset : 시작 오프셋
	 * @param length : 가져올 길이
	 * @return
	 */
	public byte[] getBytesAt(int offset, int length) {
		byte[] ret = new byte[length];
		// The offset is absolute in the backing array, not relative to the position.
		System.arraycopy(buffer.array(), offset, ret, 0, length);
		return ret;
	}


	public int getLimit() {
		return buffer.limit();
	}

	/**
	 * 버퍼에 1 Byte를 추가한다.
	 *
	 * @param value
	 */
	public void putByte(byte value) {
		buffer.put(value);
	}

	/**
	 * 버퍼에 Byte Array 를 추가한다.
	 *
	 * @param value
	 */
	public void putBytes(byte [] value) {
		buffer.put(value);
	}


	/**
	 * 버퍼에 integer type 데이터를 추가한다.
	 *
	 * @param value
	 */
	public void putInt(int value) {
		buffer.putInt(value);
	}


	/**
	 * 버퍼에 short type 데이터를 추가한다.
	 *
	 * @param value
	 */
	public void putShort(short value) {
		buffer.putShort(value);
	}

	@SuppressWarnings("deprecation")
	public void putString(String str) {
		byte [] bts = str.getBytes();
		if ( bts.length > 0 ) {
			if ( buffer != null) {
				// Clearing resets the position to 0, so each call overwrites from the start
				// instead of appending. An empty string leaves the buffer untouched.
				buffer.clear();
			}
			buffer.put(bts);
		}
	}

	/**
	 * 현재 위치부터 남아있는 길이(remaining)을 반환한다.
	 *
	 * @return
	 */
	public int getRemaining() {
		return buffer.remaining();
	}

	/**
	 * 스트링값을 입력 받아 byte [] 값으로 변환하고 bufferSize 를 체크하여
	 * 포지션과 함께 쓰여질 수 있도록 한다.
	 *
	 * @param str				- String parameter
	 * @param bufferSize		- buffer bufferSize compare parameter
	 * @param charset			- String encoding
	 * @param paddingChar			- padding char
	 */
	public void putPaddedString(String str, int bufferSize, String charset, byte paddingChar) {
		try {
			byte[] strBytes = str.getBytes(charset);
			// Writes exactly bufferSize bytes. "ab" with 5 gives 'a', 'b' and three padding bytes.
			// Longer input is cut, possibly inside a multibyte character.
			for (int i = 0; i < bufferSize; ++i) {
				if (i < strBytes.length) {
					buffer.put(strBytes[i]);
				} else {
					buffer.put(paddingChar);
				}
			}
		} catch(Exception _ex) {
			// An unknown charset writes nothing. A failure partway keeps the bytes already
			// written, and the error is passed on to the caller.
			Logger.e(_ex);
			throw new IllegalStateException(_ex);
		}
	}



	@SuppressWarnings("deprecation")
	public void rewind() {
		buffer.rewind();
	}

	/**
	 * 버퍼에 byte 데이터를 추가한다.
	 * 이미 버퍼에 데이터가 있다면 덮어쓰기 한다.
	 *
	 * @param bytes		byte의 배열
	 */
	@SuppressWarnings("deprecation")
	public void setBytes( byte [] bytes ) {
		int bufferLength = bytes.length;
		if ( bufferLength > 0 ) {
			if ( buffer != null) {
				buffer = null;
			}
			// Replaces the buffer with one sized to the array, and the position ends at the end.
			// An empty array keeps the old buffer.
			buffer = IoBuffer.allocate(bufferLength);
			buffer.put(bytes);
		}
	}

	/**
	 * 문자열의 바이트 크기를 체크해서 지정된 버퍼 크기에 일치 시키는 작업을 수행한다.
	 * 문자열 byte length < bufferSize : 남는 bufferSize 만큼 paddingChar 를 추가함
	 * 문자열 byte length > bufferSize : bufferSize 만큼만 남기 나머지를 버림 (문제가 될 수 있으니 주의)
	 *
	 * @param str  			- String parameter
	 * @param bufferSize 	- String 이 추가될 버퍼 크기
	 */
	public void putFixedString(String str, int bufferSize) {
		this.putPaddedString(str, bufferSize, this.charset, this.padding);
	}

	public void setPadding(byte padding) {
		this.padding = padding;
	}

	/**
	 * 문자열의 바이트 크기를 체크해서 지정된 버퍼 크기에 일치 시키는 작업을 수행한다.
	 * 문자열 byte length < bufferSize : 남는 bufferSize 만큼 paddingChar 를 추가함
	 * 문자열 byte length > bufferSize : bufferSize 만큼만 남기 나머지를 버림 (문제가 될 수 있으니 주의)
	 *
	 * @param str  			- String parameter
	 * @param bufferSize 	- String 이 추가될 버퍼 크기
	 * @param charset 		- 인코딩 타입
	 */
	public void putFixedStringWithCharset(String str, int bufferSize, String charset) {
		this.putPaddedString(str, bufferSize, charset, this.padding);
	}

	@Override
	public String toString() {
		// Goes through getString, so printing this object moves the position to the limit.
		return this.getString();
	}

}
