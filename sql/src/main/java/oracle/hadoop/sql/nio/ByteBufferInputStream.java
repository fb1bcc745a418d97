/*
 * An InputStream over a ByteBuffer, from its position to its limit. Reads take bytes from the
 * buffer itself, so they advance its position; the end of the stream is the buffer's limit.
 */
package oracle.hadoop.sql.nio;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream
{
  private final ByteBuffer buffer;

  public ByteBufferInputStream(ByteBuffer buffer)
  {
    this.buffer = buffer;
  }

  @Override
  public int read()
  {
    // Masked so that a byte above 0x7f reads as 128..255 and never as the end marker -1.
    return buffer.hasRemaining() ? (buffer.get() & 0xff) : -1;
  }

  @Override
  public int read(byte[] b, int off, int len)
  {
    if (len == 0) {
      return 0;
    }
    if (!buffer.hasRemaining()) {
      return -1;
    }
    int n = Math.min(len, buffer.remaining());
    buffer.get(b, off, n);
    return n;
  }
}
