/*
 * Converts one input field into the database's NUMBER encoding and renders that encoding back as
 * text or a NUMBER datum. parse turns every supported input into a BigDecimal, rounds it to the
 * column's scale (or, for a floating column, to its significant digits), checks it against the
 * column's precision, and encodes it through toBytes. Blank text and NULL give a null value. Every
 * failure goes to handleException.
 */
package oracle.hadoop.loader.database;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.NUMBER;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * NumberColumn
 * Column Value is represented as an exponent byte followed by up to 20 base-100 digits:
 * <pre>
 *   zero      80
 *   positive  (exponent + 193)  (digit + 1) ...
 *   negative  (62 - exponent)   (101 - digit) ...  66
 * </pre>
 * The exponent is the power of 100 of the first digit, trailing zero digits are not stored, and a
 * negative value with fewer than 20 digits ends with the byte 102 (0x66). So 1 is C1 02, 100 is
 * C2 02, 0.5 is C0 33 and -1 is 3E 64 66.
 */
public class NumberColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(NumberColumn.class);

  /**
   * Scale of a floating NUMBER or FLOAT column, which has no fixed scale.
   */
  static final int FLOAT_SCALE = -127;
  /**
   * Largest precision of a NUMBER column.
   */
  static final int MAX_PRECISION = 38;

  private static final int MAX_DIGITS = 20;           // base-100 digits
  private static final int MAX_EXPONENT = 62;         // power of 100 of the first digit
  private static final int MIN_EXPONENT = -65;
  private static final int POSITIVE_EXPONENT = 193;   // 0xC1
  private static final int NEGATIVE_EXPONENT = 62;    // 0x3E
  private static final int NEGATIVE_TERMINATOR = 102; // 0x66
  private static final byte[] ZERO = { (byte)0x80 };

  private final int precision;
  private final int scale;

  protected NumberColumn(DBContext context, IColumn column)
  {
    super(context, column);
    precision = column.getPrecision();
    scale = column.getScale();
  }

  @Override
  void parse(InputField field) throws OraLoaderException
  {
    try
    {
      BigDecimal bd;
      switch (field.getType())
      {
        case TEXT:
          bd = parseString(field.getText().toString().trim());
          break;
        case STRING:
          bd = parseString(field.getTrimmedString());
          break;
        case BYTE:
        case SHORT:
        case INTEGER:
        case LONG:
          bd = BigDecimal.valueOf(field.getNumber().longValue());
          break;
        case FLOAT:
          // Through the decimal text, so 0.1f loads as 0.1; NaN and infinity make the
          // BigDecimal constructor throw NumberFormatException.
          bd = new BigDecimal(field.getFloat().toString());
          break;
        case DOUBLE:
          bd = new BigDecimal(field.getDouble().toString());
          break;
        case BIGDECIMAL:
          bd = field.getBigDecimal();
          break;
        case BOOLEAN:
          bd = field.getBoolean() ? BigDecimal.ONE : BigDecimal.ZERO;
          break;
        case NULL:
          value = null;
          return;
        case ERROR:
          handleError(field);
          return;  // Error.

        default:
          String msg = (NumberColumn.class.getSimpleName()
                        + " unsupported input type "
                        + field.getValue().getClass());
          LOG.error(msg);
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                       OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                       NumberColumn.class.getSimpleName(),
                                       field.getValue().getClass());
      }

      value = (null == bd) ? null : toBytes(fit(bd));
    }
    catch (Exception ex)
    {
      handleException(field, ex);
    }
  }

  /**
   * Blank text gives null; anything BigDecimal can not read throws NumberFormatException.
   */
  private static BigDecimal parseString(String str)
  {
    return (str.length() == 0) ? null : new BigDecimal(str);
  }

  /**
   * Round a value to the column's scale and check it against the precision. A floating column
   * (scale -127) is rounded to its precision in significant digits instead; its precision is in
   * binary digits, and 0 means unlimited.
   */
  private BigDecimal fit(BigDecimal bd) throws OraLoaderException
  {
    if (FLOAT_SCALE == scale)
    {
      if (precision > 0)
      {
        int digits = (int)Math.ceil(precision * Math.log10(2));
        bd = bd.round(new MathContext(digits, RoundingMode.HALF_UP));
      }
      return bd;
    }

    bd = bd.setScale(scale, RoundingMode.HALF_UP);

    // At the column's scale the value needs as many digits as its unscaled value has: NUMBER(5,2)
    // takes 999.99 but not 1000.00. A value that rounded to zero always fits.
    int maxPrecision = (precision > 0) ? precision : MAX_PRECISION;
    int needed = bd.precision();
    if (bd.signum() != 0 && needed > maxPrecision)
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT,
                                   OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT,
                                   "precision", maxPrecision, needed);
    return bd;
  }

  /**
   * Encode a value as NUMBER bytes. It is rounded to 20 base-100 digits; values too small for the
   * encoding become zero and values too large throw.
   */
  static byte[] toBytes(BigDecimal bd) throws OraLoaderException
  {
    if (bd.signum() == 0)
      return copyBytes(ZERO);

    BigDecimal abs = bd.abs();
    int exponent = exponentOf(abs);
    // Keep decimal places down to the last of 20 base-100 digits; rounding up may add a digit
    // in front (99.995 to 2 digits is 100), so the exponent is taken again.
    abs = abs.setScale(2 * (MAX_DIGITS - 1 - exponent), RoundingMode.HALF_UP);
    exponent = exponentOf(abs);

    if (exponent > MAX_EXPONENT)
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_OUT_OF_RANGE,
                                   bd.toString(), "NUMBER");
    if (exponent < MIN_EXPONENT)
      return copyBytes(ZERO);

    // The base-100 digits as one integer: abs / 100^(exponent - 19), trailing zero digits dropped.
    BigInteger mantissa = abs.movePointLeft(2 * (exponent - MAX_DIGITS + 1)).toBigIntegerExact();
    BigInteger hundred = BigInteger.valueOf(100);
    int len = MAX_DIGITS;
    while (mantissa.mod(hundred).signum() == 0)
    {
      mantissa = mantissa.divide(hundred);
      len--;
    }

    boolean negative = bd.signum() < 0;
    byte[] result = new byte[1 + len + ((negative && len < MAX_DIGITS) ? 1 : 0)];
    for (int i = len; i >= 1; i--)
    {
      BigInteger[] qr = mantissa.divideAndRemainder(hundred);
      int digit = qr[1].intValue();
      result[i] = (byte)(negative ? 101 - digit : digit + 1);
      mantissa = qr[0];
    }

    if (negative)
    {
      result[0] = (byte)(NEGATIVE_EXPONENT - exponent);
      if (len < MAX_DIGITS)
        result[len + 1] = (byte)NEGATIVE_TERMINATOR;
    }
    else
    {
      result[0] = (byte)(POSITIVE_EXPONENT + exponent);
    }
    return result;
  }

  /**
   * Power of 100 of the first base-100 digit of a positive value: 1 to 99.99 give 0, 100 gives
   * 1 and 0.5 gives -1.
   */
  private static int exponentOf(BigDecimal abs)
  {
    int decimalExponent = abs.precision() - abs.scale() - 1;
    return Math.floorDiv(decimalExponent, 2);
  }

  /**
   * Decode NUMBER bytes.
   */
  static BigDecimal toBigDecimal(byte[] bytes)
  {
    int first = bytes[0] & 0xFF;
    if (bytes.length == 1 && first == 0x80)
      return BigDecimal.ZERO;

    boolean negative = (first & 0x80) == 0;
    int exponent = negative ? NEGATIVE_EXPONENT - first : first - POSITIVE_EXPONENT;

    BigInteger mantissa = BigInteger.ZERO;
    BigInteger hundred = BigInteger.valueOf(100);
    int len = 0;
    for (int i = 1; i < bytes.length; i++)
    {
      int b = bytes[i] & 0xFF;
      if (negative && b == NEGATIVE_TERMINATOR)
        break;
      int digit = negative ? 101 - b : b - 1;
      mantissa = mantissa.multiply(hundred).add(BigInteger.valueOf(digit));
      len++;
    }

    BigDecimal result = new BigDecimal(mantissa, 2 * (len - 1 - exponent));
    return negative ? result.negate() : result;
  }

  @Override
  String getStringValue()
  {
    if (isNull())
      return "";

    return toBigDecimal(value).stripTrailingZeros().toPlainString();
  }

  @Override
  NUMBER getDatumValue()
  {
    return isNull() ? null : new NUMBER(copyBytes(value));
  }

}
