/*
 * Holds a finished table: schema, name and a list of IColumn objects, as built by TableBuilder.
 * getColumns returns the columns sorted by column number, and that order drives the XML metadata.
 * getMetadataXml writes a fixed ROWSET/STRMTABLE_T document. It holds the character sets and time
 * zone from DBContext, the escaped owner and table name, and one COL_LIST_ITEM per column.
 * getMetadata writes a two-byte charset id to a stream, followed by that XML encoded in the same
 * charset.
 */
package oracle.hadoop.loader.database;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import oracle.sql.CharacterSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public
class TableImpl implements ITable
{

private static final Log LOG = LogFactory.getLog(TableImpl.class);

/**
 * Uses the platform line separator, so the XML text and its byte length differ between systems
 * with different line endings.
 */
private static final String LINE_SEP = System.getProperty("line.separator");

private final DBContext dbContext;

private final String schema;

private final String name;

private final ArrayList<IColumn> columnList;

TableImpl(DBContext              dbContext,
          String                 schema,   // not null
          String                 name,     // not null
          Collection<IColumn> columns)
  {
    this.dbContext = dbContext;
    this.schema    = schema;
    this.name      = name;
    // Copies the collection into a list sized to fit; the input order does not matter because
    // getColumns sorts by column number.
    columnList     = new ArrayList<IColumn>(columns.size());
    columnList.addAll(columns);

  } /* TableImpl constructor */

  /**
   * Gets owner of this table.
   * @return
   */
  @Override
  public
  String getSchema()
  {
    return(schema);
  }

  /**
   * Gets name of this table.
   * @return A full name of this table.
   */
  @Override
  public
  String getName()
  {
    return(name);
  }

  /**
   * Gets the number of columns in the table.
   * @return
   */
  @Override
  public
  int getColumnCnt()
  {
    return(columnList.size());
  }

  /**
   * Gets all columns in the table as a collection of IColumn ordered
   * by the {@code columnNum} field.
   * @return
   */
  @Override
  public
  Collection<IColumn> getColumns()
  {
    // A new sorted set is built on every call. Two columns with the same number would collapse
    // into one because the comparator returns 0; TableBuilder gives each column a distinct number.
    Set<IColumn> ordered = new TreeSet<IColumn>(new ColumnComparator());
    ordered.addAll(columnList);
    return(ordered);

  } /* getColumns */


