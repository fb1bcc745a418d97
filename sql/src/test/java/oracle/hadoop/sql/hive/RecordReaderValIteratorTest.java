/*
 * Writes a three-line text file, reads it through an old-API (mapred) and a new-API (mapreduce)
 * line reader, each wrapped in its value iterator, and checks that both yield a, b, c in order.
 * Each reader overrides close to count its calls in a shared two-slot array, and the counts are
 * checked only after both iterators are drained. The drain helper calls next before any hasNext
 * and then calls hasNext twice per step, so an iterator that loses a record on either pattern
 * fails the list comparison.
 */
package oracle.hadoop.sql.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.hadoop.utils.HadoopCompatibility;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.junit.Test;

/**
 * The value iterators over both kinds of record reader: next without hasNext, hasNext twice, and
 * the reader closed once at the end.
 */
public class RecordReaderValIteratorTest
{
  @Test
  public void iteratorsLoseNoRecordAndCloseTheReader() throws Exception
  {
    File file = new File("target/xcat8_lines.txt").getAbsoluteFile();
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "a\nb\nc\n".getBytes(StandardCharsets.UTF_8));
    Path path = new Path(file.toURI());
    JobConf conf = new JobConf();
    // Slot 0 counts mapred closes and slot 1 mapreduce closes; an array is used because the
    // anonymous subclasses can only update state through a final reference.
    final int[] closed = new int[2];

    LineRecordReader mapred =
      new LineRecordReader(conf, new FileSplit(path, 0, file.length(), (String[]) null)) {
        @Override
        public synchronized void close() throws IOException {
          closed[0]++;
          super.close();
        }
      };
    assertEquals(Arrays.asList("a", "b", "c"), drain(new MapredRecordReaderValIterator(mapred)));

    org.apache.hadoop.mapreduce.lib.input.LineRecordReader mapreduce =
      new org.apache.hadoop.mapreduce.lib.input.LineRecordReader() {
        @Override
        public synchronized void close() throws IOException {
          closed[1]++;
          super.close();
        }
      };
    // Unlike the mapred reader, which takes its split in the constructor, the mapreduce reader
    // reads nothing until it is initialized with a split and a task context.
    mapreduce.initialize(
      new org.apache.hadoop.mapreduce.lib.input.FileSplit(path, 0, file.length(), null),
      HadoopCompatibility.makeTaskAttemptContext(conf, new TaskAttemptID()));
    assertEquals(Arrays.asList("a", "b", "c"),
                 drain(new MapreduceRecordReaderValIterator(mapreduce)));

    // A second close, for example from the extra hasNext calls after the end, would show here as
    // 2.
    assertEquals(1, closed[0]);
    assertEquals(1, closed[1]);
  }

  private static List<String> drain(Iterator<Writable> values)
  {
    List<String> list = new ArrayList<String>();
    // The first record is taken without a prior hasNext, so next alone must load it; the file has
    // three lines, so this cannot run out.
    list.add(values.next().toString());
    while (values.hasNext()) {
      // A second hasNext in a row must not consume or skip a record.
      assertTrue(values.hasNext());
      list.add(values.next().toString());
    }
    // hasNext must stay false after the end, when the reader has already been closed.
    assertFalse(values.hasNext());
    return list;
  }
}
