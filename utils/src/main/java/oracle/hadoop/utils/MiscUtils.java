/*
 * Supplies stateless helpers for quoting strings, converting between hex text and bytes,
 * formatting durations and padding. It also reads attributes from the jar manifest of a class. The
 * manifest helpers form a chain: getBuildInfo and getInfoFromJar call getJarManifestAttributes,
 * which calls getManifest. getManifest locates the jar from the URL of the class's own .class
 * resource. The hex encoder and decoder are inverses for even-length input.
 */
package oracle.hadoop.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Formatter;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.hadoop.io.Text;

/**
 * <code>MiscUtils</code> - collection of miscellaneous utility functions
 */
public final class MiscUtils
{
  /**
   * Checks whether a string is quoted with the specified character
   *
   * @param string the string to check
   * @param quote the character used for quoting
   * @return true if the string starts and ends with the quote character
   */
  static public boolean isQuoted(String string, char quote)
  {
    // A null string counts as length 0, so it is never reported as quoted.
    int len = (string != null ? string.length() : 0);

    // At least two characters are required, so a lone "'" is not quoted while "''" is.
    return (len > 1) && (string.charAt(0) == quote) && (string.charAt(len - 1) == quote);
  } // isQuoted

  /**
   * Quotes a string with the specified character
   *
   * @param string the string quote
   * @param quote the character used for quoting
   * @return a quoted string
   */
  static public String enquote(String string, char quote)
  {
    // Null passes through; an empty string becomes just the two quote characters.
    if (string == null)
      return string;
    else
      return quote + string + quote;
  } // enquote

  /**
   * Unquotes a string quoted with the specified character
   *
   * @param string the string to unquote
   * @param quote the character used for quoting
   * @return an unquoted string or null if the input is null
   */
  static public String unquote(String string, char quote)
  {
    if (string == null)
      return string;

    int start = 0;
    // For "'ab'", start is 0 and end is 3; after stripping, start is 1 and end is 2, giving "ab".
    int end = (string.length() - 1);

    // Only one layer is removed: "''x''" becomes "'x'". A single "'" has end == start, so it is
    // returned unchanged.
    if ((end > start) && (quote == string.charAt(start)) && (quote == string.charAt(end)))
    {
      start++;
      end--;

      // For "''", stripping gives start 1 and end 0, which means the empty string.
      if (end < start)
        string = "";
      else
        string = string.substring(start, end + 1);
    } // if

    return string;
  } // unquote

  /**
   * The wrappers below fix the quote character to a single or double quote for the general
   * methods.
   */
  static public String unquoteSingle(String string)
  {
    return unquote(string, '\'');
  } // unquoteSingle

  static public String enquoteSingle(String string)
  {
    return enquote(string, '\'');
  } // enquoteSingle

  static public String unquoteDouble(String string)
  {
    return unquote(string, '\"');
  } // unquoteDouble

  static public String enquoteDouble(String string)
  {
    return enquote(string, '\"');
  } // enquoteDouble

  /**
   * Checks if the given string is <code>null</code> or empty.
   * 
   * @param string the string to check
   * @return <code>true</code> if the string is <code>null</code> or empty and
   * <code>false</code> otherwise.
   */
  static public boolean isNullOrEmpty(String string)
  {
    // A string made only of spaces is not empty here.
    return (string == null || string.isEmpty());
  } // isNullOrEmpty

  /**
   * Converts a hex string to byte array
   * 
   * @param hex The hex string to converts
   * 
   * @return A byte array representing the hex string
   * 
   * @throws NumberFormatException If any of the string characters are not 
   *                               hex numbers, an NumberFormatException is
   *                               thrown
   */
  static public byte[] hexStringToByte(String hex)
  {
    // An odd-length string is read as if it had a leading '0'. For "ABC", len is 3, so the result
    // has 2 bytes; byte 0 takes 0 high and 'A' low, giving 0x0A, and byte 1 takes 'B' and 'C',
    // giving 0xBC.
    int len = hex.length();
    byte[] result = new byte[(len + 1)/2];
    boolean pad = (len%2 == 1);
    // j walks the characters independently of i, since the first byte consumes one character when
    // padded and two otherwise.
    int j = 0;

    for (int i = 0; i < result.length; i++)
    {
      byte hexByte = (byte)
      (
         (((i == 0) && pad) ?
           0
         :
           hexDigitToByte(hex.charAt(j++))) << 4
      );
      // The high nibble is already shifted, so OR-ing in the low nibble (0 to 15) builds the byte;
      // an empty string gives an empty array.
      result[i] = (byte)(hexByte | hexDigitToByte(hex.charAt(j++)));
    } // for
    return result;
  } // hexStringToByte

