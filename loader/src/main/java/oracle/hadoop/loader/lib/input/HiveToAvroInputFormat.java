/*
 * Holds the type tags and value transformations that turn Hive column values, read through their
 * ObjectInspectors, into the Java objects an InputField classifies. Each AbstractTransformation
 * carries the TYPE of the values it yields. Partition values arrive as strings: they are parsed
 * once with the lazy primitive inspector of their Hive type, and cachePartitionValues transforms
 * each of them once and replaces its transformation by one that serves the cached result.
 */
package oracle.hadoop.loader.lib.input;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.serde2.lazy.ByteArrayRef;
import org.apache.hadoop.hive.serde2.lazy.LazyFactory;
import org.apache.hadoop.hive.serde2.lazy.LazyPrimitive;
import org.apache.hadoop.hive.serde2.lazy.objectinspector.primitive.LazyPrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.UnionObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BinaryObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.HiveDecimalObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.BytesWritable;

/**
 * Type tags and transformations for Hive values read through ObjectInspectors
 */
public class HiveToAvroInputFormat
{
    /**
     * Types of the values a transformation yields
     */
    public enum TYPE
    {
        /** Left to the class of the value */
        UNKNOWN,
        /** Erroneous value */
        ERROR,
        /** Java String */
        STRING,
        /** Hadoop Text */
        TEXT,
        /** 8-bit integer */
        BYTE,
        /** 16-bit integer */
        SHORT,
        /** 32-bit integer */
        INTEGER,
        /** 64-bit integer */
        LONG,
        /** 32-bit floating point */
        FLOAT,
        /** 64-bit floating point */
        DOUBLE,
        /** Arbitrary-precision decimal */
        BIGDECIMAL,
        /** Byte buffer */
        BYTES,
        /** Boolean */
        BOOLEAN,
        /** java.sql.Date */
        DATE,
        /** java.sql.Timestamp */
        TIMESTAMP
    }

    /**
     * Turns a value read through its ObjectInspector into a value of getType()
     */
    public static abstract class AbstractTransformation
    {
        private final TYPE type;

        public AbstractTransformation(final TYPE type)
        {
            this.type = type;
        }

        public TYPE getType()
        {
            return type;
        }

        public abstract Object transform(ObjectInspector objectInspector, Object obj);
    }

    /**
     * Reads the primitive's Java object and, for a numeric TYPE, converts a number to that type's
     * class; for example a Hive bigint read with the BIGDECIMAL instance yields a BigDecimal.
     * Other values, and every value under UNKNOWN, are returned as read.
     */
    public static class SimplePrimitiveTransform extends AbstractTransformation
    {
        private static final Map<TYPE, SimplePrimitiveTransform> INSTANCES =
            new EnumMap<TYPE, SimplePrimitiveTransform>(TYPE.class);

        static
        {
            for (TYPE t : TYPE.values())
            {
                INSTANCES.put(t, new SimplePrimitiveTransform(t));
            }
        }

        private SimplePrimitiveTransform(final TYPE type)
        {
            super(type);
        }

        public static SimplePrimitiveTransform getInstance(final TYPE type)
        {
            return INSTANCES.get(type);
        }

        @Override
        public Object transform(ObjectInspector objectInspector, Object obj)
        {
            final Object value = ((PrimitiveObjectInspector) objectInspector).getPrimitiveJavaObject(obj);
            if (!(value instanceof Number))
            {
                return value;
            }
            final Number n = (Number) value;
            switch (getType())
            {
                case BYTE:
                    return n.byteValue();
                case SHORT:
                    return n.shortValue();
                case INTEGER:
                    return n.intValue();
                case FLOAT:
                    return n.floatValue();
                case DOUBLE:
                    return n.doubleValue();
                case BIGDECIMAL:
                    return (n instanceof BigDecimal) ? n : new BigDecimal(n.toString());
                default:
                    return value;
            }
        }
    }

    /**
     * Ignores its input and returns the value it holds. getInstance gives one holding no value,
     * which with TYPE.ERROR marks a value that is missing or could not be parsed.
     */
    public static class CachedValueTransform extends AbstractTransformation
    {
        private final Object value;

        private CachedValueTransform(final TYPE type, final Object value)
        {
            super(type);
            this.value = value;
        }

        public static CachedValueTransform getInstance(final TYPE type)
        {
            return new CachedValueTransform(type, null);
        }

        @Override
        public Object transform(ObjectInspector objectInspector, Object obj)
        {
            return value;
        }
    }

    /**
     * Hive char and varchar to String; a char keeps its padding
     */
    public static class CharToString extends AbstractTransformation
    {
        public static final CharToString INSTANCE = new CharToString();

        private CharToString()
        {
            super(TYPE.STRING);
        }

