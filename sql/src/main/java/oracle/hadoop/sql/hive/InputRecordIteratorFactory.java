/*
 * Builds an iterator that reads the raw values of one Hive table split and turns each into an
 * input record whose columns are converted on demand. newIterator copies the partition's job
 * properties into the configuration, creates and initializes the partition's SerDe, and opens a
 * record reader through either the old (mapred) or the new (mapreduce) API, depending on the
 * split. InputRecordIterator deserializes each value with that SerDe. When the table is
 * partitioned, it pairs the row with partition column values parsed once in its constructor, and
 * it hands both to LazyInputRecord with a map from column name to transformation. Partition values
 * are parsed by helpers that look up Hive factory methods by reflection, and a value that is the
 * default partition or cannot be parsed gets an error transformation instead of a value.
 */
package oracle.hadoop.sql.hive;

import static oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.cachePartitionValues;
import static oracle.hadoop.loader.messages.OraLoaderMessage.getString;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import oracle.hadoop.loader.AbstractInputRecord;
import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.InputFieldTypeAdaptor;
import oracle.hadoop.loader.LazyInputRecord;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.AbstractTransformation;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.BytesWritableToByteBuffer;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.CachedValueTransform;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.CharToString;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.DecimalToString;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.HivePartitionValueStruct;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.SimplePrimitiveTransform;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.TYPE;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.UnionTransform;
import oracle.hadoop.loader.messages.OraLoaderMessage.MSG;
import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XadUtils.HIVE_DEFAULT_PARTITION_HANDLING;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceSplit;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.HadoopCompatibility;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.hive.serde2.lazy.objectinspector.primitive.LazyPrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.objectinspector.StandardUnionObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.UnionObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.util.ReflectionUtils;

/**
 *
 * InputRecordIteratorFactory
 *
 * This class contains methods to get an InputRecord iterator from
 * an hdfs file.
 */
public class InputRecordIteratorFactory {
    /**
     * Shared by the iterator and by the static transformation classes below, which also log
     * through it.
     */
    protected static final Log LOG =
            LogFactory.getLog(InputRecordIteratorFactory.class);

    /**
     * The input format class and the SerDe class are both loaded by name through conf. A
     * ClassNotFoundException for the input format reaches the caller unwrapped, while the SerDe's
     * is wrapped in an IOException by getSerDe.
     */
    public static Iterator<AbstractInputRecord> newIterator(Properties props,
                                                    Configuration conf,
                                                    XCatTableInfo tabInfo,
                                                    XCatPartInfo partInfo,
                                                    XCatSplit xcatSplit,
                                                    boolean reuseInputRecord,
                                                    String[] requiredFieldNames)
            throws IOException, InterruptedException, ClassNotFoundException {

        // This must run first: the SerDe is initialized with conf, and the input format and
        // JobConf are built from it, so the partition's job properties only reach them if they are
        // applied before.
        augmentConf(conf, tabInfo, partInfo);

        SerDe serde = getSerDe(conf, partInfo);

        InputFormat fmt;
        
        // The cast is unchecked. The same class object is later used as an old-API InputFormat in
        // one branch and cast to a new-API InputFormat in the other, so its API must match the
        // kind of split, or a ClassCastException follows.
        Class<? extends InputFormat> inputFormatClass =
                (Class<? extends InputFormat>) conf.getClassByName(
                        partInfo.getInputFormatClassName());

        Iterator<Writable> rrValItr;

        // The split kind picks the reader API; xcatSplit must be an XCatMapredSplit when this is
        // true and an XCatMapreduceSplit otherwise, since both branches cast without checking.
        if (xcatSplit.isMapred()) {
            InputSplit split = ((XCatMapredSplit) xcatSplit).getBaseSplit();
            // The JobConf is built from the already augmented conf, so the input format sees the
            // partition's job properties too.
            JobConf jf = new JobConf(conf);
            fmt = ReflectionUtils.newInstance(inputFormatClass, jf);
            // create the record reader
            RecordReader rr = fmt.getRecordReader(split, jf, Reporter.NULL);
            rrValItr = new MapredRecordReaderValIterator(rr);
        } else {
            org.apache.hadoop.mapreduce.InputFormat inputFormat =
                    (org.apache.hadoop.mapreduce.InputFormat)
                    ReflectionUtils.newInstance(inputFormatClass, conf);
            XCatMapreduceSplit mrSplit = (XCatMapreduceSplit)xcatSplit;
            org.apache.hadoop.mapreduce.InputSplit baseSplit =
                                                    mrSplit.getBaseSplit();
            // create and initialize the record reader
            TaskAttemptContext taContext =
                HadoopCompatibility.makeTaskAttemptContext(conf, new TaskAttemptID());
            org.apache.hadoop.mapreduce.RecordReader rr =
                        inputFormat.createRecordReader(baseSplit, taContext);
            // In the new API a reader from createRecordReader is not ready to read until
            // initialize is called with the split and context.
            rr.initialize(baseSplit, taContext);
            rrValItr = new MapreduceRecordReaderValIterator(rr);
        }

        // Both branches reduce the reader to an iterator of Writable values, so the record
        // iterator works the same for either API.
        return new InputRecordIterator(props,
                                       conf,
                                       tabInfo,
                                       partInfo,
                                       serde,
                                       rrValItr,
                                       reuseInputRecord,
                                       requiredFieldNames);
    }

