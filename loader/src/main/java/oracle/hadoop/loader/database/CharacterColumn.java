/*
 * Converts an input field into bytes in the column's character set, enforcing the schema's
 * character and byte limits and padding CHAR values. parse turns every non-text input into a
 * String for parseString. Text goes to parseText, which either encodes its UTF-8 bytes directly or
 * falls back to parseString when truncation or padding is needed. parseString checks the char
 * limit, encodes, checks the byte limit, then pads through padToLength. The limits, pad flag and
 * pad unit are fixed in the constructor and read on every call.
 */
package oracle.hadoop.loader.database;

import java.sql.SQLException;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;

public class CharacterColumn extends DBColumn
{
  private static Log LOG = LogFactory.getLog(CharacterColumn.class);

  // Character set for the column.
  private final CharacterSet colCharset;

  // Indicates whether value needs to be padded to schema length.
  // (only applicable to char column types).
  private final boolean pad;

  // Byte sequence to be used by padding implementation.
  // It is null if padding is not required.
  private final byte[] padBytes;

  // Maximum byte length from RDBMS schema (unlimited for LOB).
  private final int maxByteLength;

  // Maximum character length from RDBMS schema (unlimited for LOB).
  private final int maxCharLength;

  protected CharacterColumn(DBContext context, IColumn column)
  {
    super(context, column);

    // Set character set.
    colCharset = CharacterSet.make(column.getCharsetId());

    // 96 is the database type number of CHAR.
    pad = (column.getColumnType() == 96);
    if (pad)
    {
      // The pad unit comes from the context and is keyed by the column's charset form.
      padBytes = context.getPadBytes(column.getCharsetForm());
    }
    else
    {
      padBytes = null;
    }

    if (column.isLobType())
    {
      // There is no limit either in character or byte length.
      maxByteLength = Integer.MAX_VALUE;
      maxCharLength = Integer.MAX_VALUE;
    }
    else
    {
      // Non-LOB columns keep separate byte and char limits. parseText takes its direct path only
      // when the two are equal.
      maxByteLength = column.getLength();
      maxCharLength = column.getCharLength();
    }
  }

