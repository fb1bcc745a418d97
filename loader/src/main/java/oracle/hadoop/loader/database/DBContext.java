/*
 * Turns a flat Properties object into the database settings that conversions need: character set
 * IDs and their width metadata, pad bytes, and database and session calendars. newContext keeps
 * only keys that name a DB_PROPERTY constant. The private constructor then checks the required
 * entries and works out every derived value once, so the getters do no parsing. The calendar
 * templates, and the static UTC and default calendars, are shared, and each getter returns a
 * clone, so callers can change fields without affecting each other. getTimeZone is where zone
 * strings are interpreted, both for the database and session zones and for outside callers.
 */
package oracle.hadoop.loader.database;

import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.CharacterSet;
import oracle.sql.converter.CharacterSetMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Database context for accessing databases properties.
 * <p>
 * This class is create from a database-centric Properties
 * object, i.e. the properties enumerated by DB_PROPERTY enum,
 * for performing conversions from external data to a specific
 * type of database column.
 * <p>
 * The database-centric Properties enumerated by DB_PROPERTY
 * include some items that are not needed during Java-based
 * conversions, such as database version and NLS date and timestamp
 * formats.  In most cases the Properties object can be built
 * by copying an existing Properties (i.e. any Properties having
 * keys that are a subset of DB_PROPERTY).
 */
public class DBContext
{

  private static final Log LOG =
    LogFactory.getLog(DBContext.class);

  /**
   * The database character set form of use (CHAR columns).
   */
  public final static int CHAR_FORM_OF_USE = 1;

  /**
   * The database NCHAR character set form of use (NCHAR columns).
   */
  public final static int NCHAR_FORM_OF_USE = 2;

  /**
   * The local timezone name for this process.
   */
  public final static String LOCAL_TIMEZONE = "LOCAL";

  /**
   * Default NLS date format used for conversions.
   */
  public final static String DEFAULT_NLS_DATE_FORMAT = "SYYYY-MM-DD";

  /**
   * Extends DEFAULT_NLS_DATE_FORMAT with hours, minutes, seconds and fractional seconds.
   */
  public final static String DEFAULT_NLS_TIMESTAMP_FORMAT =
      "SYYYY-MM-DD HH24:MI:SS.FF";


  /**
   * Constant names must match Properties keys exactly, because newContext uses the case-sensitive
   * valueOf. The required flag marks DBTimezone, CharSetID and NCharSetID, which the constructor
   * checks for by name and rejects when absent.
   */
  public enum DB_PROPERTY
  {
    DBVersion(false),
    /**
     * ISO timezone offset, standard time, e.g. "-08:00".
     * <p> This is required.
     */
    DBTimezone(true),
    NLSCalendar(false),
    /**
     * When absent, the constructor uses LOCAL, meaning the JVM default time zone.
     */
    SessionTimezone(false),
    /**
     * NLS_CHARACTERSET value as a character set identifier.
     * <p> This is required.
     */
    CharSetID(true),
    /**
     * NLS_NCHAR_CHARACTERSET value as a character set identifier.
     * <p> This is required.
     */
    NCharSetID(true),
    /**
     * Default CHAR pad bytes as hex string value.
     */
    CharPad(false),
    /**
     * Default NCHAR pad bytes as hex string value.
     */
    NCharPad(false),
    /**
     * The format entries are stored and can be read through getDatabaseProperty; the constructor
     * does not interpret them.
     */
    DateFormat(false),
    TimestampFormat(false),
    TimestampTZFormat(false);

    private final boolean required;

    DB_PROPERTY(boolean required)
    {
      this.required = required;
    }

    public boolean isRequired()
    {
      return required;
    }
  }


  /**
   * Calendar using UTC (GMT) time.
   */
  final private static GregorianCalendar utcCalendar =
    new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
  /**
   * Non-lenient, so setting an out-of-range field fails instead of rolling over; the clones handed
   * out inherit this.
   */
  static
  {
    utcCalendar.setLenient(false);
  }

  /**
   * Calendar for the database time zone.
   */
  final private GregorianCalendar dbCalendar;

  /**
   * Session calendar.
   */
  final private GregorianCalendar sessCalendar;

  /**
   * Default calendar using the default time zone.
   */
  final private static GregorianCalendar defaultCalendar =
    new GregorianCalendar(TimeZone.getDefault(), Locale.US);
  static
  {
    defaultCalendar.setLenient(false);
  }

