/*
 * Converts one input field into the byte encoding of a BINARY_FLOAT and turns those bytes back
 * into text or a BINARY_FLOAT datum. parse narrows numbers, booleans and BigDecimals to float and
 * parses trimmed text. Blank text and NULL both give a null value. Every failure, including a
 * malformed number, is passed to handleException.
 */
package oracle.hadoop.loader.database;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.BINARY_FLOAT;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinaryFloatColumn extends DBColumn
{

  private static final Log LOG = LogFactory.getLog(BinaryFloatColumn.class);

  // 4 bytes for binary_float
  public static final int  SIZE_BINARY_FLOAT = 4;

  protected BinaryFloatColumn(DBContext context, IColumn column)
  {
    super(context, column);
  }

  @Override
  void parse(InputField field) throws OraLoaderException
  {
    try
    {
      switch (field.getType())
      {
        case TEXT:
          // Text is trimmed before the emptiness test, so whitespace-only input is stored as null.
          String textStr = field.getText().toString().trim();
          if (textStr.length() == 0)
          {
            value = null;
            return;
          }

          // Unparsable text makes parseFloat throw NumberFormatException, which the catch below
          // sends to handleException.
          value = new BINARY_FLOAT(Float.parseFloat(textStr)).shareBytes();
          return;

        case STRING:
          String strStr = field.getTrimmedString();
          if (strStr.length() == 0)
          {
            value = null;
            return;
          }

          value = new BINARY_FLOAT(Float.parseFloat(strStr)).shareBytes();
          return;

        case FLOAT:
        case DOUBLE:
        case LONG:
        case INTEGER:
        case SHORT:
        case BYTE:
          // Narrowing to float rounds. INTEGER 16777217 (2^24 + 1) becomes 16777216.0f, and a
          // DOUBLE beyond the float range, such as 1e40, becomes infinity.
          value = new BINARY_FLOAT(field.getNumber().floatValue()).shareBytes();
          return;

        case BOOLEAN:
          value = new BINARY_FLOAT(field.getBoolean() ? 1.0f : 0.0f).shareBytes();
          return;

        case BIGDECIMAL:
          // BigDecimal.floatValue rounds to the nearest float and gives infinity past the float
          // range.
          value = new BINARY_FLOAT(field.getBigDecimal().floatValue()).shareBytes();
          return;

        case NULL:
           value = null;
           return;

        case ERROR:
          handleError(field);
          return;  // Error.

        default:
          String msg = (BinaryFloatColumn.class.getSimpleName()
                                + "  unsupported input type "
                                + field.getValue().getClass());
          LOG.error(msg);
          throw( new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                        OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                        BinaryFloatColumn.class.getSimpleName(),
                                        field.getValue().getClass()));
      }
    }
    catch (Exception ex)
    {
      handleException(field,ex);
    }
  }

  @Override
  String getStringValue()
  {
    if (isNull()) return("");
    // The text comes from decoding the stored bytes, so it shows the float as stored, after any
    // rounding done in parse.
    return (new BINARY_FLOAT(value).stringValue());
  }

  @Override
  BINARY_FLOAT getDatumValue()
  {
    if (isNull()) return(null);

    return (new BINARY_FLOAT(copyBytes(value)));
  }

}
