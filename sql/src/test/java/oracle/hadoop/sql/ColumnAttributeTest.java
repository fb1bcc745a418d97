/*
 * The colmap, overflow and erroropt access parameters give each column its field
 * and its overflow and error actions, and each kind of parse error is reported with its message.
 */
package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import oracle.hadoop.sql.ColumnAttribute.ColumnMap;
import oracle.hadoop.sql.ColumnAttribute.ErrorOption;
import oracle.hadoop.sql.ColumnAttribute.ErrorOptionPair;
import oracle.hadoop.sql.ColumnAttribute.OverflowOption.OverflowAction;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.xadxml.XadUtils;

import org.junit.Test;

public class ColumnAttributeTest {

  /**
   * The base is built from an xaddoc with three access parameters: C1 mapped to field f_one, an
   * overflow entry with no "col" so it covers every column, and an erroropt list with a C2 entry
   * plus a column-less entry that covers the other columns.
   */
  @Test
  public void columnsGetTheirFieldsAndActions() throws Exception {
    JXADBase base = XaddocTest.open(new Properties(), XaddocTest.parse(XaddocTest.xaddoc("HDFS", "1",
        "com.oracle.bigdata.colmap", "[{\"col\":\"C1\", \"field\":\"f_one\"}]",
        "com.oracle.bigdata.overflow", "{\"action\":\"truncate\"}",
        "com.oracle.bigdata.erroropt",
        "[ {\"col\":\"C2\",\"action\":\"replace\",\"value\":\"-1\"}, {\"action\":\"setnull\"} ]"),
        true));

    ColumnMap colmap = base.getColumnMap();
    assertEquals("f_one", colmap.getField("C1"));
    // C2 has no colmap entry, so getField falls back to the column's own name.
    assertEquals("C2", colmap.getField("C2"));
    // The overflow entry names no column, so its truncate action still applies to C1.
    assertEquals(OverflowAction.truncate, base.getOverflowOpt().getAction("C1"));
    ErrorOptionPair c2 = base.getErrorOpt().getAction("C2");
    assertEquals(ErrorOption.ErrorAction.replace, c2.getAction());
    assertEquals("-1", c2.getReplace());
    // C1 has no erroropt entry of its own, so the column-less setnull entry is used.
    assertEquals(ErrorOption.ErrorAction.setnull, base.getErrorOpt().getAction("C1").getAction());
  }

  /**
   * With no access parameters at all, overflow falls back to error and the error option falls back
   * to reject, with no replacement value.
   */
  @Test
  public void defaultsAreErrorAndReject() throws Exception {
    Properties none = new Properties();
    assertEquals(OverflowAction.error, ColumnAttribute.newOverflowOption(none).getAction("C"));
    ErrorOptionPair pair = ColumnAttribute.newErrorOption(none).getAction("C");
    assertEquals(ErrorOption.ErrorAction.reject, pair.getAction());
    assertNull(pair.getReplace());
  }

  @Test
  public void onlyLookupsOfAColumnsOwnEntryCountAsHits() throws Exception {
    ColumnAttribute.OverflowOption opt = ColumnAttribute.newOverflowOption(props(
        XadUtils.OVERFLOW_ACCESS_PARAM,
        "[{\"col\":\"A\",\"action\":\"error\"},{\"col\":\"B\",\"action\":\"truncate\"},"
        + "{\"action\":\"truncate\"}]"));
    // Only the two entries that name a column count as keys; the column-less entry is not one.
    assertEquals(2, opt.getKeyCount());
    opt.getAction("A");
    opt.getAction("A");
    opt.getAction("a");    // names match exactly
    opt.getAction("OTHER");
    // A is looked up twice but yields one hit, while "a" and "OTHER" fall through to the
    // column-less entry and add none.
    assertEquals(1, opt.getHits());
    Set<String> keys = new HashSet<String>();
    // Only the two named keys, A and B, are added to the set.
    opt.addAllKeysToSet(keys);
    assertEquals(2, keys.size());
    opt.clearHits();
    assertEquals(0, opt.getHits());
  }