  /**
   * Default time zone.
   */
  final private static TimeZone defaultTimeZone =
    defaultCalendar.getTimeZone();

  /**
   * The ID fields, width flags, byte ratios and names are all worked out once in the constructor
   * from the CharSetID and NCharSetID entries.
   */
  final private int csID;
  final private int ncsID;
  /**
   * The fixed-width flags decide whether getCharsetID keeps the database ID or substitutes 2000
   * when a Unicode ID is requested.
   */
  final private boolean csID_isFixedWidth;
  final private boolean ncsID_isFixedWidth;
  /**
   * Taken from CharacterSetMetaData.getRatio with 1 as the second argument, and returned unchanged
   * by getCharMaxSize and getNCharMaxSize.
   */
  final private int csID_maxBytesPerChar;
  final private int ncsID_maxBytesPerChar;
  final private String charsetName;
  final private String ncharsetName;

  /**
   * CHAR pad bytes
   */
  final private byte[] padBytes;

  /**
   * NCHAR pad bytes
   */
  final private byte[] npadBytes;

  /**
   * Database-centric properties.  Items keyed by DB_PROPERTY enum.
   */
  private Map<DB_PROPERTY,String> dbProperties;


  /**
   * Create a database context object using the given properties object.
   *
   * @param props Properties for extracting database-centric properties
   * @throws IllegalArgumentException
   * @throws SQLException
   */
  public static DBContext newContext(Properties props)
  throws IllegalArgumentException,
         SQLException
  {
    Map<DB_PROPERTY,String> propMap = new HashMap<DB_PROPERTY,String>();

    for (Map.Entry<Object,Object> entry : props.entrySet())
    {
      try {
        // valueOf throws for any key that is not a DB_PROPERTY name; the catch logs it at info
        // level and moves on, so unknown keys never stop construction. Values are stored as their
        // toString.
        propMap.put(DB_PROPERTY.valueOf(entry.getKey().toString()),
                    entry.getValue().toString());
      }
      catch (Exception e)
      {
        LOG.info("Skipping unknown property: " + entry.getKey());
      }
    }

    return new DBContext(propMap);
  }


  /**
   * Create a database context object using the given database-centric
   * properties in a map keyed by DB_PROPERTY enum item.
   *
   * @param props properties map for database-centric items
   * @throws IllegalArgumentException
   * @throws SQLException
   */
  private DBContext(Map<DB_PROPERTY,String> props)
  throws SQLException
  {
    // The map is kept as given; newContext builds a fresh one for each context.
    dbProperties = props;

    // Character set IDs
    DB_PROPERTY key = DB_PROPERTY.CharSetID;
    if (!dbProperties.containsKey(key))
      throw new IllegalArgumentException("Required property "+key+" is missing");

    // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is an
    // IllegalArgumentException.
    this.csID = Integer.parseInt(dbProperties.get(key));
    CharacterSet csSet = CharacterSet.make(this.csID);
    // If the CharacterSet that make returns reports a different Oracle ID than the one asked for,
    // the ID is treated as unsupported and rejected.
    if (csSet.getOracleId() != this.csID)
      throw new IllegalArgumentException(
        "Unsupported character set id: " + this.csID);

    key = DB_PROPERTY.NCharSetID;
    if (!dbProperties.containsKey(key))
      throw new IllegalArgumentException("Required property "+key+" is missing");

    this.ncsID = Integer.parseInt(dbProperties.get(key));
    CharacterSet ncsSet = CharacterSet.make(this.ncsID);
    if (ncsSet.getOracleId() != this.ncsID)
      throw new IllegalArgumentException(
        "Unsupported character set id: " + this.ncsID);

    this.charsetName = csSet.toString();
    this.ncharsetName = ncsSet.toString();

    // Check fixed-width conversion metadata
    this.csID_isFixedWidth = CharacterSetMetaData.isFixedWidth(this.csID);
    this.ncsID_isFixedWidth = CharacterSetMetaData.isFixedWidth(this.ncsID);
    this.csID_maxBytesPerChar = CharacterSetMetaData.getRatio(this.csID, 1);
    this.ncsID_maxBytesPerChar = CharacterSetMetaData.getRatio(this.ncsID, 1);

    // Database time zone for TIMESTAMP columns
    key = DB_PROPERTY.DBTimezone;
    if (!dbProperties.containsKey(key))
      throw new IllegalArgumentException("Required property "+key+" is missing");

    // props is the same map as dbProperties, so this reads the entry whose presence was just
    // checked.
    String dbTimezone = props.get(key);

    // getTimeZone throws IllegalArgumentException for an unrecognized zone; for example "-08:00"
    // becomes "GMT-08:00".
    this.dbCalendar = new GregorianCalendar(getTimeZone(dbTimezone), Locale.US);
    this.dbCalendar.setLenient(false);
    if (LOG.isDebugEnabled())
      LOG.debug("Created DB calendar with DB timezone " +
                this.dbCalendar.getTimeZone().getDisplayName());

    // Session time zone, LOCAL when not given
    DB_PROPERTY sessionTZ = DB_PROPERTY.SessionTimezone;
    String sessionTimezone = LOCAL_TIMEZONE;
    if (dbProperties.containsKey(sessionTZ))
      sessionTimezone = getDatabaseProperty(sessionTZ);

    this.sessCalendar =
        new GregorianCalendar(getTimeZone(sessionTimezone), Locale.US);
    this.sessCalendar.setLenient(false);

    // CHAR pad bytes

    String s = props.get(DB_PROPERTY.CharPad);
    // With no CharPad entry, or an empty one, the pad is a single space encoded in the database
    // character set; otherwise the hex string is decoded by MiscUtils.hexStringToByte.
    if (s == null || s.isEmpty())
      padBytes = csSet.convert(" ");
    else
      padBytes = MiscUtils.hexStringToByte(s);

    // NCHAR pad bytes

    s = props.get(DB_PROPERTY.NCharPad);
    // Same rule as for CHAR, using the national character set and the NCharPad entry.
    if (s == null || s.isEmpty())
      npadBytes = ncsSet.convert(" ");
    else
      npadBytes = MiscUtils.hexStringToByte(s);
  }


