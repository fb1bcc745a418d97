/*
 * Metrics of one describe object: every getInfo request runs as a subtask named after its request
 * type, and endAndLogGetInfoTask ends that subtask and logs its time and output bytes.
 */
package oracle.hadoop.sql;

import oracle.hadoop.sql.metrics.TaskMetrics;

/**
 * Adds logging for describe operations.
 */
public class JXADDescribeMetrics extends JXADMetrics
{
  public JXADDescribeMetrics() {
    super("JXAD DESCRIBE");
  }

  /**
   * A missing task raises an exception that goes to handle(), and "N/A" is still logged. When
   * logging is disabled the task is ended and nothing is logged.
   */
  public void endAndLogGetInfoTask(TaskMetrics.TASK task) {
    String msg = "N/A";
    try {
      TaskMetrics theTask = getSubTask(task);
      if (theTask == null) {
        throw new IllegalStateException("Internal error: no TASK." + task + " found");
      }
      theTask.end();

      if (!TaskMetrics.isLoggingEnabled()) {
        return;
      }
      if (theTask.isValid()) {
        msg = new StringBuilder().append("jxad_task: ").append(theTask.name)
                .append(", time: ").append(theTask.duration())
                .append(", bytes: ").append(theTask.getValue(TaskMetrics.METRIC.GETINFO_OUTPUT_BYTES))
                .toString();
      } // valid metrics
    }
    catch (RuntimeException e)
    {
      handle(e);
    }
    TaskMetrics.log(msg);
  }
}
