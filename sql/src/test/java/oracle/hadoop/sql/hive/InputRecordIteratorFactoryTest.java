package oracle.hadoop.sql.hive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.loader.AbstractInputRecord;
import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.sql.xcat.common.XCatStorageHandler;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat;
import org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextInputFormat;
import org.junit.Test;

/**
 * A LazySimpleSerDe row of a partitioned text table, read through the records newIterator builds.
 */
public class InputRecordIteratorFactoryTest
{
    // name, Hive type, text in the file (or partition value), expected InputField type and value
    private static final Object[][] COLUMNS = {
        {"i", "int", "7", InputField.TYPE.INTEGER, 7},
        {"si", "smallint", "-3", InputField.TYPE.SHORT, (short) -3},
        {"ti", "tinyint", "2", InputField.TYPE.BYTE, (byte) 2},
        {"bi", "bigint", "9000000000", InputField.TYPE.BIGDECIMAL, new BigDecimal("9000000000")},
        {"d", "double", "1.5", InputField.TYPE.DOUBLE, 1.5d},
        {"f", "float", "2.25", InputField.TYPE.FLOAT, 2.25f},
        {"dec", "decimal(10,2)", "12.50", InputField.TYPE.STRING, "12.5"},
        {"s", "string", "hello", InputField.TYPE.TEXT, new Text("hello")},
        {"c", "char(5)", "ab", InputField.TYPE.STRING, "ab   "},
        {"vc", "varchar(10)", "xyz", InputField.TYPE.STRING, "xyz"},
        {"bo", "boolean", "true", InputField.TYPE.BOOLEAN, true},
        {"dt", "date", "2020-01-31", InputField.TYPE.DATE, Date.valueOf("2020-01-31")},
        {"ts", "timestamp", "2020-01-31 10:11:12.5", InputField.TYPE.TIMESTAMP,
         Timestamp.valueOf("2020-01-31 10:11:12.5")},
        // base64 of 1,2,3; the BytesWritable behind it holds more bytes than are valid
        {"bin", "binary", "AQID", InputField.TYPE.BYTES, new byte[] {1, 2, 3}},
        {"arr", "array<int>", "1\u00022", InputField.TYPE.STRING, "[1,2]"},
        {"u", "uniontype<int,string>", "1\u0002world", InputField.TYPE.TEXT, new Text("world")},
        // partition columns: a good value is parsed with its type, a bad one is an error
        {"p", "int", "42", InputField.TYPE.INTEGER, 42},
        {"q", "date", "someday", InputField.TYPE.ERROR, null},
    };
    private static final int DATA_COLUMNS = 16;

