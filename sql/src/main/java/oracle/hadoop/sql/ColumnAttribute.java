/*
 * Per-column settings read from three access parameters: com.oracle.bigdata.colmap maps a column
 * to the source field it is read from, com.oracle.bigdata.overflow says what to do with a value
 * too long for its column, and com.oracle.bigdata.erroropt what to do with a value that cannot be
 * converted. Each value is one entry or a list of entries in a JSON-like syntax:
 *
 *   entry  := '{' string ':' string (',' string ':' string)* '}'
 *   value  := entry | '[' entry (',' entry)* ']'
 *   string := '"' characters '"'    (a backslash takes the next character literally)
 *
 * with white space allowed between the tokens. The names in an entry are "col" (the column),
 * "field" (colmap only), "action" (overflow: truncate or error; erroropt: setnull, replace or
 * reject) and "value" (erroropt with replace only: the replacement). An overflow or erroropt entry
 * without "col" sets the action of every column that has no entry of its own; without one, the
 * defaults are error and reject. Column names are matched exactly. A lookup that finds a column's
 * own entry counts as a hit, so callers can find entries that name no column.
 */
package oracle.hadoop.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.hadoop.sql.JXADException.CODE;
import oracle.hadoop.sql.messages.HSqlMessage.MSG;
import oracle.hadoop.sql.xadxml.XadUtils;

/**
 * A map from column to attribute with a table-wide default, parsed from one access parameter.
 * @param <K> column name type
 * @param <V> attribute type
 */
public abstract class ColumnAttribute<K,V>
{
  /** Name of the access parameter the attributes were parsed from */
  public final String accessParameter;

  private final Map<K,V> columnValues = new HashMap<K,V>();
  /** Distinct keys found since the last clearHits */
  private final Set<K> hitKeys = new HashSet<K>();
  /** Returned for a column without an entry of its own */
  private V defaultValue;
  /** Set once an entry without a column has replaced the built-in default */
  private boolean defaultGiven = false;

  protected ColumnAttribute(String accessParameter, V defaultValue)
  {
    this.accessParameter = accessParameter;
    this.defaultValue = defaultValue;
  }

  /**
   * Returns the column's own attribute, counting a hit, or else the default.
   */
  protected V get(K column)
  {
    V value = columnValues.get(column);
    if (null == value) {
      return defaultValue;
    }
    hitKeys.add(column);
    return value;
  }

  /** @return the number of columns with an entry of their own */
  public int getKeyCount()
  {
    return columnValues.size();
  }

  /** @return the number of those columns looked up since the last clearHits */
  public int getHits()
  {
    return hitKeys.size();
  }

  public void clearHits()
  {
    hitKeys.clear();
  }

  public void addAllKeysToSet(Set<K> set)
  {
    set.addAll(columnValues.keySet());
  }

  /**
   * Adds one parsed entry; a null column sets the default.
   * @param text the access parameter value, for messages
   */
  void put(String text, K column, V value) throws JXADException
  {
    if (null == column) {
      if (defaultGiven) {
        throw new JXADException(CODE.XADDOC, MSG.XADDOC_ACCESS_PARAMETER_PARSE_2,
                                text, accessParameter);
      }
      defaultGiven = true;
      defaultValue = value;
    } else if (null != columnValues.put(column, value)) {
      throw new JXADException(CODE.XADDOC, MSG.XADDOC_ACCESS_PARAMETER_PARSE_3, text);
    }
  }

  /**
   * com.oracle.bigdata.colmap: the field each column is read from.
   */
  public static class ColumnMap extends ColumnAttribute<String,String>
  {
    ColumnMap()
    {
      super(XadUtils.COLMAP_ACCESS_PARAM, null);
    }

    /** @return the mapped field, or the column name itself when it is not mapped */
    public String getField(String column)
    {
      String field = get(column);
      return (null == field) ? column : field;
    }
  }

  /**
   * com.oracle.bigdata.overflow: what to do with a value too long for its column.
   */
  public static class OverflowOption extends ColumnAttribute<String,OverflowOption.OverflowAction>
  {
    public enum OverflowAction { truncate, error }

    OverflowOption()
    {
      super(XadUtils.OVERFLOW_ACCESS_PARAM, OverflowAction.error);
    }

    public OverflowAction getAction(String column)
    {
      return get(column);
    }
  }

  /**
   * com.oracle.bigdata.erroropt: what to do with a value that cannot be converted.
   */
  public static class ErrorOption extends ColumnAttribute<String,ErrorOptionPair>
  {
    public enum ErrorAction { setnull, replace, reject }

    ErrorOption()
    {
      super(XadUtils.ERROROPT_ACCESS_PARAM, new ErrorOptionPair(ErrorAction.reject, null));
    }

    public ErrorOptionPair getAction(String column)
    {
      return get(column);
    }
  }

  /**
   * An error action with its replacement value, which only replace has.
   */
  public static class ErrorOptionPair
  {
    private final ErrorOption.ErrorAction action;
    private final String replace;

    ErrorOptionPair(ErrorOption.ErrorAction action, String replace)
    {
      this.action = action;
      this.replace = replace;
    }

    public ErrorOption.ErrorAction getAction()
    {
      return action;
    }

    public String getReplace()
    {
      return replace;
    }
  }

