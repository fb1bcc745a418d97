/*
 * Holds one table's identity (schema, name, owner, type), its data and partition schemas and its
 * storer info as a serializable value fixed at construction. The partitioned flag is worked out
 * once in the constructor, and getField uses it to decide whether partition columns are searched
 * after data columns.
 */
package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;

public class XCatTableInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String schema;

  private String name;

  private String owner;

  private String type;

  private XCatStorerInfo storerInfo;

  private XCatSchema dataSchema;

  private XCatSchema partitionSchema;

  /**
   * Final and set only in the constructors; a partition schema that is non-null but has no field
   * names still leaves this false.
   */
  private final boolean isPartitioned;

  public String toString()
  {
    // Null parts print as "null", e.g. "null.null.null:null" after the no-argument constructor.
    String tableInfo = "\nXCatTableInfo{"
                       + "table{" + owner + "." + schema + "." + name + ":" + type + "}";

    if (this.dataSchema != null )
    {
      tableInfo = tableInfo + "\ndataFields{" + dataSchema.toString() + "}";
    }
    else
    {
      tableInfo = tableInfo + "dataFields=null";
    }

    if (this.partitionSchema != null)
    {
      tableInfo = tableInfo + "\npartitionFields{" + partitionSchema.toString() + "}";
    }
    else
    {
      tableInfo = tableInfo + "partitionFields=null";
    }

    if ( this.storerInfo != null )
    {
      tableInfo = tableInfo + storerInfo.toString();
    }
    else
    {
      tableInfo = tableInfo + "storerInfo=null";
    }

    tableInfo = tableInfo + "}";
    return tableInfo;
  }

  /**
   * Leaves every field null and the table unpartitioned.
   */
  public XCatTableInfo()
  {
    isPartitioned = false;
  }

  public XCatTableInfo(String aSchema,
                       String aTable,
                       String aUserName,
                       String aType,
                       XCatSchema  aDataSchema,
                       XCatSchema  aPartitionSchema,
                       XCatStorerInfo aStorerInfo)
  {
    schema = aSchema;
    name = aTable;
    type = aType;
    owner = aUserName;

    dataSchema = aDataSchema;
    partitionSchema = aPartitionSchema;
    storerInfo = aStorerInfo;

    if (partitionSchema != null &&
        partitionSchema.getFieldNames() != null &&
        partitionSchema.getFieldNames().size() > 0)
    {
      isPartitioned = true;
    }
    else
    {
      isPartitioned = false;
    }
  }

  public XCatSchema getDataSchema()
  {
    return dataSchema;
  }

  public XCatSchema getPartitionSchema()
  {
    return partitionSchema;
  }

  public String getSchema()
  {
    return schema;
  }

  public String getName()
  {
    return name;
  }

  public String getOwner()
  {
    return owner;
  }

  public String getType()
  {
    return type;
  }

  public boolean isPartitioned()
  {
    return isPartitioned;
  }

  public XCatFieldSchema getField(String aFieldName)
  {
    // A null name, or a table with neither schema, yields null.
    if(null == aFieldName || (null == dataSchema && null == partitionSchema))
    {
      return null;
    }

    // The name is lowercased before every lookup, so "ID" and "id" resolve to the same field.
    String fieldNameLwrCase = aFieldName.toLowerCase();
    XCatFieldSchema fieldSchema =
      (null != dataSchema) ? dataSchema.get(fieldNameLwrCase) : null;

    // A data column wins over a partition column of the same name; since isPartitioned implies a
    // non-null partitionSchema, this never dereferences null.
    if(null == fieldSchema && isPartitioned)
    {
      fieldSchema = partitionSchema.get(fieldNameLwrCase);
    }

    return fieldSchema;
  }
}