    /**
     * Writes every partition job property into conf in place, overwriting any key of the same
     * name, so the caller's configuration object keeps the changes. An empty property map leaves
     * conf untouched.
     */
    static void augmentConf(Configuration conf,
                            XCatTableInfo tabInfo,
                            XCatPartInfo partInfo) {
        Map<String, String> jobProperties = partInfo.getJobProperties();
        for (Entry<String,String> e:jobProperties.entrySet()) {
            conf.set(e.getKey(), e.getValue());
        }
    }

    /**
     * Turns each Writable from the reader into an AbstractInputRecord. The constructor fixes the
     * row inspector and the per-column transformations once, and next() only deserializes and
     * wraps each value.
     */
    private static class InputRecordIterator
        implements Iterator<AbstractInputRecord> {
        /**
         * When true, one LazyInputRecord is created and only its inner object is swapped on later
         * calls, so a returned record is only valid until the next call. When false, each row is
         * copied and wrapped in a new record.
         */
        private final boolean reuseInputRecord;
        /**
         * True when the table's partition schema has at least one column. It decides whether rows
         * are paired with the cached partition values.
         */
        private final boolean partitioned;

        /**
         * Holds the record returned last; in reuse mode the same instance is handed out again on
         * every call.
         */
        private LazyInputRecord lazyInputRecord;
        private final Iterator<Writable> rrValIterator;
        /**
         * Keyed by column name for both data and partition columns. Partition entries are put
         * after the data fields, so a partition column with the same name as a data field replaces
         * that field's entry.
         */
        private final Map<String, AbstractTransformation> transfMap;
        private final SerDe serDe;
        /**
         * Cloned in the constructor, so later changes to the caller's array do not reach the
         * records.
         */
        final String[] requiredFieldNames;

        // [0] = deserialized row, [1] = cached partition values
        private Object[] array = new Object[2];
        /**
         * Starts as the SerDe's inspector and is replaced by a union inspector that also covers
         * the partition columns when the table is partitioned.
         */
        private StructObjectInspector structObjectInspector = null;
        /**
         * Only set when records are not reused, because only the copying path in next() needs an
         * inspector for standard objects.
         */
        protected StructObjectInspector std_structObjectInspector = null;

        /**
         * The order of steps matters: data field transformations are registered first, partition
         * values are parsed and their transformations added, and only then is the row inspector
         * widened and, if needed, converted to a standard inspector.
         */
        public InputRecordIterator(Properties props,
                                   Configuration conf,
                                   XCatTableInfo tabInfo,
                                   XCatPartInfo partInfo,
                                   SerDe serDe,
                                   Iterator<Writable> rrValIterator,
                                   boolean reuseInputRecord,
                                   String[] requiredFieldNames)
            throws IOException, InterruptedException {

            this.reuseInputRecord = reuseInputRecord;
            this.rrValIterator = rrValIterator;
            this.serDe = serDe;
            this.requiredFieldNames = requiredFieldNames.clone();

            ObjectInspector objInspector = null;
            try {
                objInspector = serDe.getObjectInspector();
            } catch (SerDeException e) {
                throw new IOException("Error getting serde's object inspector");
            }

            // Columns are found by field name, which only a struct inspector provides, so any
            // other top-level category is rejected.
            if (objInspector.getCategory() != ObjectInspector.Category.STRUCT) {
                throw new IOException("Can only deserialize struct types, but " +
                    "got: " + objInspector.getTypeName());
            }
            this.structObjectInspector = (StructObjectInspector) objInspector;
            List<? extends StructField> fields =
                structObjectInspector.getAllStructFieldRefs();

            final List<String> pCols =
                    tabInfo.getPartitionSchema().getFieldNames();
            final int numPartitionCols = pCols.size();
            // The count comes from the table's partition schema, while the values themselves come
            // from partInfo below.
            this.partitioned = (numPartitionCols > 0) ? true : false;
            final int numNonPartCols = fields.size();
            // Sized for both non-partition and partition columns to avoid resizing
            final int size = numNonPartCols + numPartitionCols;
            transfMap = new HashMap<String, AbstractTransformation>(size);
            // Each data field gets a transformation chosen from its field inspector's category and
            // type name.
            for (StructField f : fields) {
                String fname = f.getFieldName();
                ObjectInspector fOI = f.getFieldObjectInspector();
                if (LOG.isDebugEnabled()) {
                    String typeName = fOI.getTypeName();
                    LOG.debug("StructObjInsp field" + transfMap.size() + ": " +
                              fname + '\t' + typeName);
                }
                transfMap.put(fname, getTransformationForHiveType(fOI));
            }
          if (partitioned) {
                List<Object> parsedObjectList =
                        new ArrayList<Object>(numPartitionCols);
                List<ObjectInspector> poiList =
                        new ArrayList<ObjectInspector>(numPartitionCols);
                //Used to conform to existing definition of default partition
                String defaultPartitionName =
                        HiveUtils.getHiveDefaultPartitionName(conf);
                // The handling mode is read from props; a JXADException from reading it is
                // rethrown as an IOException.
                final HIVE_DEFAULT_PARTITION_HANDLING defaultPartitionHandling;
                try {
                    defaultPartitionHandling =
                            XadUtils.getHiveDefaultPartitionHandling(props);
                } catch (JXADException e) {
                    throw new IOException(e);
                }
                // pCols comes from the same partition schema, so parsedObjectList and poiList end
                // up in pCols order. This matters because the standard struct inspector below
                // pairs names and inspectors by position.
                for (XCatFieldSchema fs: tabInfo.getPartitionSchema().getFields()) {
                    String hivePTypeStr = fs.getTypeString();
                    String columnName = fs.getName();
                    // The value is looked up by column name. Under REPLACE handling it is compared
                    // with equals, so it must not be null there.
                    String partitionValueString =
                            partInfo.getPartitionValue(columnName);
                    final HivePartitionValueStruct pStruct =
                     createHivePartitionValueStruct(hivePTypeStr, partitionValueString,
                                                    defaultPartitionHandling,
                                                    defaultPartitionName);
                    parsedObjectList.add(pStruct.object);
                    poiList.add(pStruct.objectInspector);
                    //Partition Transform
                    AbstractTransformation pTransform = pStruct.transformation;
                    // Only a value that parsed normally arrives with a null transformation.
                    // Default-partition and unparsable values already carry the error
                    // transformation, which is kept.
                    if (null == pTransform) {
                      pTransform = getTransformationForHiveType(pStruct.objectInspector);
                    }
                    transfMap.put(columnName, pTransform);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Before cache partition values");
                    logTransformationMap(transfMap);
                }
                // transfMap is passed in here, so the map logged at the end of the constructor can
                // differ from the one logged just before this call.
                cachePartitionValues(pCols, poiList, parsedObjectList,
                                     transfMap,
                                     SimplePrimitiveTransform.getInstance(TYPE.UNKNOWN));

                StructObjectInspector pOI =
                        ObjectInspectorFactory.getStandardStructObjectInspector(pCols, poiList);
                // array[1] is set once and shared by every row; next() only replaces array[0].
                array[1] = parsedObjectList;

                // The union inspector exposes the SerDe's fields followed by the partition fields,
                // matching the two-element array layout of each row object. For example, data
                // columns a and b with partition column ds give fields a, b, ds.
                List<StructObjectInspector> umbrellaList = new ArrayList<StructObjectInspector>(2);
                umbrellaList.add(structObjectInspector);
                umbrellaList.add(pOI);

                structObjectInspector =
                        ObjectInspectorFactory.getUnionStructObjectInspector(umbrellaList);
            }

            // The standard inspector describes the copies made in next(), which no longer depend
            // on the SerDe's lazy objects.
            if (!reuseInputRecord) {
                std_structObjectInspector =
                        (StructObjectInspector) ObjectInspectorUtils.getStandardObjectInspector(structObjectInspector);
            }
            if (LOG.isDebugEnabled()) {
                logTransformationMap(transfMap);
            }
        }

        //Pairs the deserialized row with the cached partition values
        private Object prepareDeserializedInputValue(Object deserObj) {
            if (!partitioned) {
                return deserObj;
            } else {
                array[0] = deserObj;
                return array;
            }
        }

        @Override
        public AbstractInputRecord next() {
            // hasNext() is not checked here; what happens past the end depends on the reader's
            // value iterator.
            Writable rrValue = rrValIterator.next();
            try {
                Object deserObj =
                        prepareDeserializedInputValue(serDe.deserialize(rrValue));
                // In reuse mode a new record is only built on the first call; after that the
                // existing record gets the new row object.
                if (lazyInputRecord != null && reuseInputRecord) {
                    lazyInputRecord.setInnerDeserializedObject(deserObj);
                } else {
                    Object value = deserObj;
                    StructObjectInspector ins = structObjectInspector;
                    if (!reuseInputRecord) {
                        // The copy detaches the record from objects the SerDe and the shared array
                        // reuse, so a record stays valid after later calls.
                        value = copyToStandardObject(deserObj, structObjectInspector);
                        ins = std_structObjectInspector;
                    }
                    lazyInputRecord =
                            new LazyInputRecord(value, ins, transfMap,
                                                requiredFieldNames);
                }
            } catch (SerDeException e) {
                // Iterator.next cannot throw checked exceptions, so SerDe and loader failures are
                // rethrown unchecked with their cause.
                throw new RuntimeException(e);
            } catch (OraLoaderException oe) {
                throw new RuntimeException(oe);
            }
            return lazyInputRecord;
        }

        /**
         * ObjectInspectorUtils.copyToStandardObject, except that a union, also inside a struct,
         * list or map, keeps its tag as a StandardUnion, as getStandardObjectInspector describes it.
         */
        private static Object copyToStandardObject(Object o, ObjectInspector oi) {
            if (o == null) {
                return null;
            }
            switch (oi.getCategory()) {
                case UNION:
                    UnionObjectInspector uoi = (UnionObjectInspector) oi;
                    byte tag = uoi.getTag(o);
                    return new StandardUnionObjectInspector.StandardUnion(tag,
                            copyToStandardObject(uoi.getField(o), uoi.getObjectInspectors().get(tag)));
                case STRUCT:
                    StructObjectInspector soi = (StructObjectInspector) oi;
                    List<Object> struct = new ArrayList<Object>();
                    for (StructField f : soi.getAllStructFieldRefs()) {
                        struct.add(copyToStandardObject(soi.getStructFieldData(o, f),
                                f.getFieldObjectInspector()));
                    }
                    return struct;
                case LIST:
                    ListObjectInspector loi = (ListObjectInspector) oi;
                    List<Object> list = new ArrayList<Object>();
                    for (int i = 0; i < loi.getListLength(o); i++) {
                        list.add(copyToStandardObject(loi.getListElement(o, i),
                                loi.getListElementObjectInspector()));
                    }
                    return list;
                case MAP:
                    MapObjectInspector moi = (MapObjectInspector) oi;
                    Map<Object, Object> map = new HashMap<Object, Object>();
                    for (Entry<?, ?> e : moi.getMap(o).entrySet()) {
                        map.put(copyToStandardObject(e.getKey(), moi.getMapKeyObjectInspector()),
                                copyToStandardObject(e.getValue(), moi.getMapValueObjectInspector()));
                    }
                    return map;
                default:
                    return ObjectInspectorUtils.copyToStandardObject(o, oi);
            }
        }

        @Override
        public boolean hasNext() {
            // Delegates to the reader iterator, so the end of the split ends this iterator.
            return rrValIterator.hasNext();
        }

        @Override
        public void remove() {
            // Records come from a read-only split, so removal is refused.
            throw new UnsupportedOperationException();
        }

       /**
        * Primitive types are mapped by type name, while maps, lists and structs all become JSON
        * text. A union is handled recursively: for example, uniontype<int,string> yields a
        * UnionTransform holding the INTEGER transform and ToWritable.TEXT_INSTANCE in tag order.
        * Any other category throws IllegalArgumentException.
        */
       static AbstractTransformation getTransformationForHiveType(ObjectInspector oi) {

            switch (oi.getCategory()) {
                case PRIMITIVE:
                    return getTransformationForPrimitiveHiveType(oi.getTypeName());
                case MAP:
                case LIST:
                case STRUCT:
                    return ToJSONString.INSTANCE;
                case UNION:
                    UnionObjectInspector uoi = (UnionObjectInspector)oi;
                    List<? extends ObjectInspector> allObjInspectors =
                                                     uoi.getObjectInspectors();
                    AbstractTransformation [] transformations =
                            new AbstractTransformation[allObjInspectors.size()];
                    // Starting at -1 with a pre-increment puts the first member at index 0,
                    // keeping transformations in the inspector's tag order.
                    int i = -1;
                    for (ObjectInspector oiElement: allObjInspectors) {
                        transformations[++i] = getTransformationForHiveType(oiElement);
                    }
                    return new UnionTransform(transformations);
                default:
                    throw new IllegalArgumentException(getString(
                            MSG.HIVE_COL_TYPE_NOT_SUPPORTED,
                            new Object[]{oi.getTypeName() + " (" + oi.getCategory() + ')'}));
            }
        }

        /**
         * Exact names are compared ignoring case, but decimal, char and varchar are matched by a
         * case-sensitive prefix so that parameterized names fit. For example, "decimal(10,2)"
         * gives DecimalToString and "varchar(20)" gives CharToString. bigint maps to
         * TYPE.BIGDECIMAL. A name that matches nothing throws IllegalArgumentException with the
         * type name in the message.
         */
        static AbstractTransformation getTransformationForPrimitiveHiveType(String hTypeStr) {
            if (hTypeStr.toLowerCase().equalsIgnoreCase("int")) {
                return SimplePrimitiveTransform.getInstance(TYPE.INTEGER);
            } else if (hTypeStr.toLowerCase().equalsIgnoreCase("smallint")) {
                return SimplePrimitiveTransform.getInstance(TYPE.SHORT);
            } else if (hTypeStr.toLowerCase().equalsIgnoreCase("bigint")) {
                return SimplePrimitiveTransform.getInstance(TYPE.BIGDECIMAL);
            } else if (hTypeStr.toLowerCase().equalsIgnoreCase("tinyint")) {
                return SimplePrimitiveTransform.getInstance(TYPE.BYTE);
            } else if (hTypeStr.equalsIgnoreCase("double")) {
                    return SimplePrimitiveTransform.getInstance(TYPE.DOUBLE);
            } else if (hTypeStr.equalsIgnoreCase("float")) {
                    return SimplePrimitiveTransform.getInstance(TYPE.FLOAT);
            } else if (hTypeStr.equalsIgnoreCase("boolean")) {
                    return SimplePrimitiveTransform.getInstance(TYPE.BOOLEAN);
            } else if (hTypeStr.equalsIgnoreCase("timestamp")) {
                    return SimplePrimitiveTransform.getInstance(TYPE.TIMESTAMP);
            } else if (hTypeStr.equalsIgnoreCase("date")) {
                return SimplePrimitiveTransform.getInstance(TYPE.DATE);
            } else if (hTypeStr.equalsIgnoreCase("string")) {
                return ToWritable.TEXT_INSTANCE;
            } else if (hTypeStr.startsWith("decimal")) {
                return DecimalToString.INSTANCE;
            } else if (hTypeStr.startsWith("char") || hTypeStr.startsWith("varchar")) {
                return CharToString.INSTANCE;
            } else if (hTypeStr.equalsIgnoreCase("binary")) {
                return BytesWritableToByteBuffer.INSTANCE;
            } else {
                throw new IllegalArgumentException(getString(
                        MSG.HIVE_COL_TYPE_NOT_SUPPORTED,
                        new Object[]{hTypeStr}));
            }
        }
    }

