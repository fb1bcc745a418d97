/*
 * The times, counters and tallies of a metrics task tree roll up to its root and
 * are logged when it ends; a roll-up error is rethrown in strict mode and only logged (with the
 * metrics invalidated) in lenient mode.
 */
package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.metrics.TaskMetrics.METRIC;
import oracle.hadoop.sql.metrics.TaskMetrics.TASK;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JXADMetricsTest {

  /**
   * Collects the rendered message of each TaskMetrics log event, so a test can check the line
   * written last.
   */
  private final List<String> logged = new ArrayList<String>();
  private final Logger logger = Logger.getLogger(TaskMetrics.class);
  private final AppenderSkeleton appender = new AppenderSkeleton() {
    protected void append(LoggingEvent event) {
      logged.add(event.getRenderedMessage());
    }
    public void close() {
    }
    public boolean requiresLayout() {
      return false;
    }
  };
  private Level savedLevel;

  /**
   * DEBUG level lets the metric lines reach the appender; release restores the saved level and
   * removes the appender, because the logger is shared by name across tests.
   */
  @Before
  public void capture() {
    savedLevel = logger.getLevel();
    logger.setLevel(Level.DEBUG);
    logger.addAppender(appender);
  }

  @After
  public void release() {
    logger.removeAppender(appender);
    logger.setLevel(savedLevel);
  }

  private String lastLine() {
    return logged.get(logged.size() - 1);
  }

  @Test
  public void readerTreeRollsUpToTheRootAndIsLogged() {
    // the calls JXADReader makes for open, two granules of one and two fetches, and close
    JXADReaderMetrics metrics = new JXADReaderMetrics();
    metrics.startSubTask(TASK.READER__OPEN);
    JXADMetrics.endAndLog(metrics.getSubTask(TASK.READER__OPEN));
    // An ended subtask logs a line that starts with its task name and its time.
    assertTrue(lastLine(), lastLine().startsWith("jxad_task: READER__OPEN, time: "));
    long[][] granules = {{100}, {50, 70}};
    for (long[] fetches : granules) {
      // Each granule is closed here before the next one opens, and the last one is closed after
      // the loop; the first call comes before any granule exists, and the tree still ends up
      // valid.
      metrics.endAndLogGranuleSubTask();
      TaskMetrics granule = metrics.startSubTask(TASK.READER__GRANULE);
      granule.startSubTask(TASK.READER__FETCH_INIT);
      JXADMetrics.endAndLog(granule.getSubTask(TASK.READER__FETCH_INIT));
      for (long records : fetches) {
        TaskMetrics fetch = granule.startSubTask(TASK.READER__FETCH);
        fetch.incrementCounter(METRIC.FETCH__RECORDS, records);
        fetch.incrementCounter(METRIC.FETCH__OUTPUT_BYTES, 10 * records);
        // The fetch is ended through the reader metrics, not through its own TaskMetrics object.
        metrics.endAndLogFetchSubTask();
      }
    }
    metrics.endAndLogGranuleSubTask();
    // The second granule had two fetches of 50 and 70 records, so 120 records and 10 × 120 = 1200
    // bytes.
    assertTrue(lastLine(), lastLine().contains("number_fetches: 2, total_records: 120, total_bytes: 1200"));
    metrics.startSubTask(TASK.READER__CLOSE);
    JXADMetrics.endAndLog(metrics.getSubTask(TASK.READER__CLOSE));
    metrics.endAndLog();

    assertTrue(metrics.isValid());
    // Each fetch adds one sample to the root tally: three fetches, 100 + 50 + 70 = 220 records and
    // 2200 bytes.
    assertEquals(3, metrics.getTally(METRIC.FETCH__RECORDS).getNumSamples());
    assertEquals(220, metrics.getTally(METRIC.FETCH__RECORDS).getSum());
    assertEquals(2200, metrics.getTally(METRIC.FETCH__OUTPUT_BYTES).getSum());
    assertFalse(metrics.getIntervalTally(TASK.READER__FETCH).isEmpty());
    String line = lastLine();
    // The root line gives the total and Java times, then one time for each task, then each counter
    // as "sum (samples)".
    assertTrue(line, line.matches("jxad_task: JXAD READER, total_time: \\d+, java_time: \\d+, "
        + "READER__OPEN: \\d+, READER__CLOSE: \\d+, READER__GRANULE: \\d+, READER__FETCH: \\d+, "
        + "READER__FETCH_INIT: \\d+, FETCH__RECORDS: 220 \\(3\\), FETCH__OUTPUT_BYTES: 2200 \\(3\\)"));
  }

  @Test
  public void describeGetInfoTaskLogsItsBytes() {
    JXADDescribeMetrics metrics = new JXADDescribeMetrics();
    // This request type maps to DESCRIBE__GET_XADDOC_REQTYPE, as the log line checked below shows.
    TASK task = JXADDescribe.getGetInfoTask(JXADDescribe.GET_XADDOC_REQTYPE);
    metrics.startSubTask(task).incrementCounter(METRIC.GETINFO_OUTPUT_BYTES, 512);
    metrics.endAndLogGetInfoTask(task);
    assertTrue(lastLine(), lastLine().matches(
        "jxad_task: DESCRIBE__GET_XADDOC_REQTYPE, time: \\d+, bytes: 512"));
    metrics.endAndLog();
    assertTrue(lastLine(), lastLine().matches("jxad_task: JXAD DESCRIBE, total_time: \\d+, "
        + "java_time: \\d+, DESCRIBE__GET_XADDOC_REQTYPE: \\d+, GETINFO_OUTPUT_BYTES: 512 \\(1\\)"));
  }

  @Test
  public void lenientModeLogsARollUpErrorThatStrictModeRethrows() {
    // ending the root while a subtask is still open
    JXADMetrics lenient = new JXADDescribeMetrics();
    // In lenient mode, ending the root while a subtask is still open invalidates both the root and
    // the subtask, and logs "N/A" in place of the metrics.
    lenient.startSubTask(TASK.DESCRIBE__OPEN);
    lenient.endAndLog();
    assertFalse(lenient.isValid());
    assertFalse(lenient.getSubTask(TASK.DESCRIBE__OPEN).isValid());
    assertEquals("N/A", lastLine());

    JXADMetrics strict = new JXADDescribeMetrics();
    // Strict mode is set through the open subtask, and the root's roll-up then rethrows.
    strict.startSubTask(TASK.DESCRIBE__OPEN).setStrictMode();
    try {
      strict.endAndLog();
      fail("strict mode swallowed the error");
    } catch (IllegalStateException expected) {
      // Unlike the lenient case, the rethrown error leaves the metrics marked valid.
      assertTrue(strict.isValid());
    }
    // a getInfo task that was never started
    try {
      ((JXADDescribeMetrics) strict).endAndLogGetInfoTask(TASK.DESCRIBE__GET_SIZE_DOC_REQTYPE);
      fail("strict mode swallowed the error");
    } catch (IllegalStateException expected) {
    }
  }
}
