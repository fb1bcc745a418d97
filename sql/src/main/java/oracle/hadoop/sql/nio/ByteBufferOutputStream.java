/*
 * An OutputStream into a ByteBuffer, from its position to its limit. Writes go into the buffer
 * itself, so its position afterwards is where the written bytes end; writing past the limit
 * throws the buffer's BufferOverflowException.
 */
package oracle.hadoop.sql.nio;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream
{
  private final ByteBuffer buffer;

  public ByteBufferOutputStream(ByteBuffer buffer)
  {
    this.buffer = buffer;
  }

  @Override
  public void write(int b)
  {
    buffer.put((byte) b);
  }

  @Override
  public void write(byte[] b, int off, int len)
  {
    buffer.put(b, off, len);
  }
}
