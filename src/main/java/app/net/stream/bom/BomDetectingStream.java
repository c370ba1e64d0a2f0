package app.net.stream.bom;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream that detects the byte order mark at the head of the data. The mark stays in the stream
 * until skipBom is called.
 */
public class BomDetectingStream extends FilterInputStream {

  public enum Bom {
    NONE(new byte[0]),
    UTF_32BE(new byte[] { 0x00, 0x00, (byte) 0xFE, (byte) 0xFF }),
    UTF_32LE(new byte[] { (byte) 0xFF, (byte) 0xFE, 0x00, 0x00 }),
    UTF_8(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }),
    UTF_16BE(new byte[] { (byte) 0xFE, (byte) 0xFF }),
    UTF_16LE(new byte[] { (byte) 0xFF, (byte) 0xFE });

    private final byte[] bytes;

    Bom(byte[] bytes) {
      this.bytes = bytes;
    }

    public int length() {
      return bytes.length;
    }
  }

  private final Bom bom;

  public BomDetectingStream(InputStream in) throws IOException {
    super(new BufferedInputStream(in));
    this.bom = detect();
  }

  // The longer marks are tried first, so UTF-32LE is not taken for UTF-16LE.
  private Bom detect() throws IOException {
    byte[] head = new byte[4];
    in.mark(head.length);
    int len = 0;
    int n;
    while (len < head.length && (n = in.read(head, len, head.length - len)) > 0) {
      len += n;
    }
    in.reset();

    for (Bom b : Bom.values()) {
      if (b == Bom.NONE || b.bytes.length > len) {
        continue;
      }
      boolean match = true;
      for (int i = 0; i < b.bytes.length; i++) {
        if (head[i] != b.bytes[i]) {
          match = false;
          break;
        }
      }
      if (match) {
        return b;
      }
    }
    return Bom.NONE;
  }

  public Bom getBom() {
    return bom;
  }

  /**
   * Skips the detected mark. Call it before the first read.
   */
  public BomDetectingStream skipBom() throws IOException {
    int remain = bom.length();
    while (remain > 0) {
      long skipped = in.skip(remain);
      if (skipped <= 0) {
        break;
      }
      remain -= skipped;
    }
    return this;
  }
}
