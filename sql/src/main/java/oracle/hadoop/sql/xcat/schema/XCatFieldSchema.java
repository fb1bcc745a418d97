/*
 * Describes one column of a catalog table. The Hive type string is parsed once in the constructor
 * into a base type name (for example "decimal" for "decimal(10,2)"), a precision and a scale; a
 * char or varchar length is reported as the precision. Hive's virtual column names mark a metadata
 * field.
 */
package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;

import org.apache.hadoop.hive.ql.metadata.VirtualColumn;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category;
import org.apache.hadoop.hive.serde2.typeinfo.BaseCharTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;

public class XCatFieldSchema implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String name;

  private final String typeString;

  private final String comment;

  private final boolean isPartKey;

  /**
   * Derived from typeString by the constructor.
   */
  private final String typeName;

  private final int precision;

  private final int scale;

  private final boolean isPrimitiveType;

  public XCatFieldSchema(String aName,
                         String aTypeString,
                         String aComment,
                         boolean aIsPartKey)
  {
    name = aName;
    typeString = aTypeString;
    comment = aComment;
    isPartKey = aIsPartKey;

    // A malformed type string makes TypeInfoUtils throw IllegalArgumentException.
    TypeInfo typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(aTypeString);
    isPrimitiveType = (typeInfo.getCategory() == Category.PRIMITIVE);

    if (typeInfo instanceof DecimalTypeInfo)
    {
      precision = ((DecimalTypeInfo) typeInfo).getPrecision();
      scale = ((DecimalTypeInfo) typeInfo).getScale();
    }
    else if (typeInfo instanceof BaseCharTypeInfo)
    {
      precision = ((BaseCharTypeInfo) typeInfo).getLength();
      scale = 0;
    }
    else
    {
      precision = 0;
      scale = 0;
    }

    if (isPrimitiveType)
    {
      typeName = ((PrimitiveTypeInfo) typeInfo).getPrimitiveTypeEntry().typeName;
    }
    else
    {
      // Complex names end before their element types: "array<int>" gives "array".
      String fullName = typeInfo.getTypeName();
      int idx = fullName.indexOf('<');
      typeName = (idx < 0) ? fullName : fullName.substring(0, idx);
    }
  }

  public String getName()
  {
    return name;
  }

  public String getTypeString()
  {
    return typeString;
  }

  public String getComment()
  {
    return comment;
  }

  public String getTypeName()
  {
    return typeName;
  }

  public int getPrecision()
  {
    return precision;
  }

  public int getScale()
  {
    return scale;
  }

  public boolean isPartKey()
  {
    return isPartKey;
  }

  public boolean isMetadata()
  {
    return VirtualColumn.VIRTUAL_COLUMN_NAMES.contains(name);
  }

  public boolean isPrimitiveType()
  {
    return isPrimitiveType;
  }

  public boolean isBooleanType()
  {
    return serdeConstants.BOOLEAN_TYPE_NAME.equals(typeName);
  }

  public String toString()
  {
    return name + ":" + typeString + (isPartKey ? "(partkey)" : "");
  }
}