    /**
     * Returns the primitive's writable form, for example a Text for a Hive string, and null for a
     * value whose inspector is not primitive.
     */
    public static class ToWritable extends AbstractTransformation {
        public ToWritable(TYPE itype) {
            super(itype);
        }

        public static final ToWritable TEXT_INSTANCE =
                new ToWritable(TYPE.TEXT);

        @Override
        public Object transform(ObjectInspector objectInspector, Object obj) {
            if (objectInspector instanceof PrimitiveObjectInspector) {
                PrimitiveObjectInspector poi =
                        (PrimitiveObjectInspector) objectInspector;
                return poi.getPrimitiveWritableObject(obj);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ignoring hive value with non-PrimitiveObjectInspector");
            }
            return null;
        }
    }
    /**
     * Renders any value as JSON text through its inspector and reports TYPE.STRING, which is why
     * it serves for maps, lists and structs.
     */
    public static class ToJSONString extends AbstractTransformation  {
        public ToJSONString() {
            super(TYPE.STRING);
        }
        public static final ToJSONString INSTANCE = new ToJSONString();
        @Override
        public Object transform(ObjectInspector objectInspector, Object obj) {
            return SerDeUtils.getJSONString(obj, objectInspector);
        }
    }

    /**
     * The class is resolved through conf and instantiated with ReflectionUtils, which hands conf
     * to configurable instances. It is then initialized with the partition's SerDe properties. A
     * missing class and any SerDeException or RuntimeException during initialize all reach the
     * caller as an IOException with the cause attached.
     */
    private static SerDe getSerDe(Configuration conf,
                                  XCatPartInfo partitionInfo)
            throws IOException, InterruptedException {

        Class<? extends SerDe> serDeClass;
        try {
            // The cast is unchecked; a class that is not a SerDe only fails when it is used.
            serDeClass = (Class<? extends SerDe>)
                conf.getClassByName(partitionInfo.getSerdeClassName());
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }

        SerDe serDe = ReflectionUtils.newInstance(serDeClass, conf);
        try {
            serDe.initialize(conf, partitionInfo.getSerDeProperties());
        } catch (SerDeException e) {
            StringBuilder errorString = new StringBuilder();
            errorString.append("Error initializing serde");
            throw new IOException(errorString.toString(), e);
        } catch (RuntimeException e) {
            StringBuilder errorString = new StringBuilder();
            errorString.append("Error initializing serde");
            throw new IOException(errorString.toString(), e);
        }
        return serDe;
    }

