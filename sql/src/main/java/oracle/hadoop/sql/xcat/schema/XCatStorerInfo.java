/*
 * Names the classes that read, write and deserialize a table's or partition's data: the input
 * format, the output format, the SerDe and, for a table that names one, the Hive storage handler.
 * It also keeps the table or partition parameters it was built from. A null storage handler name
 * means the formats and SerDe are used directly.
 */
package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;
import java.util.Properties;

public class XCatStorerInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String inputFormatClassName;

  private final String outputFormatClassName;

  private final String serdeClassName;

  private final String storageHandlerClassName;

  /**
   * Never null; a null argument becomes an empty Properties.
   */
  private final Properties properties;

  public XCatStorerInfo(String aInputFormatClassName,
                        String aOutputFormatClassName,
                        String aSerdeClassName,
                        String aStorageHandlerClassName,
                        Properties aProperties)
  {
    inputFormatClassName = aInputFormatClassName;
    outputFormatClassName = aOutputFormatClassName;
    serdeClassName = aSerdeClassName;
    storageHandlerClassName = aStorageHandlerClassName;
    properties = (aProperties == null) ? new Properties() : aProperties;
  }

  public String getInputFormatClassName()
  {
    return inputFormatClassName;
  }

  public String getOutputFormatClassName()
  {
    return outputFormatClassName;
  }

  public String getSerdeClassName()
  {
    return serdeClassName;
  }

  public String getStorageHandlerClassName()
  {
    return storageHandlerClassName;
  }

  public String toString()
  {
    return "\nXCatStorerInfo{"
           + "infm=" + inputFormatClassName
           + ", outfm=" + outputFormatClassName
           + ", serde=" + serdeClassName
           + ", handler=" + storageHandlerClassName
           + ", properties=" + properties + "}";
  }
}