  /**
   * Converts a hex text (byte array) to byte array
   *
   * @param text The text to convert
   *
   * @return A byte array representing the text
   *
   * @throws NumberFormatException If any of the string characters are not
   *                               hex numbers, an NumberFormatException is
   *                               thrown
   */
  static public byte[] hexTextToByte(Text text)
  {
    if (null == text)
      throw new IllegalArgumentException("text is null");

    // Text length and charAt positions are byte offsets, which match character positions for ASCII
    // hex digits; the padding rule is the same as in hexStringToByte.
    int len = text.getLength();
    byte[] result = new byte[(len + 1)/2];
    boolean pad = ((len & 0x01) == 1);
    int j = 0;

    for (int i = 0; i < result.length; i++)
    {
      byte hexByte = (byte)
      (
         (((i == 0) && pad) ?
           0
         :
           hexDigitToByte(text.charAt(j++))) << 4
      );
      result[i] = (byte)(hexByte | hexDigitToByte(text.charAt(j++)));
    } // for
    return result;
  } // hexTextToByte

  /**
   * Converts a single hex digit to byte
   * 
   * @param hexDigit A single byte hex digit (from <code>Text</code> or 
   *                 <code>char</code>)
   * 
   * @return The byte value for the hexDigit
   * 
   * @throws NumberFormatException If the lone character is not a hex number
   */
  static public byte hexDigitToByte(int hexDigit)
  {
    // Character.digit with radix 16 accepts 0-9, a-f and A-F and returns -1 for anything else.
    int digit = Character.digit(hexDigit, 16);
    if (digit < 0)
    {
      throw new NumberFormatException("Bad hexa digit char: " + hexDigit);
    }
    return (byte) digit;
  } // hexDigitToByte

  /**
   * Uppercase digits indexed by nibble value, 0 to 15.
   */
  private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
  private static final String CHARSET_UTF8 = "UTF-8";

  /**
   * Returns a string representation of the passed in byte array. Each byte
   * value is represented as two characters with the high order bits first.
   * 
   * @param byte_array The byte array to convert
   *
   * @return A String with each byte represented by 2 high order hex digits
   * 
   * @see #hexStringToByte
   */
  static public String toUpperHexString(byte[] byte_array)
  {
    StringBuilder buf = new StringBuilder(2 * byte_array.length);
    
    for (int i = 0; i < byte_array.length; i++)
    {
      byte bite = byte_array[i];

      // The mask comes before the shift because a negative byte sign-extends when promoted to int:
      // for (byte)0xBC, the index becomes 0xB and then 0xC, appending "BC", and {0x0A,(byte)0xBC}
      // gives "0ABC".
      buf.append(HEX_CHARS[(bite & 0xF0) >>> 4]);
      buf.append(HEX_CHARS[bite & 0xF]);
    } // for
    
    return buf.toString();
  } // toUpperHexString

  /**
   * Returns a hex representation of the passed in string using UTF8 charset.
   * 
   * @param string_value The string to return in hexadecimal form.
   *
   * @return a hexadecimal representation of the passed in string.
   *
   * @throws UnsupportedEncodingException when the UTF8 charset is not
   * supported.
   */
  static public String toUTF8Hex(String string_value)
    throws UnsupportedEncodingException
  {
    // Null gives null; every Java platform must support UTF-8, so for example "é" encodes to the
    // bytes C3 A9 and is returned as "C3A9".
    if (string_value == null)
      return null;

    // Conversion of the string to UTF8 bytes.
    byte[] bytes = string_value.getBytes(CHARSET_UTF8);

    // hexadecimal representation of bytes.
    return toUpperHexString(bytes);
  } // toUTF8Hex

  /**
   * Returns the formatted milliseconds 
   * 
   * @param milliseconds the milliseconds to be formatted
   * @return the formatted milliseconds 
   */
  public static String formatMilliseconds(long milliseconds)
  {
    int day = 0;
    int hour = 0;
    int min = 0;
    int sec = 0;

    // Negative durations are shown as zero
    if (milliseconds < 0)
    {
      milliseconds = 0;
    }

    // Each larger unit is split only once the smaller one overflows. For 90061001 ms: millis is 1
    // and sec is 90061, giving min 1501 and sec 1, then hour 25 and min 1, then day 1 and hour 1.
    int millis = (int) (milliseconds % 1000);
    if (milliseconds >= 1000)
    {
      sec = (int) (milliseconds / 1000);
      if (sec >= 60)
      {
        min = sec / 60;
        sec = sec % 60;

        if (min >= 60)
        {
          hour = min / 60;
          min = min % 60;
          if (hour >= 24)
          {
            day = hour / 24;
            hour = hour % 24;
          }
        }
      }
    }
    StringBuffer ret = new StringBuffer();
    Formatter format = new Formatter(ret);
    // Fields are not zero-padded and days are unbounded, so the example above prints
    // "1D:1h:1m:1s:1ms".
    format.format("%dD:%dh:%dm:%ds:%dms", day, hour, min, sec, millis);
    return ret.toString();
  }