    /**
     * Parses the type string and tests its category: for example "int" gives true and "array<int>"
     * gives false. A malformed type string fails inside TypeInfoUtils.
     */
    private static boolean isHivePrimitiveColumnType(final String tSchemaStr) {
        TypeInfo typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(tSchemaStr);
        return (typeInfo.getCategory() == Category.PRIMITIVE);
    }

    /**
     * Logs only each transformation's class name. Callers check isDebugEnabled before calling, so
     * the loop is skipped when debug is off.
     */
    private static void logTransformationMap(final Map<String,AbstractTransformation> transfMap) {
        for (Map.Entry<String,AbstractTransformation> e : transfMap.entrySet()) {
            LOG.debug(e.getKey() + "->" + e.getValue().getClass().getName());
        }
    }
    /**
     * Partition values are plain strings, so no escaping is requested and the escape byte is
     * unused.
     */
    private static PrimitiveObjectInspector getPrimitiveObjectInspector(String typeString)
            throws IOException {
        //Call through, not escaped and no escape character
        return getPrimitiveObjectInspector(typeString, false, (byte) 0);
    }
    /**
     * Two known signatures of the lazy factory method are tried through reflection: first the one
     * taking a PrimitiveTypeInfo, then the one taking a PrimitiveCategory. The fallback passes
     * only the category, so type parameters such as the length in varchar(10) are not passed on.
     */
    private static PrimitiveObjectInspector getPrimitiveObjectInspector(String typeString,
                                                         boolean escaped,
                                                         byte escapeChar)
            throws IOException {
        PrimitiveTypeInfo pti = getHivePrimitiveTypeInfo(typeString);

        PrimitiveObjectInspector poi = null;
        //Nested Try/Catch to support both known factory method signatures
        try {
            try {
                //Signature taking a PrimitiveTypeInfo
                Method getLazyPrimitiveObjectInspectorMethod = LazyPrimitiveObjectInspectorFactory.class.getDeclaredMethod(
                        "getLazyObjectInspector",
                        PrimitiveTypeInfo.class,
                        boolean.class,
                        byte.class
                );
                // The receiver is null because the factory method is static.
                poi = (PrimitiveObjectInspector) getLazyPrimitiveObjectInspectorMethod.invoke(
                        null,
                        pti,
                        escaped,
                        escapeChar
                );
            } catch (NoSuchMethodException nsme) {
                //Fall back to the signature taking a PrimitiveCategory
                Method getLazyPrimitiveObjectInspectorMethod = LazyPrimitiveObjectInspectorFactory.class.getDeclaredMethod(
                        "getLazyObjectInspector",
                        PrimitiveCategory.class,
                        boolean.class,
                        byte.class
                );
                // The category is taken from the same type info, so both paths describe the same
                // primitive type.
                PrimitiveCategory pCat = pti.getPrimitiveCategory();
                poi = (PrimitiveObjectInspector) getLazyPrimitiveObjectInspectorMethod.invoke(
                        null,
                        pCat,
                        escaped,
                        escapeChar
                );
            }
        } catch (NoSuchMethodException e) {
            throw new IOException("Could not invoke " +
                                  "LazyPrimitiveObjectInspectorFactory.getLazyObjectInspector: no known signature found");
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        } catch (InvocationTargetException e) {
            throw new IOException(e);
        }
        return poi;
    }