  @Override
  void parse(InputField field) throws OraLoaderException
  {
    try
    {
      switch (field.getType())
      {
        case TEXT:
          parseText(field.getText());
          break;
        case STRING:
          parseString(field.getString());
          break;
        case LONG:
        case SHORT:
        case INTEGER:
        case BYTE:
        case FLOAT:
        case DOUBLE:
          // Numbers are loaded as their Java toString text, so a DOUBLE 1.0E10 is stored as the
          // characters "1.0E10".
          parseString(field.getNumber().toString());
          break;
        case DATE:
          parseString(DateColumn.format(field.getDate()));
          break;
        case TIMESTAMP:
          parseString(TimestampColumn.format(field.getTimestamp(), TimestampColumn.MAX_PRECISION));
          break;
        case BOOLEAN:
          // Booleans become the words TRUE or FALSE, which count as 4 or 5 characters against the
          // limits.
          parseString((field.getBoolean() ? "TRUE" : "FALSE"));
          break;
        case BYTES:
          // Binary input is stored as hex text, so each input byte takes two characters against
          // maxCharLength.
          parseString(MiscUtils.toUpperHexString(field.getBytes()));
          break;
        case NULL:
          value = null;
          break;
        case BIGDECIMAL:
          parseString (field.getBigDecimal().toString());
          break;
        case ERROR:
          handleError(field);
          return; // Error.

        default:
          String msg = ("Character Column"
                        + "  unsupported input type "
                        + field.getValue().getClass());
          LOG.error(msg);
          throw(new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                       OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                       CharacterColumn.class.getSimpleName(),
                                       field.getValue().getClass()));
      }
    }
    catch (Exception ex)
    {
      handleException(field,ex);
    }
  }

  private void parseString(String str) throws OraLoaderException
  {
    if (null == str)
    {
      value = null;
      return;
    }

    // Check char length.
    int strLen = str.length();
    // An empty string yields EMPTY_BYTES rather than null, so it stays distinct from a NULL input.
    if (strLen == 0)
    {
      value = EMPTY_BYTES;
      return;
    }

    // strLen counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as 2
    // toward maxCharLength.
    if (strLen > maxCharLength)
    {
      if (OVERFLOW_ACTION.TRUNCATE != overflowAction)
      {
        String msg = ("Value exceeds char length limit("
                      + maxCharLength
                      + ") actual("
                      + strLen
                      + ")");
        LOG.error(msg);
        throw(new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT,
                                     OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT,
                                     "char",
                                     maxCharLength,
                                     strLen));
      }

      // Get substring (up to column length).
      str = str.substring(0, maxCharLength);
      // Example: with maxCharLength 5 and TRUNCATE, "abcdefg" becomes "abcde" with strLen 5.
      // strLen later bounds how much padding may be added.
      strLen = maxCharLength;
    }

    // Convert string to byte array using the column charset, with replacement.
    byte[] bytes = colCharset.convertWithReplacement(str);
    int byteLen = bytes.length;
    // The byte limit is enforced whatever the overflowAction. Truncation works only on characters,
    // so a value within the char limit that encodes to too many bytes is always rejected.
    if (byteLen > maxByteLength)
    {
      String msg = ("Value exceeds byte length limit("
                    + maxByteLength
                    + ") actual("
                    + byteLen
                    + ")");
      LOG.error(msg);
      throw(new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT,
                                   OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT,
                                   "byte",
                                   maxByteLength,
                                   byteLen));
    }

    if (pad)
    {
      // Pad if the byte length does not match the schema length.
      int padLength = maxCharLength - strLen;
      value = padToLength(bytes, maxByteLength, padLength, padBytes);
    }
    else
    {
      // Set byte array value as newly created array, therefore
      // sharing the byte array.
      value = bytes;
    }
  }

  private void parseText(Text text) throws OraLoaderException, SQLException
  {
    if (null == text)
    {
      value = null;
      return;
    }

    // Check char length.
    int textLen = text.getLength();
    // getLength is the UTF-8 byte count, so this test only catches empty text; the character count
    // is not known yet.
    if (textLen == 0)
    {
      value = EMPTY_BYTES;
      return;
    }

    // The direct byte path runs only when no character-level work is needed. Truncation needs a
    // substring and padding needs a char count, so both require parseString. Equal byte and char
    // limits let a byte check stand in for both limits. Text's backing array can be longer than
    // its content, so only textLen bytes are converted.
    if ((maxByteLength == maxCharLength) &&
        (OVERFLOW_ACTION.TRUNCATE != overflowAction) &&
        (!pad))
    {
      // Check text as byte[].
      byte[] textBytes = text.getBytes();

      // Convert the UTF-8 Text bytes to the column charset.
      value = colCharset.convert(utf8Charset, textBytes, 0, textLen);
      // A null result from convert is stored as EMPTY_BYTES, matching the empty-input case.
      if (null==value)
      {
        // Set byte array value.
        value = EMPTY_BYTES;
      }

      if (value.length > maxByteLength)
      {
        String msg = ("Value exceeds byte length limit("
                      + maxByteLength
                      + ") actual("
                      + value.length
                      + ")");
        LOG.error(msg);
        throw(new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT,
                                     OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT,
                                     "byte",
                                     maxByteLength,
                                     value.length));
      }
    }
    else
    {
      // Check text as String.
      parseString(text.toString());
    }
  }

  @Override
  public String getStringValue()
  {
    if (isNull()) return("");

    // Padded CHAR values come back with their pad characters included.
    return (colCharset.toStringWithReplacement(value, 0, value.length));
  }

  @Override
  CHAR getDatumValue()
  {
    // The LOB check comes first, so a null LOB value still throws rather than returning null.
    if (column.isLobType())
      throw(new UnsupportedOperationException("can not return CLOB as Datum"));

    if (isNull()) return(null);

    return (new CHAR(copyBytes(value),
                     CharacterSet.make(column.getCharsetId())));
  }

  private static byte[] padToLength(byte[] bytes,
                                    int padByteLength,
                                    int padLength,
                                    byte[] padBytes)
  {
    // Check padding required.
    final int byteLen = bytes.length;
    // When the array already has the schema byte length, the same array is returned, not a new
    // one.
    if (byteLen == padByteLength)
    {
      // Already at the schema length, no padding needed.
      return(bytes);
    }

    // Pad the byte array (repeat with padBytes).
    byte[] toBytes = new byte[padByteLength];
    System.arraycopy(bytes, 0, toBytes, 0, bytes.length);

    int countOfToBePadded = padByteLength - byteLen;
    // Only whole pad units are written, and never more than padLength of them; an empty pad unit
    // writes none. Example: maxByteLength 20, maxCharLength 10, 3-byte "abc" and a 2-byte unit
    // give 17 bytes to fill, 17/2 = 8, and min(8, 7) = 7 units. These fill 14 bytes, and the last
    // 3 bytes keep the zeros of the new array.
    int countForPadLength = (0==padBytes.length ? 0 : Math.min(countOfToBePadded/padBytes.length, padLength));
    int offset = byteLen;
    for (int i=0; i<countForPadLength; i++)
    {
      System.arraycopy(padBytes, 0, toBytes, offset, padBytes.length);
      offset += padBytes.length;
    }

    return (toBytes);
  }


}
