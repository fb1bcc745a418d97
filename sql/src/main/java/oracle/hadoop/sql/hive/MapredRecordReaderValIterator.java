/*
 * Iterates over the values of an old-API (org.apache.hadoop.mapred) record reader. One key and
 * one value object are created up front and refilled by every read, so a returned value is only
 * valid until the next read. hasNext reads ahead at most one record, so calling it repeatedly
 * loses nothing, and next reads on its own when hasNext was not called. The reader is closed once
 * it reports the end; a read or close failure is rethrown unchecked.
 */
package oracle.hadoop.sql.hive;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.RecordReader;

public class MapredRecordReaderValIterator implements Iterator<Writable> {
    private final RecordReader reader;
    private final Object key;
    private final Object value;
    /**
     * True while the value holds a record that next has not handed out yet.
     */
    private boolean fetched = false;
    private boolean done = false;

    public MapredRecordReaderValIterator(RecordReader reader) {
        this.reader = reader;
        this.key = reader.createKey();
        this.value = reader.createValue();
    }

    @Override
    public boolean hasNext() {
        if (!fetched && !done) {
            try {
                fetched = reader.next(key, value);
                if (!fetched) {
                    done = true;
                    reader.close();
                }
            } catch (IOException e) {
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
        return (Writable) value;
    }
}