  public static ColumnMap newColumnMap(Properties params) throws JXADException
  {
    ColumnMap map = new ColumnMap();
    String text = params.getProperty(map.accessParameter);
    if (null != text) {
      for (Map<String,String> entry : new Parser(text).parse()) {
        checkNames(text, entry, "col", "field");
        map.put(text, required(text, entry, "col"), required(text, entry, "field"));
      }
    }
    return map;
  }

  public static OverflowOption newOverflowOption(Properties params) throws JXADException
  {
    OverflowOption option = new OverflowOption();
    String text = params.getProperty(option.accessParameter);
    if (null != text) {
      for (Map<String,String> entry : new Parser(text).parse()) {
        checkNames(text, entry, "col", "action");
        option.put(text, entry.get("col"),
                   action(text, entry, OverflowOption.OverflowAction.class));
      }
    }
    return option;
  }

  public static ErrorOption newErrorOption(Properties params) throws JXADException
  {
    ErrorOption option = new ErrorOption();
    String text = params.getProperty(option.accessParameter);
    if (null != text) {
      for (Map<String,String> entry : new Parser(text).parse()) {
        checkNames(text, entry, "col", "action", "value");
        ErrorOption.ErrorAction action = action(text, entry, ErrorOption.ErrorAction.class);
        String replace = null;
        if (ErrorOption.ErrorAction.replace == action) {
          replace = required(text, entry, "value");
        } else if (entry.containsKey("value")) {
          throw new JXADException(CODE.XADDOC, MSG.XADDOC_ACCESS_PARAMETER_PARSE_1, text,
                                  "\"value\" is only allowed with action \"replace\"");
        }
        option.put(text, entry.get("col"), new ErrorOptionPair(action, replace));
      }
    }
    return option;
  }

  private static void checkNames(String text, Map<String,String> entry, String... names)
      throws JXADException
  {
    Set<String> unknown = new HashSet<String>(entry.keySet());
    for (String name : names) {
      unknown.remove(name);
    }
    if (!unknown.isEmpty()) {
      throw new JXADException(CODE.XADDOC, MSG.XADDOC_ACCESS_PARAMETER_PARSE_1, text,
                              "unknown name \"" + unknown.iterator().next() + "\"");
    }
  }

  private static String required(String text, Map<String,String> entry, String name)
      throws JXADException
  {
    String value = entry.get(name);
    if (null == value) {
      throw new JXADException(CODE.XADDOC, MSG.XADDOC_ACCESS_PARAMETER_PARSE_1, text,
                              "missing \"" + name + "\"");
    }
    return value;
  }

  /** @return the constant of the given type that the entry's "action" names */
  private static <E extends Enum<E>> E action(String text, Map<String,String> entry,
                                              Class<E> type) throws JXADException
  {
    String action = required(text, entry, "action");
    try {
      return Enum.valueOf(type, action);
    } catch (IllegalArgumentException iae) {
      throw new JXADException(CODE.XADDOC, MSG.XADDOC_ACCESS_PARAMETER_PARSE_1, text,
                              "invalid \"action\" value \"" + action + "\"");
    }
  }

  /**
   * Reads the entries of one access parameter value. Locations in messages count characters
   * from 1.
   */
  private static final class Parser
  {
    private final String text;
    private int pos = 0;

    Parser(String text)
    {
      this.text = text;
    }

    List<Map<String,String>> parse() throws JXADException
    {
      List<Map<String,String>> entries = new ArrayList<Map<String,String>>();
      skipSpace();
      if (pos < text.length() && '[' == text.charAt(pos)) {
        pos++;
        do {
          entries.add(parseEntry());
        } while (nextOrClose(']'));
      } else {
        entries.add(parseEntry());
      }
      skipSpace();
      if (pos < text.length()) {
        throw new JXADException(CODE.XADDOC, MSG.XADDOC_ACCESS_PARAMETER_PARSE_4,
                                text, pos + 1);
      }
      return entries;
    }

    private Map<String,String> parseEntry() throws JXADException
    {
      expect('{');
      Map<String,String> entry = new HashMap<String,String>();
      do {
        String name = parseString();
        expect(':');
        String value = parseString();
        if (null != entry.put(name, value)) {
          throw new JXADException(CODE.XADDOC, MSG.XADDOC_ACCESS_PARAMETER_PARSE_1, text,
                                  "\"" + name + "\" is given twice in one entry");
        }
      } while (nextOrClose('}'));
      return entry;
    }

    /** @return true after a ',', false after the closing character */
    private boolean nextOrClose(char close) throws JXADException
    {
      skipSpace();
      if (pos < text.length() && ',' == text.charAt(pos)) {
        pos++;
        return true;
      }
      expect(close);
      return false;
    }

    private String parseString() throws JXADException
    {
      expect('"');
      StringBuilder sb = new StringBuilder();
      while (pos < text.length()) {
        char c = text.charAt(pos++);
        if ('"' == c) {
          return sb.toString();
        }
        if ('\\' == c && pos < text.length()) {
          c = text.charAt(pos++);
        }
        sb.append(c);
      }
      throw new JXADException(CODE.XADDOC, MSG.XADDOC_ACCESS_PARAMETER_PARSE,
                              text, "\"", pos + 1);
    }

    private void expect(char c) throws JXADException
    {
      skipSpace();
      if (pos >= text.length() || c != text.charAt(pos)) {
        throw new JXADException(CODE.XADDOC, MSG.XADDOC_ACCESS_PARAMETER_PARSE,
                                text, String.valueOf(c), pos + 1);
      }
      pos++;
    }

    private void skipSpace()
    {
      while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
        pos++;
      }
    }
  }
}