        @Override
        public Object transform(ObjectInspector objectInspector, Object obj)
        {
            final Object value = ((PrimitiveObjectInspector) objectInspector).getPrimitiveJavaObject(obj);
            return (null == value) ? null : value.toString();
        }
    }

    /**
     * Hive decimal to its plain String form, for example "12.50"
     */
    public static class DecimalToString extends AbstractTransformation
    {
        public static final DecimalToString INSTANCE = new DecimalToString();

        private DecimalToString()
        {
            super(TYPE.STRING);
        }

        @Override
        public Object transform(ObjectInspector objectInspector, Object obj)
        {
            final HiveDecimal value = ((HiveDecimalObjectInspector) objectInspector).getPrimitiveJavaObject(obj);
            return (null == value) ? null : value.toString();
        }
    }

    /**
     * Hive binary to a ByteBuffer over the valid bytes of its BytesWritable only; the buffer
     * shares the writable's array.
     */
    public static class BytesWritableToByteBuffer extends AbstractTransformation
    {
        public static final BytesWritableToByteBuffer INSTANCE = new BytesWritableToByteBuffer();

        private BytesWritableToByteBuffer()
        {
            super(TYPE.BYTES);
        }

        @Override
        public Object transform(ObjectInspector objectInspector, Object obj)
        {
            final BytesWritable value = ((BinaryObjectInspector) objectInspector).getPrimitiveWritableObject(obj);
            return (null == value) ? null : ByteBuffer.wrap(value.getBytes(), 0, value.getLength());
        }
    }

    /**
     * Transforms a union's current member with the transformation at the union's tag, so the
     * transformations must be given in the union inspector's member order.
     */
    public static class UnionTransform extends AbstractTransformation
    {
        private final AbstractTransformation[] transformations;

        public UnionTransform(final AbstractTransformation[] transformations)
        {
            super(TYPE.UNKNOWN);
            this.transformations = transformations;
        }

        @Override
        public Object transform(ObjectInspector objectInspector, Object obj)
        {
            final UnionObjectInspector uoi = (UnionObjectInspector) objectInspector;
            final byte tag = uoi.getTag(obj);
            if (tag < 0)
            {
                return null;
            }
            return transformations[tag].transform(uoi.getObjectInspectors().get(tag), uoi.getField(obj));
        }
    }

    /**
     * One parsed partition value: the inspector of its Hive type, the parsed object, and either a
     * null transformation (left to the caller) or one that replaces the value.
     */
    public static class HivePartitionValueStruct
    {
        public final ObjectInspector objectInspector;
        public final Object object;
        public final AbstractTransformation transformation;

        public HivePartitionValueStruct(final ObjectInspector objectInspector,
                                        final Object object,
                                        final AbstractTransformation transformation)
        {
            this.objectInspector = objectInspector;
            this.object = object;
            this.transformation = transformation;
        }
    }

    /**
     * Parses a partition value string with the lazy primitive inspector of hiveType, for example
     * "7" for "int" or "2020-01-31" for "date". A parsed value comes back with a null
     * transformation; a value that does not parse comes back with no object and the ERROR
     * CachedValueTransform.
     */
    public static HivePartitionValueStruct createHivePartitionValueStruct(final String hiveType,
                                                                          final String value)
    {
        final PrimitiveObjectInspector poi = LazyPrimitiveObjectInspectorFactory.getLazyObjectInspector(
                TypeInfoFactory.getPrimitiveTypeInfo(hiveType), false, (byte) 0);
        final LazyPrimitive<?, ?> lazyObject = LazyFactory.createLazyPrimitiveClass(poi);
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        final ByteArrayRef ref = new ByteArrayRef();
        ref.setData(bytes);
        lazyObject.init(ref, 0, bytes.length);
        // A lazy object that failed to parse gives null here, as it does to a lazy struct.
        final Object parsed = lazyObject.getObject();
        if (null == parsed)
        {
            return new HivePartitionValueStruct(poi, null, CachedValueTransform.getInstance(TYPE.ERROR));
        }
        return new HivePartitionValueStruct(poi, parsed, null);
    }

    /**
     * Transforms each partition value once, with the transformation mapped to its column name or
     * else with defaultTransformation, and maps the column to a CachedValueTransform of the same
     * TYPE that returns the result. The three lists are in the same column order and are left
     * unchanged.
     */
    public static void cachePartitionValues(final List<String> names,
                                            final List<ObjectInspector> objectInspectors,
                                            final List<Object> objects,
                                            final Map<String, AbstractTransformation> transformations,
                                            final AbstractTransformation defaultTransformation)
    {
        for (int i = 0; i < names.size(); i++)
        {
            AbstractTransformation t = transformations.get(names.get(i));
            if (null == t)
            {
                t = defaultTransformation;
            }
            final Object value = t.transform(objectInspectors.get(i), objects.get(i));
            transformations.put(names.get(i), new CachedValueTransform(t.getType(), value));
        }
    }
}
