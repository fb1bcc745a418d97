/*
 * Converts one input field into the raw byte array held in the inherited value for a binary
 * column, and renders that array as hex text or as a RAW datum. parse chooses the conversion by
 * the field's input type. Byte and hex-text forms are taken as they are or decoded. Primitive
 * numbers and booleans become fixed-width big-endian byte images. The byte count is then checked
 * against maxLength, and the overflow action decides whether the value is cut short or rejected.
 */
package oracle.hadoop.loader.database;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.RAW;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinaryColumn extends DBColumn
{

  private static final Log LOG = LogFactory.getLog(BinaryColumn.class);

  // Maximum byte length allowed from RDBMS schema.
  // (Not applicable to LOB so set to large value).
  private final int maxLength;

  protected BinaryColumn(DBContext context, IColumn column)
  {
    super(context, column);

    // Only a RAW column takes its byte limit from the schema length. Every other binary column
    // type gets Integer.MAX_VALUE, which in effect turns off the length check in parse.
    maxLength = (column.getColumnType()==Enums.COL_TYPE.RAW.getDatabaseTypeNum() ?
                 column.getLength() : Integer.MAX_VALUE);
  }

  @Override
  void parse(InputField field) throws OraLoaderException
  {
    try
    {
      // Every branch except ERROR and default leaves a byte array or null in value and falls
      // through to the length check below. ERROR returns early, so its value is never
      // length-checked.
      switch (field.getType())
      {
        case BYTES:
          value = copyBytes(field.getBytes());
          break;
        case TEXT:
          value = MiscUtils.hexTextToByte(field.getText());
          break;
        case STRING:
          value = MiscUtils.hexStringToByte(field.getString());
          break;
        case NULL:
          value = null;
          break;
        case BOOLEAN:
          // Convert to Bytes.
          value = new byte[] { field.getBoolean() ? (byte)1 : (byte)0 };
          break;
        case BYTE:
          // Convert to Bytes.
          value = new byte[1];
          value[0] = field.getByte();
          break;
        case SHORT:
          // Convert to Bytes (highest order byte first).
          // Primitive data conversion using primitive data mask 0xFF.
          // x >>> n: shift all bits of x to the right n-bit positions.
          //          Shift in the higher order bits with zeros.
          // x & 0xff: takes the low order 8 bits of x.
          value = new byte[2];
          short n = field.getShort();
          // n is widened to int with sign extension before the shift, and the 0xFF mask drops the
          // extra high bits. For n = -2 (0xFFFE) the result is {0xFF, 0xFE}, and for n = 0x1234 it
          // is {0x12, 0x34}.
          value[0] = (byte)((n >>> 8) & 0xFF);
          value[1] = (byte)((n >>> 0) & 0xFF);
          break;
        case INTEGER:
          // Convert to Bytes (highest order byte first).
          // Primitive data conversion using primitive data mask 0xFF.
          // x >>> n: shift all bits of x to the right n-bit positions.
          //          Shift in the higher order bits with zeros.
          // x & 0xff: takes the low order 8 bits of x.
          value = new byte[4];
          int intVal = field.getInteger();
          // Example: intVal = 258 (0x00000102) gives {0x00, 0x00, 0x01, 0x02}.
          value[0] = (byte)((intVal >>> 24) & 0xFF);
          value[1] = (byte)((intVal >>> 16) & 0xFF);
          value[2] = (byte)((intVal >>> 8)  & 0xFF);
          value[3] = (byte)((intVal >>> 0)  & 0xFF);
          break;
        case LONG:
          // Convert to Bytes (highest order byte first).
          // Primitive data conversion using primitive data mask 0xFF.
          // x >>> n: shift all bits of x to the right n-bit positions.
          //          Shift in the higher order bits with zeros.
          // x & 0xff: takes the low order 8 bits of x.
          value = new byte[8];
          long longVal = field.getLong();
          value[0] = (byte)((longVal >>> 56) & 0xFF);
          value[1] = (byte)((longVal >>> 48) & 0xFF);
          value[2] = (byte)((longVal >>> 40) & 0xFF);
          value[3] = (byte)((longVal >>> 32) & 0xFF);
          value[4] = (byte)((longVal >>> 24) & 0xFF);
          value[5] = (byte)((longVal >>> 16) & 0xFF);
          value[6] = (byte)((longVal >>> 8)  & 0xFF);
          value[7] = (byte)((longVal >>> 0)  & 0xFF);
          break;
        case FLOAT:
          // Convert to Bytes (highest order byte first).
          // Primitive data conversion using primitive data mask 0xFF.
          // x >>> n: shift all bits of x to the right n-bit positions.
          //          Shift in the higher order bits with zeros.
          // x & 0xff: takes the low order 8 bits of x.
          value = new byte[4];
          // The stored bytes are the IEEE 754 bit pattern, not a numeric string: 1.0f has bits
          // 0x3F800000 and becomes {0x3F, 0x80, 0x00, 0x00}.
          int floatVal = Float.floatToIntBits(field.getFloat());
          value[0] = (byte)((floatVal >>> 24) & 0xFF);
          value[1] = (byte)((floatVal >>> 16) & 0xFF);
          value[2] = (byte)((floatVal >>> 8)  & 0xFF);
          value[3] = (byte)((floatVal >>> 0)  & 0xFF);
          break;
        case DOUBLE:
          // Convert to Bytes (highest order byte first).
          // Primitive data conversion using primitive data mask 0xFF.
          // x >>> n: shift all bits of x to the right n-bit positions.
          //          Shift in the higher order bits with zeros.
          // x & 0xff: takes the low order 8 bits of x.
          value = new byte[8];
          // doubleToLongBits maps every NaN to a single pattern. 1.0 has bits 0x3FF0000000000000
          // and becomes {0x3F, 0xF0, 0, 0, 0, 0, 0, 0}.
          long doubleVal = Double.doubleToLongBits(field.getDouble());
          value[0] = (byte)((doubleVal >>> 56) & 0xFF);
          value[1] = (byte)((doubleVal >>> 48) & 0xFF);
          value[2] = (byte)((doubleVal >>> 40) & 0xFF);
          value[3] = (byte)((doubleVal >>> 32) & 0xFF);
          value[4] = (byte)((doubleVal >>> 24) & 0xFF);
          value[5] = (byte)((doubleVal >>> 16) & 0xFF);
          value[6] = (byte)((doubleVal >>> 8)  & 0xFF);
          value[7] = (byte)((doubleVal >>> 0)  & 0xFF);
          break;
        case ERROR:
          handleError(field);
          return; // Error.

        default:
          String msg = (BinaryColumn.class.getSimpleName()
                        + " unsupported input type "
                        + field.getValue().getClass());
          LOG.error(msg);
          throw(new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                       OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                       BinaryColumn.class.getSimpleName(),
                                       field.getValue().getClass()));
      }

      // Check length.
      if (getLength() > maxLength)
      {
        // With any action other than TRUNCATE an over-long value is an error. The throw is inside
        // the try, so the catch below hands it to handleException like any other parse failure.
        // Example: for a RAW column of length 4, a LONG field yields 8 bytes and trips this check.
        if (OVERFLOW_ACTION.TRUNCATE != overflowAction)
          throw(new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT,
                                       OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT,
                                       "byte",
                                       maxLength,
                                       value.length));

        // Truncate array.
        value = copyBytes(value,maxLength);
      }
    }
    catch(Exception ex)
    {
      // Hex-decoding failures from the MiscUtils calls and the OraLoaderExceptions thrown above
      // all end here, so every failure in parse goes through handleException.
      handleException(field,ex);
    }
  }

  @Override
  String getStringValue()
  {
    // A null value renders as the empty string, not as the text null.
    if (isNull()) return("");
    return (MiscUtils.toUpperHexString(value));
  }

  @Override
  RAW getDatumValue()
  {
    // The LOB check comes before the null check, so even a null LOB value throws here instead of
    // returning null.
    if (column.isLobType())
      throw(new UnsupportedOperationException("can not return BLOB as Datum"));

    if (isNull()) return(null);

    return (new RAW(copyBytes(value)));
  }

}
