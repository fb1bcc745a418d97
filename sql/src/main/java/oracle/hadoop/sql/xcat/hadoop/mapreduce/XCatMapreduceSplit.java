/*
 * XCatSplit around a new-API (org.apache.hadoop.mapreduce) input split, tagged "M2": the base
 * split's own fields follow the XCatSplit fields, and readFields recreates it from its class name.
 * The base split must be Writable, as FileSplit is.
 */
package oracle.hadoop.sql.xcat.hadoop.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.sql.xcat.hadoop.XCatSplit;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;

public class XCatMapreduceSplit extends XCatSplit
{
  private InputSplit baseSplit;

  /**
   * Used by XCatSplit.createSplit before readFields; the tag is set here because createSplit
   * does not keep the one it read.
   */
  public XCatMapreduceSplit()
  {
    this.mrType = mapreduceSplitType;
  }

  public XCatMapreduceSplit(int pid, InputSplit baseSplit)
  {
    super(pid, baseSplit.getClass().getName(), mapreduceSplitType);
    this.baseSplit = baseSplit;
  }

  public InputSplit getBaseSplit()
  {
    return baseSplit;
  }

  @Override
  public void readFields(DataInput in)
    throws IOException
  {
    super.readFields(in);
    try
    {
      Class<?> splitClass = Class.forName(baseSplitClassName);
      baseSplit = (InputSplit) ReflectionUtils.newInstance(splitClass, null);
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException("XCatMapreduceSplit: cannot load split class " + baseSplitClassName, e);
    }
    ((Writable) baseSplit).readFields(in);
  }

  @Override
  public void write(DataOutput out)
    throws IOException
  {
    super.write(out);
    ((Writable) baseSplit).write(out);
  }
}