  /**
   * Get database-centric property for the given key.
   *
   * @param key Selects a specific database-centric property
   * @return property value or null if key not found
   * @see DB_PROPERTY
   */
  public String getDatabaseProperty(DB_PROPERTY key)
  {
    return dbProperties.get(key);
  }


  /**
   * Get character set identifier.
   *
   * @param form one of CHAR_FORM_OF_USE or NCHAR_FORM_OF_USE
   * @return identifier
   */
  public int getCharsetID(int form)
  {
    // Always returns the database's own ID for the form, never the Unicode substitute.
    return getCharsetID(form, false);
  }

  /**
   * Get character set identifier.
   *
   * @param form one of CHAR_FORM_OF_USE or NCHAR_FORM_OF_USE
   * @param isUnicode when true return a unicode charset identifier
   * @return identifier
   */
  public int getCharsetID(int form, boolean isUnicode)
  {
    // An unknown form returns 0. For example, with a variable-width CHAR set and isUnicode true
    // the result is 2000; with a fixed-width set it is csID unchanged.
    int id = 0;

    switch (form)
    {
      case CHAR_FORM_OF_USE:
        if (isUnicode)
          id = (csID_isFixedWidth) ? csID : 2000;   // AL16UTF16
        else
          id = csID;
        break;

      case NCHAR_FORM_OF_USE:
        if (isUnicode)
          id = (ncsID_isFixedWidth) ? ncsID : 2000; // AL16UTF16
        else
          id = ncsID;
        break;
    }

    return id;
  }

  /**
   * Get character set name.
   *
   * @return the name
   */
  public String getCharsetName()
  {
    return charsetName;
  }

  /**
   * Get national character set name.
   *
   * @return the name
   */
  public String getNCharsetName()
  {
    return ncharsetName;
  }

  /**
   * Get maximum storage size for a database CHAR character.
   * @return number of bytes required
   */
  public int getCharMaxSize()
  {
    return csID_maxBytesPerChar;
  }

  /**
   * Get maximum storage size for a database NCHAR character.
   * @return number of bytes required
   */
  public int getNCharMaxSize()
  {
    return ncsID_maxBytesPerChar;
  }

  /**
   * Get database's standard time timezone name.
   *
   * @return database timezone
   */
  public String getDBTimezone()
  {
    // Returns the raw property string, not the normalized ID that getTimeZone produced for the
    // calendar.
    return getDatabaseProperty(DB_PROPERTY.DBTimezone);
  }

  /**
   * Get the database's timezone calendar object based on a standard
   * time timezone.
   *
   * @return calendar using the DB_PROPERTY value of DBTimezone
   */
  public GregorianCalendar getDBCalendar()
  {
    // Cloned because GregorianCalendar is mutable, so a caller's changes cannot leak into this
    // context or other callers.
    return (GregorianCalendar)dbCalendar.clone();
  }

