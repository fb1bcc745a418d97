/*
 * Chooses the XCatInfm adapter for a partition and converts an XCatSplit to and from a Base64
 * string. getInfm loads the partition's InputFormat class and checks which Hadoop API it
 * implements. getOpaqueSplit serializes a split through its own write method and Base64-encodes
 * the bytes. getXCatSplit reverses this: it decodes the text, then lets XCatSplit.createSplit read
 * the leading type tag and build the matching subclass. The two conversions must stay symmetric,
 * or encoded splits will not decode.
 */
package oracle.hadoop.sql.xcat.hadoop;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredInfm;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceInfm;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class XCatHadoopUtil
{
  private static final Log LOG = LogFactory.getLog(XCatHadoopUtil.class);

  /* Use the InputFormat from the PartInfo to get an XCatInfm */
  public static XCatInfm getInfm(Configuration conf, 
                                 XCatPartInfo xpi) 
    throws ClassNotFoundException, IOException
  {
    final String inputFormatClassName = 
      xpi.getInputFormatClassName();

    // Resolves the name through the Configuration's class loading and throws
    // ClassNotFoundException if no class has that name.
    final Class<?> inputFormatClass = 
      conf.getClassByName(inputFormatClassName);

    // The old mapred API is tested first, so a class that implements both InputFormat interfaces
    // gets an XCatMapredInfm.
    final boolean isMapred = 
      org.apache.hadoop.mapred.InputFormat.class.isAssignableFrom(inputFormatClass);

    if (isMapred)
    {
      if (LOG.isDebugEnabled())
        LOG.debug("XCatHadoopUtil.getInfm=mapred");

      return new XCatMapredInfm(conf, xpi);
    }

    final boolean isMapreduce = 

      (org.apache.hadoop.mapreduce.InputFormat.class.isAssignableFrom(
                                                                      inputFormatClass));

    if (isMapreduce)
    {
      if (LOG.isDebugEnabled())
        LOG.debug("XCatHadoopUtil.getInfm=mapreduce");

      return new XCatMapreduceInfm(conf, xpi);
    }

    // Neither API matched, so callers must be ready for a null adapter.
    return null;
  }

  /* serializes the split and encodes it as Base64 */
  public static String getOpaqueSplit(XCatSplit xcSplit)
  {
    ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
    DataOutputStream dataOutStream = 
      new DataOutputStream(byteArrOutStream);

    try 
    {
      // write puts the type tag first, which createSplit reads back to choose the subclass.
      xcSplit.write(dataOutStream);
    } 
    catch (IOException ioe) 
    {
      // The IOException is rethrown unchecked because this method declares no checked exceptions.
      throw new RuntimeException("XCatGetSplits.getOpaqueSplit:ioe ", ioe); 

    }
    try 
    {
      dataOutStream.flush();
    } catch (IOException e) 
    {
    }

    // Read only after the flush, so any bytes still buffered in the DataOutputStream are included.
    final byte[] bytes = byteArrOutStream.toByteArray();

    String opaqueSplit = DatatypeConverter.printBase64Binary(bytes);

    try 
    {
      if (byteArrOutStream != null) byteArrOutStream.close();
    } catch (IOException e) 
    {
    }

    try 
    {
      if (dataOutStream != null) dataOutStream.close();
    } catch (IOException e) 
    {
    }

    return opaqueSplit;
  }

  /* decodes a Base64 encoded split back into an XCatSplit */
  public static XCatSplit getXCatSplit(final ByteBuffer buf) 
  throws IOException
  {

    // Decoding reads the buffer from its position to its limit and leaves it consumed. Base64 text
    // is ASCII, so UTF-8 decoding gives back the same characters.
    final String b64Encoded = 
      Charset.forName("UTF-8").decode(buf).toString();
    
    final byte[] bytes =       DatatypeConverter.parseBase64Binary(b64Encoded);

    DataInput dataInput = 
      new DataInputStream(new ByteBufferInputStream(ByteBuffer.wrap(bytes)));

    return XCatSplit.createSplit(dataInput);
  }

}