  @Test
  public void parseErrorsAreReported() {
    String colmap = XadUtils.COLMAP_ACCESS_PARAM;
    String overflow = XadUtils.OVERFLOW_ACCESS_PARAM;
    String erroropt = XadUtils.ERROROPT_ACCESS_PARAM;

    // Syntax errors report the text, the token that was expected and a 1-based position; here the
    // quote at position 8 stands where ':' was expected.
    String text = "{\"col\" \"C1\"}";
    assertParseError(colmap, text,
        HSqlMessage.getString(HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE, text, ":", 8));
    // The text is 25 characters long, so the missing ']' is reported at 26, one past the end.
    text = "[{\"col\":\"C1\",\"field\":\"f\"}";
    assertParseError(colmap, text,
        HSqlMessage.getString(HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE, text, "]", 26));
    // The string is still open when the 10-character text runs out, so the missing closing quote
    // is reported at 11.
    text = "{\"col\":\"C1";
    assertParseError(colmap, text,
        HSqlMessage.getString(HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE, text, "\"", 11));

    // Entry errors use a second message that gives the text and a description; a colmap entry
    // without "field" is rejected.
    text = "{\"col\":\"C1\"}";
    assertParseError(colmap, text, HSqlMessage.getString(
        HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_1, text, "missing \"field\""));
    text = "{\"col\":\"C1\",\"action\":\"cut\"}";
    assertParseError(overflow, text, HSqlMessage.getString(
        HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_1, text, "invalid \"action\" value \"cut\""));
    // A misspelled name such as "colum" is reported as unknown rather than being ignored.
    text = "{\"action\":\"truncate\",\"colum\":\"C1\"}";
    assertParseError(overflow, text, HSqlMessage.getString(
        HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_1, text, "unknown name \"colum\""));
    text = "{\"action\":\"replace\"}";
    assertParseError(erroropt, text, HSqlMessage.getString(
        HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_1, text, "missing \"value\""));
    // A "value" is accepted only together with the action "replace".
    text = "{\"action\":\"reject\",\"value\":\"0\"}";
    assertParseError(erroropt, text, HSqlMessage.getString(
        HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_1, text,
        "\"value\" is only allowed with action \"replace\""));

    // Two column-less entries in one list are rejected, and the message names the parameter.
    text = "[{\"action\":\"setnull\"},{\"action\":\"reject\"}]";
    assertParseError(erroropt, text, HSqlMessage.getString(
        HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_2, text, erroropt));

    // Listing the same column twice is rejected, even though the two entries give different
    // actions.
    text = "[{\"col\":\"C1\",\"action\":\"error\"},{\"col\":\"C1\",\"action\":\"truncate\"}]";
    assertParseError(overflow, text,
        HSqlMessage.getString(HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_3, text));

    // Text after one complete value is rejected at the first extra character: 'x' is at position
    // 26.
    text = "{\"col\":\"C1\",\"field\":\"f\"} x";
    assertParseError(colmap, text,
        HSqlMessage.getString(HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_4, text, 26));
  }

  private static Properties props(String name, String value) {
    Properties p = new Properties();
    p.setProperty(name, value);
    return p;
  }

  /**
   * The parser is picked by parameter name; any name other than colmap or overflow goes to the
   * error-option parser. A successful parse fails the test, and the thrown exception must carry
   * the XADDOC code and the exact message.
   */
  private static void assertParseError(String param, String text, String message) {
    Properties p = props(param, text);
    try {
      if (param.equals(XadUtils.COLMAP_ACCESS_PARAM)) {
        ColumnAttribute.newColumnMap(p);
      } else if (param.equals(XadUtils.OVERFLOW_ACCESS_PARAM)) {
        ColumnAttribute.newOverflowOption(p);
      } else {
        ColumnAttribute.newErrorOption(p);
      }
      fail("parsed " + text);
    } catch (JXADException e) {
      assertEquals(JXADException.CODE.XADDOC, e.getCode());
      assertEquals(message, e.getMessage());
    }
  }
}
