/*
 * Times and logs reader work as a task tree where the per-fetch task sits under the per-granule
 * task that fetchInit starts. The fetch logger reports one fetch's records and bytes. The granule
 * logger merges the interval tallies of all its subtasks into totals for the granule.
 */
package oracle.hadoop.sql;

import java.util.EnumSet;

import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.metrics.TimeInterval;

/**
 * Adds logging for reader operations.
 * Overrides {@linkplain JXADMetrics#getJNICallTasks()}
 */
public class JXADReaderMetrics extends JXADMetrics
{
  /**
   * The four reader tasks entered directly from native code; the granule and partition-key tasks
   * are not listed.
   */
  static final EnumSet<TaskMetrics.TASK> JNI_TASKS = EnumSet.of(TaskMetrics.TASK.READER__OPEN,
                                                                TaskMetrics.TASK.READER__FETCH_INIT,
                                                                TaskMetrics.TASK.READER__FETCH,
                                                                TaskMetrics.TASK.READER__CLOSE);
  @Override
  protected EnumSet<TaskMetrics.TASK> getJNICallTasks() {
    return JNI_TASKS;
  }

  public JXADReaderMetrics() {
    super("JXAD READER");
  }

  /**
   * A missing granule or fetch task raises an exception that goes to handle(), and "N/A" is still
   * logged. When logging is disabled the task is ended and nothing is logged.
   */
  public void endAndLogFetchSubTask() {
    String msg = "N/A";
    try {
      TaskMetrics theTask = getSubTask(TaskMetrics.TASK.READER__GRANULE);
      if (theTask == null) {
        throw new IllegalStateException("Internal error: no TASK.READER__GRANULE found");
      }
      theTask = theTask.getSubTask(TaskMetrics.TASK.READER__FETCH);
      if (theTask == null) {
        throw new IllegalStateException("Internal error: no TASK.READER__FETCH found");
      }
      theTask.end();

      if (!TaskMetrics.isLoggingEnabled()) {
        return;
      }
      if (theTask.isValid()) {
        msg = new StringBuilder().append("jxad_task: ").append(theTask.name)
                .append(", time: ").append(theTask.duration())
                .append(", records: ").append(theTask.getValue(TaskMetrics.METRIC.FETCH__RECORDS))
                .append(", bytes: ").append(theTask.getValue(TaskMetrics.METRIC.FETCH__OUTPUT_BYTES))
                .toString();
      } // valid metrics
    }
    catch (RuntimeException e)
    {
      handle(e);
    }
    TaskMetrics.log(msg);
  }

  /** Ends task; formats, classifies and logs metrics.
   */
  public void endAndLogGranuleSubTask()
  {
    // Returns quietly when no granule task exists, as happens on the first fetchInit and after a
    // prior end.
    TaskMetrics theTask = getSubTask(TaskMetrics.TASK.READER__GRANULE);
    if (theTask == null) {
      return;
    }
    theTask.end();

    if (!TaskMetrics.isLoggingEnabled()) {
      return;
    }

    String msg = "N/A";
    try {
      if (theTask.isValid()) {
        // Merges every subtask tally. For example, 3 fetches of 100 records each log
        // number_fetches 3 and total_records 300, with total_time as the merged span and java_time
        // as the covered time.
        TimeInterval.IntervalTally localJVMtally = makeIntervalTally();
        for (TimeInterval.IntervalTally subtally : theTask.getAllIntervalTallies()) {
          localJVMtally.update(subtally);
        }
        msg = new StringBuilder().append("jxad_task: ").append(theTask.name)
                .append(", id: ").append(theTask.displayName)
                .append(", total_time: ").append(localJVMtally.getSpanDuration())
                .append(", java_time: ").append(localJVMtally.getCoveredTime())
                .append(", number_fetches: ").append(theTask.getTally(TaskMetrics.METRIC.FETCH__RECORDS).getNumSamples())
                .append(", total_records: ").append(theTask.getTally(TaskMetrics.METRIC.FETCH__RECORDS).getSum())
                .append(", total_bytes: ").append(theTask.getTally(TaskMetrics.METRIC.FETCH__OUTPUT_BYTES).getSum())
                .toString();
      } // valid metrics

    }
    catch(RuntimeException e)
    {
      // Errors go to the task's own handler, and "N/A" is logged in place of the summary.
      theTask.handle(e);
    }
    // Still log something
    TaskMetrics.log(msg);
  }
}
