/*
 * Base for dump file writers, holding the output stream, row writer and GranuleMaker that
 * subclasses share; rows arrive in write as byte[][] and close decides whether the stream is
 * closed.
 */
package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class FSDataPumpWriter
{
	protected final DataOutputStream out;
	protected final DataPumpRowWriter rowWriter;
	protected final GranuleMaker tally;
	
	public FSDataPumpWriter(DataOutputStream o, DataPumpRowWriter r, GranuleMaker t)
	{
		out = o;
		rowWriter = r;
		tally = t;
	}

	public abstract void write(byte[][] row) throws IOException;
	
	public abstract void close(boolean closeStream) throws IOException;

	/**
	 * Writes numBytes zero bytes one at a time; a zero or negative count writes nothing.
	 */
	protected static void writePadding(final DataOutputStream out, final long numBytes)
	throws IOException
	{
		for (long i=0;i<numBytes;i++)
			out.writeByte(0);
	}
}
