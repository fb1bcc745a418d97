/*
 * Checks how HiveToAvroInputFormat parses Hive partition values from their type name and text, and
 * how cachePartitionValues replaces each partition column's transformation with one that serves a
 * fixed value. parsed unwraps a parsed value through its primitive ObjectInspector. field runs a
 * transformation and wraps the result in an InputField whose type comes from that transformation.
 * Text that fails to parse leaves a null object and an attached transformation that yields an
 * ERROR field.
 */
package oracle.hadoop.loader.lib.input;

import static org.junit.Assert.*;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.InputFieldTypeAdaptor;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.AbstractTransformation;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.HivePartitionValueStruct;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.SimplePrimitiveTransform;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.TYPE;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.junit.Test;

public class HiveToAvroInputFormatTest
{
    private static Object parsed(HivePartitionValueStruct s)
    {
        return ((PrimitiveObjectInspector) s.objectInspector).getPrimitiveJavaObject(s.object);
    }

    /**
     * The InputField type comes from t.getType() through InputFieldTypeAdaptor, not from the
     * value, so a cached BIGDECIMAL transformation gives a BIGDECIMAL field.
     */
    private static InputField field(AbstractTransformation t, ObjectInspector oi, Object o) throws Exception
    {
        return new InputField(t.transform(oi, o), InputFieldTypeAdaptor.getInputFieldType(t.getType()));
    }

    @Test
    public void partitionValuesParseWithTheirHiveType() throws Exception
    {
        HivePartitionValueStruct i = HiveToAvroInputFormat.createHivePartitionValueStruct("int", "7");
        HivePartitionValueStruct d = HiveToAvroInputFormat.createHivePartitionValueStruct("date", "2020-01-31");
        HivePartitionValueStruct s = HiveToAvroInputFormat.createHivePartitionValueStruct("string", "x y");
        assertEquals(7, parsed(i));
        assertEquals(Date.valueOf("2020-01-31"), parsed(d));
        assertEquals("x y", parsed(s));
        assertEquals("date", d.objectInspector.getTypeName());
        // Values that parse carry no transformation; only the failing ones below get one.
        assertNull(i.transformation);
        assertNull(d.transformation);
        assertNull(s.transformation);

        // Hive's lazy timestamp keeps a value for text it cannot parse; it must still count as bad
        for (String[] bad : new String[][] {{"int", "abc"}, {"timestamp", "soon"}})
        {
            HivePartitionValueStruct e = HiveToAvroInputFormat.createHivePartitionValueStruct(bad[0], bad[1]);
            assertEquals(bad[0], e.objectInspector.getTypeName());
            assertNull(Arrays.toString(bad), e.object);
            // Feeding the null object through the attached transformation must produce an ERROR
            // field with no value.
            InputField f = field(e.transformation, e.objectInspector, e.object);
            assertEquals(InputField.TYPE.ERROR, f.getType());
            assertNull(f.getValue());
        }
    }

    @Test
    public void cachedPartitionValuesAreTransformedOnce() throws Exception
    {
        List<String> names = Arrays.asList("n", "s", "bad");
        HivePartitionValueStruct n = HiveToAvroInputFormat.createHivePartitionValueStruct("bigint", "12");
        HivePartitionValueStruct s = HiveToAvroInputFormat.createHivePartitionValueStruct("string", "abc");
        HivePartitionValueStruct bad = HiveToAvroInputFormat.createHivePartitionValueStruct("int", "x");
        // Both lists are mutable because cachePartitionValues rewrites objects in place.
        List<ObjectInspector> ois = new ArrayList<ObjectInspector>(
                Arrays.asList(n.objectInspector, s.objectInspector, bad.objectInspector));
        List<Object> objects = new ArrayList<Object>(Arrays.asList(n.object, s.object, bad.object));
        Map<String, AbstractTransformation> transf = new HashMap<String, AbstractTransformation>();
        transf.put("n", SimplePrimitiveTransform.getInstance(TYPE.BIGDECIMAL));
        transf.put("bad", bad.transformation);
        // "s" has no transformation, so the default one is used
        HiveToAvroInputFormat.cachePartitionValues(names, ois, objects, transf,
                                                   SimplePrimitiveTransform.getInstance(TYPE.UNKNOWN));

        // Only the unparseable value is replaced, by null; parsed values stay as they are.
        assertEquals(Arrays.asList(n.object, s.object, null), objects);
        assertEquals(TYPE.BIGDECIMAL, transf.get("n").getType());
        // the cached value is served whatever the row holds
        InputField f = field(transf.get("n"), null, "ignored");
        assertEquals(InputField.TYPE.BIGDECIMAL, f.getType());
        assertEquals(new java.math.BigDecimal(12), f.getBigDecimal());
        // The default UNKNOWN transformation set for s also returns the cached "abc", even with a
        // null object.
        assertEquals("abc", field(transf.get("s"), null, null).getString());
        assertEquals(InputField.TYPE.ERROR, field(transf.get("bad"), bad.objectInspector, null).getType());
    }
}
