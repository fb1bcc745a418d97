/*
 * Root of the metrics tree of one describe or reader object, labelled by its display name. The
 * static endAndLog ends one task and logs its time. The instance endAndLog ends the root, which
 * requires every task below it to have ended, and logs what rolled up into it: its whole life
 * (total_time), the covered time of the tasks entered from native code (java_time), the covered
 * time of every task, and the sum and sample count of every metric. A roll-up error goes to
 * handle(), which logs it and invalidates the tree in lenient mode and rethrows it in strict mode.
 * Logging is at debug level.
 */
package oracle.hadoop.sql;

import java.util.EnumSet;
import java.util.Map;

import oracle.hadoop.sql.metrics.Tally;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.metrics.TimeInterval;

/**
 * Adds logging of a whole task tree.
 * Subclasses name the tasks called from native code in {@linkplain #getJNICallTasks()}
 */
public class JXADMetrics extends TaskMetrics
{
  public JXADMetrics(String label) {
    setDisplayName(label);
  }

  /**
   * The tasks entered directly from native code. Their covered time together is the time spent in
   * Java, so none of them may run inside another. Here every task counts, which fits describe,
   * whose tasks all are calls from native code.
   */
  protected EnumSet<TaskMetrics.TASK> getJNICallTasks() {
    return EnumSet.allOf(TaskMetrics.TASK.class);
  }

  /**
   * Ends the task and logs its name and time; an invalid task logs "N/A". When logging is
   * disabled the task is ended and nothing is logged.
   */
  public static void endAndLog(TaskMetrics task) {
    task.end();
    if (!TaskMetrics.isLoggingEnabled()) {
      return;
    }
    String msg = "N/A";
    if (task.isValid()) {
      msg = new StringBuilder().append("jxad_task: ").append(task.name)
              .append(", time: ").append(task.duration())
              .toString();
    }
    TaskMetrics.log(msg);
  }

  /** Ends the whole tree; formats and logs the metrics rolled up into it.
   */
  public void endAndLog() {
    end();
    if (!TaskMetrics.isLoggingEnabled()) {
      return;
    }
    String msg = "N/A";
    try {
      if (isValid()) {
        // Only ended subtasks have rolled up, so every tally here is complete.
        TimeInterval.IntervalTally jniTally = makeIntervalTally();
        for (TaskMetrics.TASK task : getJNICallTasks()) {
          TimeInterval.IntervalTally tally = intervalTallies.get(task);
          if (tally != null) {
            jniTally.update(tally);
          }
        }
        StringBuilder sb = new StringBuilder().append("jxad_task: ").append(displayName)
                .append(", total_time: ").append(duration())
                .append(", java_time: ").append(jniTally.getCoveredTime());
        for (Map.Entry<TaskMetrics.TASK, TimeInterval.IntervalTally> me : intervalTallies.entrySet()) {
          sb.append(", ").append(me.getKey()).append(": ").append(me.getValue().getCoveredTime());
        }
        for (Map.Entry<TaskMetrics.METRIC, Tally> me : tallies.entrySet()) {
          sb.append(", ").append(me.getKey()).append(": ").append(me.getValue().getSum())
            .append(" (").append(me.getValue().getNumSamples()).append(")");
        }
        msg = sb.toString();
      } // valid metrics
    }
    catch (RuntimeException e)
    {
      handle(e);
    }
    // Still log something
    TaskMetrics.log(msg);
  }
}