    /**
     * Resolves TypeInfoFactory.getPrimitiveTypeInfo(String) by reflection and casts its result.
     * Lookup, access and invocation failures all become an IOException with the cause attached.
     */
    private static PrimitiveTypeInfo getHivePrimitiveTypeInfo(String typeString)
            throws IOException {
        try {
            Method getPrimitiveTypeInfo = TypeInfoFactory.class.getDeclaredMethod(
                    "getPrimitiveTypeInfo", String.class
            );
            return (PrimitiveTypeInfo)getPrimitiveTypeInfo.invoke(null,
                                                                  typeString);

        } catch (NoSuchMethodException e) {
            throw new IOException(e);
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        } catch (InvocationTargetException e) {
            throw new IOException(e);
        }
    }

    /**
     * There are three outcomes. Under REPLACE, a value equal to the default partition name gives
     * the declared type's inspector, no object and the ERROR transform. Otherwise the string is
     * parsed by HiveToAvroInputFormat: a parsed object is returned as is, possibly with a null
     * transformation, and an unparsable one keeps the inspector but gets the ERROR transform.
     */
    public static HivePartitionValueStruct createHivePartitionValueStruct(String hiveTypeString,
                                                                          String partitionValueString,
                                                                          HIVE_DEFAULT_PARTITION_HANDLING defaultPartitionHandling,
                                                                          String defaultPartitionString)
            throws IOException {
        // The match is exact and case-sensitive. Under any other handling mode the default
        // partition name falls through and is parsed like an ordinary value.
        if (defaultPartitionHandling == HIVE_DEFAULT_PARTITION_HANDLING.REPLACE &&
                partitionValueString.equals(defaultPartitionString)) {
            //Default partition: no value, only the object inspector and an error transform
            PrimitiveObjectInspector poi = getPrimitiveObjectInspector(hiveTypeString);
            return new HivePartitionValueStruct(
                    poi,
                    null,
                    CachedValueTransform.getInstance(TYPE.ERROR)
            );
        }
        //Call with String payload
        HivePartitionValueStruct hstruct =
                HiveToAvroInputFormat.createHivePartitionValueStruct(hiveTypeString,
                                                                     partitionValueString);

        // Returning the struct unchanged keeps any transformation the parser chose; a null one is
        // filled in by the callers.
        if (null != hstruct.object) {
            return hstruct;
        }
        //Value could not be parsed from the String payload
        return new HivePartitionValueStruct(
                hstruct.objectInspector,
                null,
                CachedValueTransform.getInstance(TYPE.ERROR)
        );
    }