  /**
   * left padding of string, no padding if string length larger than or
   * equal to length.
   */
  public static String lpad(String s, int len, char prefix)
  {
    if (s == null)
      return s;

    // For example, lpad("7", 3, '0') gives count 2 and returns "007"; a string already as long as
    // len or longer is returned unchanged, never truncated.
    int count = len - s.length();
    if (count <= 0)
      return s;

    StringBuffer ret = new StringBuffer(len);
    for (int i = 0; i < count; i++)
    {
      ret.append(prefix);
    }
    ret.append(s);
    return ret.toString();
  }
  
  
  public static final String VALUE_NOT_FOUND = ": not available";
  public static final String BUILD_INFO_PROPERTY = "Built-Against";
  public static final String BUILD_INFO_NOT_FOUND =
    BUILD_INFO_PROPERTY + VALUE_NOT_FOUND;
  public static final String REPOSITORY_ID_PROPERTY = "Repository-Id";  

  
  /**
   * Returns "Built-Against: <value>" from the main manifest attributes, or "Built-Against: not
   * available" when there is no manifest or no such attribute.
   */
  public static final String getBuildInfo(Class<?> theClass)
  {
    String buildInfo = null;
    
    Attributes buildInfoAttrs = getJarManifestAttributes(theClass, null);
    if (null != buildInfoAttrs)
    {
      // Retrieve the jar manifest entry from mainAttributes
      buildInfo = buildInfoAttrs.getValue(BUILD_INFO_PROPERTY);         
    }

    return (null == buildInfo) ?
      BUILD_INFO_NOT_FOUND
    :
      BUILD_INFO_PROPERTY + ": " + buildInfo;
  } // getBuildInfo

  public static final String[] getInfoFromJar(Class<?> theClass,
                                              String entryName,
                                              String[] propertyNames)
  {
    // Values are read from the manifest's entryName section, or its main attributes when null
    Attributes attrs = getJarManifestAttributes(theClass, entryName);
    if (null == attrs)
    {
      return null;
    }

    // The result has the same length and order as propertyNames, with null for each attribute the
    // manifest lacks; the whole result is null only when no manifest or section is found.
    String[] values = new String[propertyNames.length];
    for (int i = 0; i < propertyNames.length; i++)
    {
      values[i] = attrs.getValue(propertyNames[i]);
    }

    return values;
  }

  /**
   * Return a Manifest Attributes object for passed in class.
   */
  public static final Attributes getJarManifestAttributes(Class<?> theClass,
                                                          String sectionName)
  {
    Manifest mf = getManifest(theClass);
    if (null == mf)
    {
      return null;
    }

    // A null sectionName selects the main attributes; otherwise Manifest.getAttributes returns
    // null when the named section is absent.
    return (null == sectionName) ?
            mf.getMainAttributes()
            :
            mf.getAttributes(sectionName);
  }

  /**
   * Returns the Manifest associated with the jar given
   * class was loaded from.
   * 
   * @return Manifest or null if none found
   */
  public static final Manifest getManifest(Class<?> theClass)
  {
    // The class is looked up by its own .class resource. Classes loaded from a jar give a "jar:"
    // URL, while ones from a directory give a "file:" URL, which leads to null below.
    String resourceLoc = theClass.getResource(
      theClass.getName().substring(theClass.getName().lastIndexOf('.') + 1)+".class").toString();
    if(resourceLoc.startsWith("jar"))
    {
      try
      {
        // Everything up to and including "!" identifies the jar. For example,
        // "jar:file:/lib/x.jar!/a/C.class" becomes "jar:file:/lib/x.jar!", and then
        // "jar:file:/lib/x.jar!/META-INF/MANIFEST.MF".
        String jarFullPath = resourceLoc.substring(0,
          resourceLoc.lastIndexOf("!") + 1);
        try (InputStream in = new URL (jarFullPath+
          "/META-INF/MANIFEST.MF").openStream())
        {
          return new Manifest(in);
        }
      }
      catch(IOException ioE)
      {
        // A jar without a readable manifest is reported as null, just like a class that was not
        // loaded from a jar.
        return null;
      }
    }
    return null;
  }
} // MiscUtils