  /**
   * Get the session's timezone calendar object based on a standard
   * time timezone.
   *
   * @return calendar using the DB_PROPERTY value of SessionTimezone
   */
  public GregorianCalendar getSessionCalendar()
  {
    return (GregorianCalendar)sessCalendar.clone();
  }


  /**
   * Get the timezone calendar object for UTC (i.e. GMT).
   *
   * @return UTC calendar
   */
  public static GregorianCalendar getUTCCalendar()
  {
    // The static UTC calendar is shared by all contexts, so only clones may leave the class.
    return (GregorianCalendar)utcCalendar.clone();
  }


  /**
   * Get the default timezone calendar object.
   *
   * @return calendar with default timezone
   */
  public static GregorianCalendar getDefaultCalendar()
  {
    return (GregorianCalendar)defaultCalendar.clone();
  }


  /**
   * Get the default timezone.
   * <p>
   * Called to avoid repetitive creation of this object.
   *
   * @return timezone
   */
  public static TimeZone getDefaultTimeZone()
  {
    // Returns the same instance each call, captured when the class loaded. A later change to the
    // JVM default is not reflected here, though getTimeZone("LOCAL") reads the default anew.
    return defaultTimeZone;
  }

  /**
   * Get pad bytes for a CHAR or NCHAR instance.
   *
   * @param formOfUse indicator for CHAR or NCHAR form (i.e. const)
   * @return pad bytes (a copy)
   */
  public byte[] getPadBytes(int formOfUse)
  {
    // Any form other than the two constants throws IllegalArgumentException; the result is a fresh
    // copy, so callers may overwrite it.
    byte[] fill = null;
    byte[] src;

    if (formOfUse == CHAR_FORM_OF_USE)
      src = padBytes;
    else if (formOfUse == NCHAR_FORM_OF_USE)
      src = npadBytes;
    else
      throw new IllegalArgumentException(
        "formOfUse must be "+CHAR_FORM_OF_USE+" or "+NCHAR_FORM_OF_USE);

    fill = new byte[src.length];

    System.arraycopy(src, 0, fill, 0, src.length);

    return fill;
  }


  /**
   * Return TimeZone from String representation of its ID.
   * <p>
   * This method differs from the TimeZone.getTimezone() method
   * by returning the default time zone for "LOCAL" and by
   * rejecting any ID that TimeZone does not recognize.
   * <p>
   * Also this method converts an hour-minute offset with a leading
   * "+" or "-" to the corresponding "GMT" name, and "00:00" or "0:00"
   * to "GMT+00:00".
   *
   * @see TimeZone#getTimeZone(String)
   *
   * @param timezone timezone ID, LOCAL or hour-minute offset
   * @return a timezone describing the given name or hour-minute offset
   * @throws IllegalArgumentException
   */
  public static TimeZone getTimeZone(String timezone)
  throws IllegalArgumentException
  {
    // Null becomes an empty string, and surrounding blanks are removed before any comparison;
    // LOCAL matches in any case.
    if (null == timezone)
      timezone = "";
    else
      timezone = timezone.trim();

    // Check for LOCAL timezone
    if (timezone.equalsIgnoreCase(LOCAL_TIMEZONE))
      return TimeZone.getDefault();

    // Compute canonical name to pass to TimeZone
    String name = "";

    // An empty string keeps the empty name, which the ID check below then rejects.
    if (timezone.length() > 0)
    {
      char c = timezone.charAt(0);

      // Convert signed hour-minute offsets to a "GMT" ID
      if (c == '+' || c == '-')
        name = "GMT" + timezone;
      // Convert standard time ISO offset to "GMT"
      // Note this time is not modified for daylight savings.
      else if ("00:00".compareTo(timezone) == 0 ||
               "0:00".compareTo(timezone) == 0)
        name = "GMT+00:00";
      else
        name = timezone;
    }

    // TimeZone.getTimeZone returns GMT for an ID it does not recognize instead of failing, so
    // comparing the returned ID with the requested name is what detects bad input. Any name that
    // TimeZone reports under a different ID is rejected too.
    TimeZone tz = TimeZone.getTimeZone(name);
    if (0 != tz.getID().compareTo(name))
    {
      throw new IllegalArgumentException(
        OraLoaderMessage.getString(OraLoaderMessage.MSG.GENERIC_ERROR_INVALID_ARG,
                                   "timezone"));
    }

    return tz;
  }

}
