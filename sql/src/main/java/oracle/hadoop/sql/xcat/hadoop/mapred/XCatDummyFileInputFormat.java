/*
 * Old-API FileInputFormat used only to list input files: getFileStatus exposes the protected
 * listStatus for the input paths set on a JobConf, with FileInputFormat's own handling of
 * directories, globs and hidden files. It reads no records.
 */
package oracle.hadoop.sql.xcat.hadoop.mapred;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class XCatDummyFileInputFormat extends FileInputFormat<Writable, Writable>
{
  /**
   * Lists the files of the job's input paths; a missing path raises InvalidInputException.
   */
  public List<FileStatus> getFileStatus(JobConf job)
    throws IOException
  {
    return Arrays.asList(listStatus(job));
  }

  @Override
  public RecordReader<Writable, Writable> getRecordReader(InputSplit split,
                                                          JobConf job,
                                                          Reporter reporter)
    throws IOException
  {
    throw new UnsupportedOperationException("XCatDummyFileInputFormat only lists files");
  }
}
