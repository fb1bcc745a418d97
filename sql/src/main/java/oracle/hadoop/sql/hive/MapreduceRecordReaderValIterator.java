/*
 * Iterates over the values of a new-API (org.apache.hadoop.mapreduce) record reader that has
 * already been initialized. hasNext reads ahead at most one record, so calling it repeatedly loses
 * nothing, and next reads on its own when hasNext was not called. The reader is closed once it
 * reports the end; a read or close failure is rethrown unchecked.
 */
package oracle.hadoop.sql.hive;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.RecordReader;

public class MapreduceRecordReaderValIterator implements Iterator<Writable> {
    private final RecordReader reader;
    /**
     * True while the reader holds a current record that next has not handed out yet.
     */
    private boolean fetched = false;
    private boolean done = false;

    public MapreduceRecordReaderValIterator(RecordReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean hasNext() {
        if (!fetched && !done) {
            try {
                fetched = reader.nextKeyValue();
                if (!fetched) {
                    done = true;
                    reader.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        return fetched;
    }

    @Override
    public Writable next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        fetched = false;
        try {
            return (Writable) reader.getCurrentValue();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
