/*
 * Holds the ordered columns of a table or partition schema. The list is copied at construction
 * and a lowercase name index is built next to it, so get expects a lowercased name, as
 * XCatTableInfo.getField passes it.
 */
package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XCatSchema implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final List<XCatFieldSchema> fields;

  private final List<String> fieldNames;

  /**
   * Maps each lowercased field name to its field; with duplicate names the first field wins.
   */
  private final Map<String, XCatFieldSchema> byName;

  public XCatSchema(List<XCatFieldSchema> aFields)
  {
    fields = new ArrayList<XCatFieldSchema>(aFields);
    fieldNames = new ArrayList<String>(fields.size());
    byName = new HashMap<String, XCatFieldSchema>(fields.size() * 2);

    for (XCatFieldSchema field : fields)
    {
      fieldNames.add(field.getName());
      String key = field.getName().toLowerCase();
      if (!byName.containsKey(key))
      {
        byName.put(key, field);
      }
    }
  }

  public List<XCatFieldSchema> getFields()
  {
    return fields;
  }

  public List<XCatFieldSchema> getFieldSchema()
  {
    return fields;
  }

  public List<String> getFieldNames()
  {
    return fieldNames;
  }

  public XCatFieldSchema get(String aFieldName)
  {
    return byName.get(aFieldName);
  }

  public String toString()
  {
    return fields.toString();
  }
}