    //Create a single InputField instance to ease transformations of partitionValueStruct.object
    public static InputField getHivePartitionValueInputField(String hiveTypeString,
                                                             String partitionValueString,
                                                             HIVE_DEFAULT_PARTITION_HANDLING defaultPartitionHandling,
                                                             String defaultPartitionString)
            throws IOException, OraLoaderException {
        // Uses the same parsing and transformation choice as the iterator constructor, but for one
        // value at a time. For example, an int column with value "7" gets the INTEGER
        // SimplePrimitiveTransform, and a default partition under REPLACE gets the ERROR transform
        // applied to a null object.
        HivePartitionValueStruct pvs = createHivePartitionValueStruct(
                hiveTypeString,
                partitionValueString,
                defaultPartitionHandling,
                defaultPartitionString
        );
        AbstractTransformation pTransform = pvs.transformation;
        if (null == pTransform) {
            pTransform = InputRecordIterator.getTransformationForHiveType(pvs.objectInspector);
        }
        // Unlike data rows, which are converted lazily, the transformation runs right away here,
        // and the field type comes from the transformation's TYPE. A failure from the type lookup
        // reaches the caller as an OraLoaderException.
        return new InputField(
                pTransform.transform(pvs.objectInspector, pvs.object),
                InputFieldTypeAdaptor.getInputFieldType(pTransform.getType())
        );
    }
}
