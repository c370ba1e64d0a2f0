/*
 * Static helper class, never instantiated, that wraps a byte stream in a reader decoding UTF-8.
 */
package app.util.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class StreamUtils {

  private StreamUtils() {
  }

  /**
   * Reader over the stream, decoding UTF-8.
   */
  public static Reader toReader(InputStream in) {
    return new InputStreamReader(in, StandardCharsets.UTF_8);
  }
}
