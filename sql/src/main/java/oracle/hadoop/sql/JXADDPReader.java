/*
 * Turns records from a Hadoop input into Data Pump row data for a table described in an XAD
 * document, and also supplies the matching stream metadata. Four objects are created lazily on
 * first use and then cached, so later calls share them: a DBContext built from the session's
 * database properties, a table built from the document's column list, a table row carrying field
 * mappings and overflow and error rules, and a row writer. fetchInit must run before _fetchData,
 * because it builds those objects and the record iterator and resets the fetch state. Each
 * _fetchData call then fills the shared data buffer with whole row pieces. Pieces that do not fit
 * are kept in a queue and written first on the next call.
 */
package oracle.hadoop.sql;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Queue;

import oracle.hadoop.loader.AbstractInputRecord;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.TableBuilder;
import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.database.TableRowBuilder;
import oracle.hadoop.loader.lib.DataPumpRowPiece;
import oracle.hadoop.loader.lib.DataPumpRowWriter;
import oracle.hadoop.sql.hive.InputRecordIteratorFactory;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.nio.ByteBufferOutputStream;
import oracle.hadoop.sql.xadxml.ColListType;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.DBPropertiesType;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadtableType;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.sql.CharacterSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JXADDPReader directly retrieves dump file metadata and data from xadsession.
 */
public class JXADDPReader extends JXADReader {

    private static final Log LOG = LogFactory.getLog(JXADDPReader.class);


    // context objects
    private DBContext    _dbContext   = null;
    /**
     * Each of these is created once by its getter and reused, so the column list and options read
     * on first use stay in force for the reader's life.
     */
    private ITable       _table       = null;
    private TableRow     _tableRow    = null;
    private DataPumpRowWriter _dpRowEncoder = null;
    /**
     * Only getTable reads this, so it must be set before the table is first built; a later change
     * has no effect on the cached table or on the row and writer built from it.
     */
    private boolean      useRefColList = true;

    // states for fetchData
    private enum STATE {
        /**
         * GET_RECORD reads the next input record. WRITE_OUTPUT means pieces of an earlier record
         * still wait in the queue. DONE means the iterator is exhausted, so every later fetch
         * writes nothing.
         */
        GET_RECORD,
        WRITE_OUTPUT,
        DONE
    }

    /**
     * These three stay null until fetchInit sets them, so _fetchData must not be called first. The
     * queue holds encoded row pieces that have not yet fit into the data buffer, and it persists
     * between calls.
     */
    private STATE                          fetchState;
    private Queue<DataPumpRowPiece.RowPieceWriter> queuePieces;
    private Iterator<AbstractInputRecord>  recordIterator;

    /**
     * Constructor used for the static function getDPStreamMetadata().
     */
    private JXADDPReader(Properties properties, XaddocType input)
        throws IOException {
        // Passes no catalog info; the static metadata path that uses this constructor needs only
        // the table definition, not input splits.
        this(properties, input, null);
    }

    JXADDPReader(Properties properties,
                 XaddocType input,
                 XCatInfo xCatInfo)
        throws IOException {
        // Thread info and reader metrics are passed as null.
        this(properties, null, null,
             input, xCatInfo);
    }

    JXADDPReader(Properties properties,
                 JXADBase.ThreadLocalInfo threadInfo,
                 JXADReaderMetrics readerMetrics,
                 XaddocType input,
                 XCatInfo xCatInfo) {
        super(properties, threadInfo,
              readerMetrics,
              input, xCatInfo);
        dataMode = XadUtils.SESSION_DATAMODE_DATAPUMP;
    }

    /**
     * Opens a reader on the given document and returns its DP stream metadata.
     */
    static byte[] getDPStreamMetadata(Properties properties,
                                      XaddocType input)
        throws JXADException {

        try {
            // The reader is built only to open the document and produce metadata; no data is
            // fetched through it.
            JXADReader jxr = new JXADDPReader(properties, input);
            jxr._open();
            return jxr._getDPStreamMetadata();
        } catch (Throwable t) {
            // Because Throwable is caught, any failure other than a JXADException is wrapped as an
            // IO_ERROR with an empty message argument. That includes runtime exceptions such as
            // the IllegalArgumentException raised for an unsupported column type.
            if (t instanceof JXADException) {
                throw (JXADException)t;
            } else {
                throw new JXADException(JXADException.CODE.IO_ERROR,
                                    HSqlMessage.MSG.IO_ERROR,
                                    t, "");
            }
        }
    }

