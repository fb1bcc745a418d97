/*
 * Hides the differences between Hadoop lines from the callers. This build is for the Hadoop 2
 * line, where TaskAttemptContext is an interface implemented by TaskAttemptContextImpl.
 */
package oracle.hadoop.utils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

public final class HadoopCompatibility
{
  /**
   * Creates a new-API task attempt context for the given configuration and attempt id.
   */
  public static TaskAttemptContext makeTaskAttemptContext(Configuration conf, TaskAttemptID id)
  {
    return new TaskAttemptContextImpl(conf, id);
  } // makeTaskAttemptContext
} // HadoopCompatibility
