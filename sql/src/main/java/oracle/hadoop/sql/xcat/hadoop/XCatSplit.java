/*
 * Serializable split descriptor with a type tag, "M1" for mapred or "M2" for mapreduce, a
 * partition id and the class name of the underlying split. write emits the tag, then the id as a
 * variable-length int, then the class name. readFields reads only the last two, because
 * createSplit first reads the tag and creates XCatMapredSplit or XCatMapreduceSplit. Those
 * subclasses' readFields then continue from the same stream.
 */
package oracle.hadoop.sql.xcat.hadoop;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceSplit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class XCatSplit implements Writable {

  private static final Log LOG = LogFactory.getLog(XCatSplit.class);

  /**
   * These tag strings are written into every encoded split, so changing them stops existing
   * encodings from decoding as the right type.
   */
  public static final String mapredSplitType = "M1";
  public static final String mapreduceSplitType = "M2";

  protected String mrType;
  protected int pid = 0;
  protected String baseSplitClassName;
    
	/**
	 * Used by createSplit before readFields, so the fields keep their defaults until readFields
	 * fills them.
	 */
	public XCatSplit()
	{
	}
  public XCatSplit(int pid, 
                   String baseSplitClassName, 
                   String mrType) 
  {
    this.pid = pid;
    this.baseSplitClassName = baseSplitClassName;

    this.mrType = mrType;
  }

  @Override
  public String toString()
  {
    return new String(mrType + " " + String.valueOf(pid) + " " + baseSplitClassName);
   
  }

  public int getPartitionId() 
  {
    return pid;
  }

  public String getBaseSplitClassName() 
  {
    return baseSplitClassName;
  }

  /*-------------------------------------------------------------------*
  * readFields
  * @param in
  * @return void
  *--------------------------------------------------------------------*/
  @Override
  public void readFields(DataInput in) 
  throws IOException 
  {
    //
    // mrType was already read by createSplit
    //
    pid = WritableUtils.readVInt(in);
    // Must read in the same order that write emits after the tag: the id first, then the class
    // name.
    baseSplitClassName = WritableUtils.readString(in);
  }

  /*-------------------------------------------------------------------*
  * write
  * @param out
  * @return void
  *--------------------------------------------------------------------*/
  @Override
  public void write(DataOutput out) 
    throws IOException 
  {
    // The tag goes first so createSplit can pick the subclass before any other field is read.
    WritableUtils.writeString(out, mrType);
    WritableUtils.writeVInt(out, pid);
    WritableUtils.writeString(out, baseSplitClassName);
  }


  /*-------------------------------------------------------------------*
  * isMapreduce
  * @param 
  * @return boolean
  *--------------------------------------------------------------------*/
  public boolean isMapreduce() 
  {
    // mrType must be non-null here, and only the exact string "M2" gives true.
    return mrType.equals(mapreduceSplitType);
  }

  /*-------------------------------------------------------------------*
  * isMapred
  * @param 
  * @return boolean
  *--------------------------------------------------------------------*/
  public boolean isMapred() 
  {
    return mrType.equals(mapredSplitType);
  }

  /*-------------------------------------------------------------------*
  * createSplit
  * reads the MR type (mapred or mapreduce) and creates the correct split
  * @param in DataInput
  * @return Split
  *--------------------------------------------------------------------*/
  public static XCatSplit createSplit(DataInput in) 
    throws IOException 
  {
    final XCatSplit split;
    final String mrType = WritableUtils.readString(in);
    
    // Only "M1" picks the mapred subclass; any other tag, including an unknown one, is decoded as
    // a mapreduce split.
    if (mrType.equals(mapredSplitType)) {
      split = new XCatMapredSplit(); 
      // The call runs the subclass's readFields, which consumes the rest of that subclass's fields
      // from the stream.
      split.readFields(in);
      
      if (LOG.isDebugEnabled()) {
        LOG.debug(split.toString());
      }
    } else {
      split = new XCatMapreduceSplit(); 
      split.readFields(in);
      if (LOG.isDebugEnabled()) {
        LOG.debug(split.toString());
      }
    }
    
    return split;
  }
}