    @Test
    public void recordsReadFieldsWithTheTransformationOfTheirHiveType() throws Exception
    {
        List<XCatFieldSchema> data = new ArrayList<XCatFieldSchema>();
        List<XCatFieldSchema> partition = new ArrayList<XCatFieldSchema>();
        Map<String, String> partitionValues = new HashMap<String, String>();
        StringBuilder line = new StringBuilder();
        String[] names = new String[COLUMNS.length];
        for (int i = 0; i < COLUMNS.length; i++)
        {
            Object[] c = COLUMNS[i];
            names[i] = (String) c[0];
            boolean partKey = i >= DATA_COLUMNS;
            (partKey ? partition : data).add(new XCatFieldSchema(names[i], (String) c[1], null, partKey));
            if (partKey)
            {
                partitionValues.put(names[i], (String) c[2]);
            }
            else
            {
                line.append(i == 0 ? "" : "\u0001").append(c[2]);
            }
        }
        File file = new File("target/iterator_factory/part-0").getAbsoluteFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));

        Properties serdeProps = new Properties();
        StringBuilder cols = new StringBuilder();
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < DATA_COLUMNS; i++)
        {
            cols.append(i == 0 ? "" : ",").append(COLUMNS[i][0]);
            types.append(i == 0 ? "" : ":").append(COLUMNS[i][1]);
        }
        serdeProps.setProperty("columns", cols.toString());
        serdeProps.setProperty("columns.types", types.toString());

        XCatTableInfo table = new XCatTableInfo("default", "t", "u", "MANAGED_TABLE",
                new XCatSchema(data), new XCatSchema(partition), null);
        XCatPartInfo part = new XCatPartInfo(new XCatSchema(partition),
                new XCatStorageHandler(TextInputFormat.class, HiveIgnoreKeyTextOutputFormat.class,
                                       LazySimpleSerDe.class),
                Arrays.asList(file.getParent()), new Properties(), new HashMap<String, String>(), table);
        part.setSerDeProperties(serdeProps);
        part.setPartitionValues(partitionValues);
        FileSplit split = new FileSplit(new Path(file.toURI()), 0, file.length(), (String[]) null);

        // lazy record evaluation (the default) reads the SerDe's own lazy row; otherwise the
        // record reads a standard copy of it, in which a union keeps its tag
        for (boolean lazy : new boolean[] {true, false})
        {
            Iterator<AbstractInputRecord> records = InputRecordIteratorFactory.newIterator(
                    new Properties(), new Configuration(), table, part, new XCatMapredSplit(0, split),
                    lazy, names);
            AbstractInputRecord record = records.next();
            assertFalse(records.hasNext());
            for (int i = 0; i < COLUMNS.length; i++)
            {
                for (InputField f : new InputField[] {record.get(i), record.get(names[i])})
                {
                    assertEquals(names[i], COLUMNS[i][3], f.getType());
                    if (f.getValue() instanceof byte[])
                    {
                        assertArrayEquals(names[i], (byte[]) COLUMNS[i][4], f.getBytes());
                    }
                    else
                    {
                        assertEquals(names[i], COLUMNS[i][4], f.getValue());
                    }
                }
            }
            try
            {
                record.get("nope");
                fail("unknown field read");
            }
            catch (OraLoaderException e)
            {
                assertEquals(OraLoaderException.CODE.PARSE_ERROR, e.getCode());
                assertTrue(e.getMessage(), e.getMessage().startsWith(
                        "field \"nope\" not found in input fields \"i\", \"si\", "));
            }
        }
    }

    @Test
    public void parquetFieldsAreFoundByColumnNamesInAnyCase() throws Exception
    {
        File dir = new File("target/iterator_factory_parquet").getAbsoluteFile();
        FileUtil.fullyDelete(dir);
        Path file = new Path(new File(dir, "part-0").toURI());
        Properties serdeProps = new Properties();
        serdeProps.setProperty("columns", "id,name");
        serdeProps.setProperty("columns.types", "int:string");
        ParquetHiveSerDe serDe = new ParquetHiveSerDe();
        serDe.initialize(new Configuration(), serdeProps);
        StructObjectInspector rowInspector = ObjectInspectorFactory.getStandardStructObjectInspector(
                Arrays.asList("id", "name"), Arrays.<ObjectInspector>asList(
                        PrimitiveObjectInspectorFactory.javaIntObjectInspector,
                        PrimitiveObjectInspectorFactory.javaStringObjectInspector));
        FileSinkOperator.RecordWriter writer = new MapredParquetOutputFormat().getHiveRecordWriter(
                new JobConf(), file, ArrayWritable.class, false, serdeProps, null);
        writer.write(serDe.serialize(Arrays.asList(1, "Ada"), rowInspector));
        writer.write(serDe.serialize(Arrays.asList(2, "Grace"), rowInspector));
        writer.close(false);

        List<XCatFieldSchema> data = Arrays.asList(new XCatFieldSchema("id", "int", null, false),
                new XCatFieldSchema("name", "string", null, false));
        XCatSchema noPartitions = new XCatSchema(new ArrayList<XCatFieldSchema>());
        XCatTableInfo table = new XCatTableInfo("default", "pq", "u", "MANAGED_TABLE",
                new XCatSchema(data), noPartitions, null);
        XCatPartInfo part = new XCatPartInfo(noPartitions,
                new XCatStorageHandler(MapredParquetInputFormat.class, MapredParquetOutputFormat.class,
                                       ParquetHiveSerDe.class),
                Arrays.asList(dir.getPath()), new Properties(), new HashMap<String, String>(), table);
        part.setSerDeProperties(serdeProps);
        long length = file.getFileSystem(new Configuration()).getFileStatus(file).getLen();
        Iterator<AbstractInputRecord> records = InputRecordIteratorFactory.newIterator(
                new Properties(), new Configuration(), table, part,
                new XCatMapredSplit(0, new FileSplit(file, 0, length, (String[]) null)),
                true, new String[] {"ID", "NAME"});
        List<String> rows = new ArrayList<String>();
        while (records.hasNext())
        {
            AbstractInputRecord record = records.next();
            rows.add(record.get(0).getValue() + " " + record.get("NAME").getValue());
        }
        assertEquals(Arrays.asList("1 Ada", "2 Grace"), rows);
    }
}
