/*
 * XCatSplit around an old-API (org.apache.hadoop.mapred) input split, tagged "M1": the base
 * split's own fields follow the XCatSplit fields, and readFields recreates it from its class name.
 */
package oracle.hadoop.sql.xcat.hadoop.mapred;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.sql.xcat.hadoop.XCatSplit;

import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;

public class XCatMapredSplit extends XCatSplit
{
  private InputSplit baseSplit;

  /**
   * Used by XCatSplit.createSplit before readFields; the tag is set here because createSplit
   * does not keep the one it read.
   */
  public XCatMapredSplit()
  {
    this.mrType = mapredSplitType;
  }

  public XCatMapredSplit(int pid, InputSplit baseSplit)
  {
    super(pid, baseSplit.getClass().getName(), mapredSplitType);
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
      // ReflectionUtils also reaches non-public no-argument constructors, such as FileSplit's.
      Class<?> splitClass = Class.forName(baseSplitClassName);
      baseSplit = (InputSplit) ReflectionUtils.newInstance(splitClass, null);
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException("XCatMapredSplit: cannot load split class " + baseSplitClassName, e);
    }
    baseSplit.readFields(in);
  }

  @Override
  public void write(DataOutput out)
    throws IOException
  {
    super.write(out);
    baseSplit.write(out);
  }
}