  /**
   * Writes the table metadata into the stream.
   * @param out
   * @throws IOException
   */
  @Override
  public
  void getMetadata(OutputStream out)
    throws IOException
  {
    DataOutputStream dos = null;
    try
    {
      // Uses the charset id for form 1 from the context, the same form value TableBuilder maps to
      // CHAR, VARCHAR2 and CLOB. The id goes out as a big-endian short, followed by the XML
      // converted to that charset.
      CharacterSet csl = CharacterSet.make(dbContext.getCharsetID(DBContext.CHAR_FORM_OF_USE));
      dos = new DataOutputStream(out);
      dos.writeShort(csl.getOracleId());
      dos.write(csl.convert(getMetadataXml()));
      // All is written, so a failure to flush or close reaches the caller.
      dos.close();
    }
    catch (SQLException e)
    {
      // The SQLException is wrapped so that callers only have to handle IOException.
      throw new IOException(e);
    }
    finally
    {
      // Closing the DataOutputStream also closes the caller's stream. When the writing above
      // failed, a failure while closing is ignored, so that exception reaches the caller.
      if (dos != null)
      {
        try
        {
          dos.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  private
  class ColumnComparator implements Comparator<IColumn>
  {
    @Override
    public
    int compare(IColumn o1, IColumn o2)
    {
      // Uses comparisons rather than subtraction, so widely separated column numbers cannot
      // overflow into the wrong sign.
      int numO1 = o1.getColumnNum();
      int numO2 = o2.getColumnNum();
      return ((numO1 < numO2) ? -1 : ((numO1 > numO2) ? 1 : 0));
    }
  } /* ColumnComparator */

  /**
   * Creates an XML string with table metadata.
   * @return
   */
  public
  String getMetadataXml()
  {
    // Only the owner and names are escaped. The charset names, time zone and numeric column
    // attributes are appended exactly as DBContext and IColumn return them.
    StringBuilder sb = new StringBuilder(1024);

    sb.append("<?xml version=\"1.0\"?><ROWSET><ROW><STRMTABLE_T>")
      .append(LINE_SEP);

    sb.append("<VERS_MAJOR>1</VERS_MAJOR>").append(LINE_SEP);
    sb.append("<VERS_MINOR>0 </VERS_MINOR>").append(LINE_SEP);
    sb.append("<VERS_DPAPI>3</VERS_DPAPI>").append(LINE_SEP);
    sb.append("<ENDIANNESS>0</ENDIANNESS>").append(LINE_SEP);

    sb.append("<CHARSET>")
      .append(dbContext.getCharsetName())
      .append("</CHARSET>")
      .append(LINE_SEP);

    sb.append("<NCHARSET>")
      .append(dbContext.getNCharsetName())
      .append("</NCHARSET>")
      .append(LINE_SEP);

    sb.append("<DBTIMEZONE>")
      .append(dbContext.getDBTimezone())
      .append("</DBTIMEZONE>")
      .append(LINE_SEP);

    sb.append("<OWNER_NAME>");
    escapeXml(getSchema(), sb);
    sb.append("</OWNER_NAME>")
      .append(LINE_SEP);

    sb.append("<NAME>");
    escapeXml(getName(), sb);
    sb.append("</NAME>")
      .append(LINE_SEP);

    sb.append("<COL_LIST>")
      .append(LINE_SEP);

    // Iterates the sorted collection, so COL_LIST_ITEM entries appear in column-number order
    // whatever order the columns were stored in.
    Collection<IColumn> columnCollection = getColumns();
    for(IColumn column : columnCollection)
    {
      sb.append("<COL_LIST_ITEM>")
        .append(LINE_SEP);

      sb.append("  <COL_NUM>")
        .append(column.getColumnNum())
        .append("</COL_NUM>")
        .append(LINE_SEP);

      sb.append("  <NAME>");
      escapeXml(column.getName(), sb);
      sb.append("</NAME>")
        .append(LINE_SEP);

      sb.append("  <TYPE_NUM>")
        .append(column.getColumnType())
        .append("</TYPE_NUM>")
        .append(LINE_SEP);

      sb.append("  <LENGTH>")
        .append(column.getLength())
        .append("</LENGTH>")
        .append(LINE_SEP);

      sb.append("  <PRECISION_NUM>")
        .append(column.getPrecision())
        .append("</PRECISION_NUM>")
        .append(LINE_SEP);

      sb.append("  <SCALE>")
        .append(column.getScale())
        .append("</SCALE>")
        .append(LINE_SEP);

      sb.append("  <CHARSETID>")
        .append(column.getCharsetId())
        .append("</CHARSETID>")
        .append(LINE_SEP);

      sb.append("  <CHARSETFORM>")
        .append(column.getCharsetForm())
        .append("</CHARSETFORM>")
        .append(LINE_SEP);

      sb.append("  <CHARLENGTH>")
        .append(column.getCharLength())
        .append("</CHARLENGTH>")
        .append(LINE_SEP);

      sb.append("</COL_LIST_ITEM>")
        .append(LINE_SEP);

    } /* for */

    sb.append("</COL_LIST>")
      .append(LINE_SEP);

    sb.append("</STRMTABLE_T></ROW></ROWSET>")
      .append(LINE_SEP);

    String xmlMetadata = sb.toString();
    // The whole document is built before the debug check, so logging does not change the result.
    if (LOG.isDebugEnabled())
      LOG.debug("DPstream metadata: " + xmlMetadata);
    return(xmlMetadata);

  } /* getMetadataXml */

  /**
   * Appends to sb and returns it, or to a new builder if sb is null. A null input appends nothing.
   * Example: "a<b&c" appends "a&lt;b&amp;c". Characters other than < > & " are copied unchanged.
   */
  private static
  StringBuilder escapeXml(String unsafe, StringBuilder sb)
  {
    if (unsafe == null)
      return(sb);

    int len = unsafe.length();
    StringBuilder safeXml = (null == sb) ? new StringBuilder(len) : sb;
    char xmlSymbol;
    for(int ii = 0; ii < len; ii++)
    {
      xmlSymbol = unsafe.charAt(ii);
      switch (xmlSymbol)
      {
        case '<':
          safeXml.append("&lt;");
          break;
        case '>':
          safeXml.append("&gt;");
          break;
        case '&':
          safeXml.append("&amp;");
          break;
        case '"':
          safeXml.append("&quot;");
          break;
        default:
          safeXml.append(xmlSymbol);
      }

    } /* for */

    return(safeXml);

  } /* escapeXml */

} /* TableImpl */