    @Override
    protected byte[] _getDPStreamMetadata()
        throws IOException, JXADException {
        LOG.debug("Entering getDPStreamMetadata");

        byte[] metaData = new byte[0];
        ByteArrayOutputStream output = null;
        try {
            ITable table = getTable();

            // Presizes the buffer from the column count, for example 10 columns give 400 + 300 *
            // 10 = 3400 bytes; the stream still grows if the metadata is larger.
            int dpStreamMetaSize =
                getDPStreamMetasizeEstimate(table.getColumnCnt());

            output = new ByteArrayOutputStream(dpStreamMetaSize);

            // The metadata array is returned only if this call succeeds; an exception propagates
            // instead, and the empty initial value is never returned.
            table.getMetadata(output);

            metaData = output.toByteArray();

            if (LOG.isDebugEnabled()) {

                // The metadata is decoded into a string only at debug level, since decoding covers
                // the whole array.
                logDPStreamMetadata(metaData);

                LOG.debug("Exiting getDPStreamMetadata");
            }
        } finally {
           if(output != null) {
              try {
                  output.close();
              } catch (IOException e) {}
            }
        }
        return metaData;
    }

    @Override
    protected void fetchInit(XCatTableInfo xCatTableInfo,
                             XCatPartInfo xCatPartInfo,
                             XCatSplit xCatSplit)
        throws JXADException, IOException {

        try {
            // The data buffer must hold at least 64K.
            if (dataBuffer.capacity() < FETCH_DP_MIN_BUFFER_SIZE) {
                // Neither this exception nor other runtime exceptions are among the types caught
                // below, so they reach the caller unwrapped.
                throw new IllegalArgumentException(
                  "dataBuffer capacity " +
                  dataBuffer.capacity() +
                  " is less than minimum " + FETCH_DP_MIN_BUFFER_SIZE);
            }

            // Builds the table row and row writer first, for two reasons: the iterator below needs
            // the table row's field names, and errors in the XAD document then surface here
            // instead of on the first fetch.
            initForFetch();

            boolean lazyRecordEvaluation =
                XadUtils.isRecordEvaluationLazy(accessParams);
            if (LOG.isDebugEnabled()) {
                LOG.debug("creating record iterator...lazyRecordEvaluation=" +
                          lazyRecordEvaluation);
            }

            // Receives the input field names resolved from the column map in getTableRow, in the
            // table's column order.
            recordIterator = InputRecordIteratorFactory.newIterator(
                    accessParams, getConf(), xCatTableInfo, xCatPartInfo, xCatSplit
                    ,lazyRecordEvaluation, getTableRow().getFieldNames());

            LOG.debug("...created record iterator...");

            // Start with an empty queue so that the first fetch reads a record
            queuePieces = new LinkedList<DataPumpRowPiece.RowPieceWriter>();
            // Fetching restarts from GET_RECORD with a fresh queue, so pieces left from any
            // earlier queue are not carried over.
            fetchState = STATE.GET_RECORD;

            LOG.debug("...exiting fetchInit()");
        } catch (InterruptedException ie) {
            // Checked interruption and class-not-found failures are wrapped as WRAPPED
            // JXADExceptions with an empty message argument.
            throw new JXADException(JXADException.CODE.WRAPPED,
                                    HSqlMessage.MSG.WRAPPED,
                                    ie, "");
        } catch (ClassNotFoundException cnfe) {
            throw new JXADException(JXADException.CODE.WRAPPED,
                                    HSqlMessage.MSG.WRAPPED,
                                    cnfe, "");
        }
    }
    /**
     * Retrieves a dump file data.
     */
    @Override
    public int[] _fetchData()
        throws JXADException, IOException {

        // Timing for this call is recorded under the granule's fetch subtask; record and
        // output-byte counters are added to the same subtask.
        TaskMetrics tMetrics =
            metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE).startSubTask(TaskMetrics.TASK.READER__FETCH);
        // Each call overwrites the buffer from position zero with the full capacity available, so
        // the final position equals the bytes written by this call alone.
        dataBuffer.limit(dataBuffer.capacity());
        dataBuffer.rewind();
        // Counted per call, not over the reader's life, and returned as the second element of the
        // result.
        int rejectedRecordCnt = 0;
        // Writes through this stream advance dataBuffer's position directly, which is how the
        // bytes written are measured at the end.
        DataOutput output =
            new DataOutputStream(new ByteBufferOutputStream(dataBuffer));
        if (LOG.isDebugEnabled()) {
            LOG.debug("fetchState: " + fetchState + " " +
                      "buffer pos: " + dataBuffer.position() + " " +
                      "remaining: " + dataBuffer.remaining());
        }
        try {
            // The loop repeats only while the state is GET_RECORD. A call therefore keeps reading
            // records until the input ends or a record's pieces no longer all fit into the buffer.
            for (;;) {

                switch (fetchState) {

                // Input was already exhausted, so nothing is written; the check below ends the
                // loop and the call returns zero bytes.
                case DONE:
                    break;

                case GET_RECORD:

                    if (recordIterator.hasNext()) {

                        try {
                            AbstractInputRecord record = recordIterator.next();
                            tMetrics.incrementCounter(TaskMetrics.METRIC.FETCH__RECORDS, 1);
                            // The single cached row is reused for every record.
                            TableRow tableRow = getTableRow();

                            // process input record here
                            tableRow.setColumnValues(record);

                            byte[][] colBytes = tableRow.getColumnStorage();

                            // The queue is always empty on entry to GET_RECORD, so after this call
                            // it holds only this record's pieces.
                            getDPRowWriter().enqueueRowPiecesForRow(colBytes,
                                                                    queuePieces);

                            // Example: with an empty 100-byte buffer and a record encoded as
                            // pieces of 60 and 70 bytes, the 60-byte piece is written and the
                            // 70-byte piece stays queued. The state becomes WRITE_OUTPUT and the
                            // call returns 60 bytes. The next call writes the 70-byte piece first.
                            writeRowPieces(output, dataBuffer.remaining());

                            if (!queuePieces.isEmpty()) {
                                fetchState = STATE.WRITE_OUTPUT;
                            }
                            // This break leaves the switch, not the loop; the state check after
                            // the switch decides whether to read another record.
                            break;

                        } catch (NoSuchElementException e) {
                            // hasNext was true so we should never get here!
                            LOG.warn("fetch: iterator.hasNext() " +
                                     "was true but next() failed", e);
                            // Ends the fetch; bytes already written in this call are still
                            // returned.
                            fetchState = STATE.DONE;
                            break;
                        } catch (OraLoaderException e) {
                            // A record that fails conversion or encoding is skipped and counted.
                            // The state stays GET_RECORD, so the loop moves on to the next record.
                            rejectedRecordCnt++;
                            if (LOG.isDebugEnabled()) {
                                // Logs only the 1st, 11th, 21st and later such rejections of this
                                // call, which limits log volume.
                                if (rejectedRecordCnt % 10 ==  1) {
                                    StringBuilder sb = new StringBuilder(128);
                                    sb.append("rejectedRowCnt: ").
                                        append(rejectedRecordCnt);
                                    sb.append(' ').append(e.getMessage());
                                    Throwable cause = e.getCause();
                                    if (cause != null) {
                                        sb.append(' ').append(cause.getMessage());
                                    }
                                    LOG.debug(sb);
                                }

                            }
                            // rejected row
                            break;
                        }
                    } else {
                        // End of input; pieces already written in this call are still returned.
                        fetchState = STATE.DONE;
                    }
                    break;

                case WRITE_OUTPUT:

                    // Pieces are written whole and in order; a piece larger than the space left
                    // waits for the next call's empty buffer.
                    writeRowPieces(output, dataBuffer.remaining());

                    // Only when every leftover piece fits does the loop go back to reading records
                    // within the same call.
                    if (queuePieces.isEmpty()) {
                        fetchState = STATE.GET_RECORD;
                    }
                }

                // WRITE_OUTPUT here means the next piece does not fit, and DONE means there is no
                // more input; either one ends the call.
                if (fetchState != STATE.GET_RECORD) {
                    break;
                }
            }
            int bytesWritten = dataBuffer.position();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Exiting fetch() " +
                          "bytesWritten: " + bytesWritten + " " +
                          "rejectedRows: " + rejectedRecordCnt + " " +
                          "fetchState: " + fetchState + " " +
                          "buffer pos: " + dataBuffer.position() + " " +
                          "remaining: " + dataBuffer.remaining());
            }
            tMetrics.incrementCounter(TaskMetrics.METRIC.FETCH__OUTPUT_BYTES, bytesWritten);
            // Returns the bytes written and the records rejected in this call. A call made once
            // the state is DONE returns zero bytes.
            return new int[] {dataBuffer.position(), rejectedRecordCnt};
        } catch (Exception ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Exception in fetchData(): " +
                          "bytesWritten: " + dataBuffer.position() + " " +
                          "rejectedRows: " + rejectedRecordCnt + " " +
                          "fetchState: " + fetchState + " " +
                          "buffer pos: " + dataBuffer.position() + " " +
                          "remaining: " + dataBuffer.remaining());
            }
            // IOException and JXADException are rethrown unchanged. Anything else, including
            // runtime exceptions from the row code, is wrapped in an IOException.
            if (ex instanceof IOException) {
                throw (IOException)ex;
            } else if (ex instanceof JXADException) {
                throw (JXADException)ex;
            } else {
                throw new IOException(ex);
            }
        }
    }

    /**
     * Writes queued pieces whole and in FIFO order while the next one fits in limit minus what is
     * already written, stopping at the first that does not, so a piece is never split across
     * calls. Example: limit 100 with pieces of 40, 50 and 30 writes 40 and 50, then stops because
     * 30 exceeds the 10 left, and returns 90.
     */
    private int writeRowPieces(DataOutput output, int limit)
        throws IOException {

        int bytesWritten = 0;
        DataPumpRowPiece.RowPieceWriter rp = queuePieces.peek();
        // An empty queue gives a null peek, which ends the loop at once with zero written.
        int rowPieceSize = ((rp == null) ? 0 : (int)rp.getLength());

        while (rp != null &&
               rowPieceSize <= limit - bytesWritten) {

            rp = queuePieces.remove();

            rp.write(output);

            // The count uses each piece's declared length, so it assumes write produces exactly
            // that many bytes.
            bytesWritten += rowPieceSize;

            rp = queuePieces.peek();
            rowPieceSize = ((rp == null) ? 0 : (int)rp.getLength());
        }
        return bytesWritten;
    }

    /**
     * Sets whether the reference column list is used when building the table.
     */
    void setUseRefColList(boolean useColList) {
        this.useRefColList = useColList;
    }

    /**
     * Returns whether the reference column list is used when building the table.
     */
    boolean getUseRefColList() {
        return this.useRefColList;
    }

    @Override
    protected void initForFetch()
        throws JXADException {
        // Called only for side effects: both getters build and cache their objects, and the writer
        // needs the table, which getTableRow has already built.
        getTableRow();
        getDPRowWriter();
    }

    /**
    Constructs a DBContext object using values from XML.

    Used by getTable() and getTableRow()
    */
    private DBContext getDBContext() throws JXADException {

        // Built once and then shared by the table, the table row and every later call.
        if (null == _dbContext) {
            try {
                Properties dbProperties = new Properties();
                DBPropertiesType dbValues = xadsession.getDBProperties();
                // When the session has no DB properties, DBContext.newContext receives an empty
                // property set.
                if (dbValues != null) {

                    // Each setting is stored under the name of its DB_PROPERTY constant.
                    dbProperties.put(DBContext.DB_PROPERTY.CharPad.name(),
                                       dbValues.getCharPad());
                    dbProperties.put(DBContext.DB_PROPERTY.CharSetID.name(),
                                       dbValues.getCharSetID());
                    dbProperties.put(DBContext.DB_PROPERTY.DBTimezone.name(),
                                       dbValues.getDBTimezone());
                    dbProperties.put(DBContext.DB_PROPERTY.DBVersion.name(),
                                       dbValues.getDBVersion());
                    dbProperties.put(DBContext.DB_PROPERTY.NCharPad.name(),
                                       dbValues.getNCharPad());
                    dbProperties.put(DBContext.DB_PROPERTY.NCharSetID.name(),
                                       dbValues.getNCharSetID());
                    dbProperties.put(DBContext.DB_PROPERTY.NLSCalendar.name(),
                                       dbValues.getNLSCalendar());
                    dbProperties.put(DBContext.DB_PROPERTY.SessionTimezone.name(),
                                       dbValues.getSessionTimezone());
                }
                _dbContext = DBContext.newContext(dbProperties);

            } catch (IllegalArgumentException iae) {
                // Both failure kinds become XADDOC errors; a null message is replaced with an
                // empty string, so the message argument is never null.
                String msgArg = iae.getMessage();
                throw new JXADException(JXADException.CODE.XADDOC,
                    HSqlMessage.MSG.XADDOC_GENERAL, iae, msgArg == null ? "" : msgArg);
            } catch (SQLException se) {
                String msgArg = se.getMessage();
                throw new JXADException(JXADException.CODE.XADDOC,
                    HSqlMessage.MSG.XADDOC_GENERAL, se, msgArg == null ? "" : msgArg);
            }
        }
        return _dbContext;
    }

    /**
    Gets an ITable instance using the column list from colList in the
    XML document.

    The table instance is used by getTableRow() to construct a table row.
    The table instance is retained in case it is needed again.

    @return the cached table
    @throws JXADException if error processing the XAD context
    */
    private ITable getTable() throws JXADException {
        // Built once; later calls return the same table even if useRefColList changes afterwards.
        if (null == _table) {
            LOG.debug("creating table, useRefColList is " + useRefColList);

            // get the column list from the input document
            ColListType colList = xadtable.getColList();

            DBContext dbContext = getDBContext();

            TableBuilder tbBuilder =
                new TableBuilder(dbContext,
                                 xadtable.getSchema(),
                                 xadtable.getName(), true);

            XadtableType.RefColList refColList = xadtable.getRefColList();

            // With a non-empty reference list, only the columns it names are added, in its order.
            // Otherwise every column in colList is added in document order.
            if (useRefColList && refColList != null &&
                refColList.getRefCol() != null &&
                refColList.getRefCol().size() != 0) {

                // Keyed by column name; if colList repeats a name, the last entry wins.
                Map<String,ColType> colMap =
                    new HashMap<String,ColType>(colList.getCol().size());
                for (ColType col :
                     colList.getCol()) {
                    colMap.put(col.getName(), col);
                }
                for (String refColName :
                          refColList.getRefCol()) {
                    addColumnToTableBuilder(tbBuilder, colMap.get(refColName));
                }
            } else {
                for (ColType col :
                     colList.getCol()) {
                    addColumnToTableBuilder(tbBuilder, col);
                }
            }
            _table = tbBuilder.createTable();
            LOG.debug("...table created");
        }
        return _table;
    }

    /**
    Gets a TableRow instance based on the mappings and attributes
    in the XML document.

    TableRow is used by _fetchData() to map input records to
    the table row.
    The table row is retained in case it is needed again.

    @return the cached table row
    @throws JXADException if error processing the XAD context
    */
    private TableRow getTableRow() throws JXADException {
        // Built once; it reuses the cached table and DBContext from getTable and getDBContext.
        if (null == _tableRow) {
            LOG.debug("building table row, useRefColList is " + useRefColList);
            ITable table = getTable();
            TableRowBuilder tbrBuilder =
                new TableRowBuilder(getDBContext(), table);

            // These three supply, for each column, the input field name, the overflow action and
            // the error action.
            ColumnAttribute.ColumnMap columnMap         = getColumnMap();
            ColumnAttribute.OverflowOption overflowOpts = getOverflowOpt();
            ColumnAttribute.ErrorOption errorOpts       = getErrorOpt();

            LOG.debug("processing column attributes");
            // Iteration follows the table's column order.
            for (IColumn col : table.getColumns()) {
                String colName = col.getName();

                // set names for mapping from input record to column
                String colField = columnMap.getField(colName);
                // These field names are what fetchInit later hands to the record iterator.
                tbrBuilder.setFieldName(colName, colField);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Column " + colName + " -> field " + colField);
                }

                // set options for column overflow
                overflowOpts.clearHits(); // catch unused options
                // Overflow actions are applied only to non-LOB character and binary columns. For
                // any other column, a hit counted since clearHits raises an error naming the
                // com.oracle.bigdata.overflow parameter and the column.
                ColumnAttribute.OverflowOption.OverflowAction overflowAction =
                        overflowOpts.getAction(colName);
                if ((col.isCharacterType() || col.isBinaryType()) && !col.isLobType()) {
                    // Actions other than truncate and error add no overflow rule for the column.
                    switch (overflowAction) {
                        case truncate:
                            tbrBuilder.onOverflowTruncate(colName);
                            break;
                        case error:
                            tbrBuilder.onOverflowError(colName);
                            break;
                        default:
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Column : " + colName + " ," +
                                  "overflowAction : " + overflowAction);
                    }
                } else if (overflowOpts.getHits() > 0) {

                    throw new JXADException(JXADException.CODE.XADDOC,
                            HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_NOT_SUPPORTED_FOR_COLUMN,
                            "com.oracle.bigdata.overflow", colName);
                }

                // setnull, replace and reject each register a rule for the column; any other
                // action adds nothing.
                ColumnAttribute.ErrorOptionPair colErrPair = errorOpts.getAction(colName);
                switch (colErrPair.getAction()) {
                    case setnull:
                        tbrBuilder.onErrorSetNull(colName);
                       if (LOG.isDebugEnabled()) {
                        LOG.debug("Column : " + colName + " ," +
                                     "errorAction : setNull");
                      }
                        break;
                    case replace:
                        String replace = colErrPair.getReplace();
                        tbrBuilder.onErrorReplace(colName, replace);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Column : " + colName + ", " +
                                      "errorAction : replace, " +
                                      "value : " + replace);
                        }
                        break;
                    case reject:
                        tbrBuilder.onErrorReject(colName);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Column : " + colName + " ," +
                                      "errorAction : reject");
                        }
                }
            }
            try {
                // Builder failures are wrapped as XADDOC errors carrying the loader message.
                _tableRow = tbrBuilder.createTableRow();
            } catch (OraLoaderException ole) {
                throw new JXADException(JXADException.CODE.XADDOC, ole,
                                HSqlMessage.MSG.XADDOC_GENERAL,
                                "Error creating table row: " + ole.getMessage());
            }
            LOG.debug("...created table row");

        }
        return _tableRow;
    }

    /**
     * Maps one document column onto the TableBuilder call for its data type code. For character
     * types, charSetForm 1 selects the plain variant and 2 the N-prefixed one. Any other form or
     * type code throws an unchecked IllegalArgumentException, which getTable does not catch.
     */
    private static void addColumnToTableBuilder(TableBuilder table,
                                                ColType col) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("adding to TableBuilder");
            LOG.debug("name:        " + col.getName());
            LOG.debug("dataType:    " + col.getDataType());
            LOG.debug("dataSize:    " + col.getDataSize());
            LOG.debug("charSize:    " + col.getCharSize());
            LOG.debug("charSetForm: " + col.getCharSetForm());
            LOG.debug("precision:   " + col.getPrecision());
            LOG.debug("scale:       " + col.getScale());
            LOG.debug("isNull:      " + col.isIsNull());
        }

        // Oracle internal data type codes
        switch (col.getDataType()) {

            case 1: // VARCHAR2
                if (1 == col.getCharSetForm()) {
                    table.addVarchar2(col.getName(),
                                      col.getDataSize(),
                                      col.getCharSize());
                } else if (2 == col.getCharSetForm()) {
                    table.addNVarchar2(col.getName(),
                                       col.getDataSize(),
                                       col.getCharSize());
                } else {
                    throw new IllegalArgumentException(
                        "the col.getCharSetForm() value is invalid " +
                         col.getCharSetForm());
                }
                break;
            case 2: // NUMBER
                table.addNumber(col.getName(),
                                col.getPrecision(),
                                col.getScale());
                break;
            case 96: // CHAR
                if (1 == col.getCharSetForm()) {
                    table.addChar(col.getName(),
                                  col.getDataSize(),
                                  col.getCharSize());
                } else if (2 == col.getCharSetForm()) {
                    table.addNChar(col.getName(),
                                   col.getDataSize(),
                                   col.getCharSize());
                } else {
                    throw new IllegalArgumentException(
                        "the col.getCharSetForm() value is invalid " +
                        col.getCharSetForm());
                }
                break;
            case 100: // BINARY_FLOAT
                table.addBinaryFloat(col.getName());
                break;
            case 101: // BINARY_DOUBLE
                table.addBinaryDouble(col.getName());
                break;
            case 12: // DATE
                table.addDate(col.getName());
                break;
            case 180: // TIMESTAMP
                table.addTimestamp(col.getName(), col.getScale());
                break;
            case 181: // TIMESTAMP WITH TIME ZONE
                table.addTimestampTimezone(col.getName(), col.getScale());
                break;
            case 231: // TIMESTAMP WITH LOCAL TIME ZONE
                table.addTimestampLocalTimezone(col.getName(),
                                                col.getScale());
                break;
            case 182: // INTERVAL YEAR TO MONTH
                // Year-to-month intervals use only the precision, while day-to-second intervals
                // use both precision and scale.
                table.addIntervalYM(col.getName(), col.getPrecision());
                break;
            case 183: // INTERVAL DAY TO SECOND
                table.addIntervalDS(col.getName(),
                                    col.getPrecision(),
                                    col.getScale());
                break;
            case 23: // RAW
                table.addRaw(col.getName(), col.getDataSize());
                break;
            case 113: // BLOB
                table.addBlob(col.getName());
                break;
            case 112: // CLOB
                if (1 == col.getCharSetForm()) {
                    table.addClob(col.getName());
                } else if (2 == col.getCharSetForm()) {
                    table.addNClob(col.getName());
                } else {
                    throw new IllegalArgumentException(
                        "the charsetForm value \"" + col.getCharSetForm() + "\" " +
                        "is invalid for column " + col.getName());
                }
                break;
            default:
                throw new IllegalArgumentException(
                    "the data type \"" + col.getDataType() + "\" " +
                    "is not supported for column " + col.getName());
        }
    }

    private DataPumpRowWriter getDPRowWriter()
        throws JXADException {
        // Created once from the cached table and shared by every fetch.
        if (null == _dpRowEncoder) {
            _dpRowEncoder =
                DataPumpRowWriter.getInstance(getTable(),
                                                          true);
        }
        return _dpRowEncoder;
    }

    private int getDPStreamMetasizeEstimate(int numCols) {
        final int NUM_COL_SIZE_ESTIMATE = 400;
        final int PER_COL_SIZE_ESTIMATE = 300;

        // Adds 400 bytes plus 300 per column, for example 3 columns give 400 + 900 = 1300;
        // multiplying by one leaves the sum unchanged.
        return 1 * (NUM_COL_SIZE_ESTIMATE + PER_COL_SIZE_ESTIMATE * numCols);
    }

    private static void logDPStreamMetadata(byte[] metaData) {

        // Arrays shorter than the two-byte header are not logged.
        if (metaData == null || metaData.length < 2) {
            return;
        }

        final int CHARSETID_NBYTES = 2;
        // The first two bytes are read as a big-endian unsigned id, for example bytes 0x01 and
        // 0x02 give (1 << 8) + 2 = 258. Masking with 0xff stops bytes above 0x7f from being
        // sign-extended.
        int nCharSetId = ((metaData[0] & 0xff) << 8) + (metaData[1] & 0xff);

        CharacterSet charSet = CharacterSet.make(nCharSetId);

        // Only the bytes after that two-byte id are decoded with the resulting character set.
        String metaDataStr =
            charSet.toStringWithReplacement(metaData, CHARSETID_NBYTES,
                                            metaData.length - CHARSETID_NBYTES);
        LOG.debug("stream meta charsetID: " + nCharSetId);
        LOG.debug(metaDataStr);
    }
}
