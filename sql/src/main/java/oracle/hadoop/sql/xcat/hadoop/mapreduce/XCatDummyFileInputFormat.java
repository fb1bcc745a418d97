/*
 * New-API FileInputFormat used only to list input files: getFileStatus exposes the protected
 * listStatus for the input paths set on a job, with FileInputFormat's own handling of
 * directories, globs and hidden files. It reads no records.
 */
package oracle.hadoop.sql.xcat.hadoop.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class XCatDummyFileInputFormat extends FileInputFormat<Writable, Writable>
{
  /**
   * Lists the files of the job's input paths; a missing path raises InvalidInputException.
   */
  public List<FileStatus> getFileStatus(JobContext job)
    throws IOException
  {
    return listStatus(job);
  }

  @Override
  public RecordReader<Writable, Writable> createRecordReader(InputSplit split,
                                                             TaskAttemptContext context)
  {
    throw new UnsupportedOperationException("XCatDummyFileInputFormat only lists files");
  }
}
