/*
 * Stand-in for the database vendor's JDBC class of the same name: width facts of the character
 * sets that the CharacterSet stand-in supports (an unknown ID counts as US7ASCII, as there).
 */
package oracle.sql.converter;

public class CharacterSetMetaData
{
  /**
   * Largest number of bytes one character takes; AL16UTF16 counts a UTF-16 code unit as one
   * character, as the database does.
   */
  private static int maxBytesPerChar(int id)
  {
    switch (id)
    {
      case 873:  return 4;   // AL32UTF8
      case 2000: return 2;   // AL16UTF16
      default:   return 1;   // US7ASCII, WE8ISO8859P1
    }
  }

  /**
   * True for the single-byte sets and for AL16UTF16.
   */
  public static boolean isFixedWidth(int id)
  {
    return id != 873;
  }

  /**
   * Bytes in set id per byte of a character in set otherId, rounded up; with otherId 1
   * (US7ASCII) this is the largest number of bytes a character of set id takes.
   */
  public static int getRatio(int id, int otherId)
  {
    int other = maxBytesPerChar(otherId);
    return (maxBytesPerChar(id) + other - 1) / other;
  }
}
