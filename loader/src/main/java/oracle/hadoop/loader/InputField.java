/*
 * Wraps one input value with a TYPE tag recording the Java or Hadoop class it arrived as, so
 * callers can switch on getType() and then call the matching typed getter. setValue does the
 * classification. It turns several string-like sources into String and byte-like sources into a
 * fresh byte[], and rejects any other class with a parse error. The typed getters only cast the
 * stored value, so a getter that does not match the tag throws ClassCastException. ERROR is the
 * only tag set without classification, through the two-argument constructor.
 */
package oracle.hadoop.loader;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

import oracle.hadoop.loader.messages.OraLoaderMessage;

import org.apache.avro.generic.GenericData;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.UTF8;

/**
 * Represents the field as input to format Oracle JDBC types
 */
public class InputField
{
    /**
     * Holds the value as setValue normalized it; byte sources are stored as a new array, so later
     * changes to the caller's bytes do not reach this field.
     */
    private Object value = null;

    /**
     * The default tag matches the null value above, so a field built with the no-argument
     * constructor reads as a null input.
     */
    private TYPE type = TYPE.NULL;

    /**
     * Default constructor
     */
    public InputField()
    {
    }


    /**
     * @param obj object to be stored
     * @throws oracle.hadoop.loader.OraLoaderException unsupported type error
     */
    public InputField(final Object obj) throws OraLoaderException
    {
        // The tag comes from the runtime class of obj; an unsupported class makes construction
        // fail.
        setValue(obj);
    }


    /**
     * @param obj  object to be stored
     * @param type type of the object
     */
    public InputField(final Object obj, final TYPE type) throws OraLoaderException
    {
        // Only ERROR keeps the caller's tag and stores obj unchanged, so an error payload of any
        // class is accepted; for every other tag argument the tag is ignored and recomputed from
        // obj's class.
        if (TYPE.ERROR == type)
        {
            this.type = type;
            value = obj;
        }
        else
        {
            setValue(obj);
        }
    }


    /**
     * @param val the value to set
     * @throws oracle.hadoop.loader.OraLoaderException unsupported type error
     */
    public void setValue(final Object val) throws OraLoaderException
    {
        // The value is stored first and replaced below only for sources that get normalized; if
        // the method throws, value already holds val while type keeps its previous tag.
        value = val;

        if (null == val)
        {
            type = TYPE.NULL;
        }
        else if (val instanceof Text)
        {
            // Hadoop Text stays a Text object, tagged TEXT rather than STRING, so callers read it
            // with getText and not getString.
            type = TYPE.TEXT;
        }
        else if (val instanceof String)
        {
            type = TYPE.STRING;
        }
        else if (val instanceof Integer)
        {
            type = TYPE.INTEGER;
        }
        else if (val instanceof CharSequence)
        {
            // String was matched earlier, so this branch sees other CharSequence types, such as a
            // StringBuilder, and stores their String form.
            type = TYPE.STRING;
            value = ((CharSequence) val).toString();
        }
        else if (val instanceof Boolean)
        {
            type = TYPE.BOOLEAN;
        }
        else if (val instanceof Long)
        {
            type = TYPE.LONG;
        }
        else if (val instanceof Float)
        {
            type = TYPE.FLOAT;
        }
        else if (val instanceof Double)
        {
            type = TYPE.DOUBLE;
        }
        else if (val instanceof Timestamp)
        {
            type = TYPE.TIMESTAMP;
        }
        else if (val instanceof Date)
        {
            // Only java.sql.Date matches here; a plain java.util.Date matches no branch and ends
            // in the unsupported-type error.
            type = TYPE.DATE;
        }
        else if (val instanceof BigDecimal)
        {
            type = TYPE.BIGDECIMAL;
        }
        else if (val instanceof GenericData.EnumSymbol)
        {
            // An Avro enum symbol is stored as its symbol text.
            type = TYPE.STRING;
            value = ((GenericData.EnumSymbol) val).toString();
        }
        else if (val instanceof GenericData.Fixed)
        {
            // Avro fixed bytes are copied into a new array, so the stored value does not share the
            // record's array.
            type = TYPE.BYTES;
            byte[] source = ((GenericData.Fixed) val).bytes();
            value = new byte[source.length];
            System.arraycopy(source, 0, value, 0, source.length);
        }
        else if (val instanceof ByteBuffer)
        {
            type = TYPE.BYTES;
            ByteBuffer buffer = (ByteBuffer) val;
            // The buffer is rewound and read from index 0 up to its limit, so the whole content is
            // taken regardless of the current position; for example, limit 8 at position 5 still
            // yields 8 bytes. The buffer's position ends at its limit.
            byte[] bytes = new byte[buffer.limit()];
            buffer.rewind();
            buffer.get(bytes);
            value = bytes;
        }
        else if (val.getClass().isArray() && (val.getClass().getComponentType() == Byte.TYPE))
        {
            // Only primitive byte[] matches; a Byte[] has component type Byte.class, not
            // Byte.TYPE, so it reaches the unsupported-type error.
            type = TYPE.BYTES;
            byte[] source = (byte[]) val;
            value = new byte[source.length];
            System.arraycopy(source, 0, value, 0, source.length);
        }
        else if (val instanceof Short)
        {
            type = TYPE.SHORT;
        }
        else if (val instanceof Byte)
        {
            type = TYPE.BYTE;
        }
        else if (val instanceof Character)
        {
            type = TYPE.STRING;
            // A single Character becomes a one-character STRING.
            value = ((Character) val).toString();
        }
        else if (val instanceof UTF8)
        {
            type = TYPE.STRING;
            value = ((UTF8) val).toString();
        }
        else
        {
            // Null never reaches this point because it is handled first; the exception names the
            // rejected value's class.
            throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                    OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_1, val.getClass().getName());
        }
    }


    /**
     * @return the value
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * If the object is kept as a String object, return the content of the string.
     *
     * @return the string value
     * @throws java.lang.ClassCastException type conversion failed
     */
    public String getString() throws ClassCastException
    {
        // This is a plain cast, so a TEXT field throws ClassCastException here and a NULL field
        // returns null.
        return (String) value;
    }

    /**
     * If the object is kept as a Text object, return the Text object.
     *
     * @return the Text object
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Text getText() throws ClassCastException
    {
        return (Text) value;
    }

    /**
     * Return the value of the the string with leading and trailing whitespace removed.
     * If getString() returns null, this method will throw a NullPointerException.
     *
     * @return the string value trimmed of whitespace  
     * @throws  java.lang.NullPointerException string was null
     * @throws java.lang.ClassCastException type conversion failed 
     */
    public String getTrimmedString() throws ClassCastException
    {
        // String.trim removes leading and trailing characters at or below U+0020.
        return this.getString().trim();
    }

    /**
     * If the object is kept as a byte array, return byte array.
     *
     * @return the bytes object
     */
    public byte[] getBytes() throws ClassCastException
    {
        // Returns the stored array itself, so changes made by the caller alter this field's value.
        return (byte[]) value;
    }


    /**
     * If the object is kept as a Float object, return the Float object.
     *
     * @return the Float value
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Float getFloat() throws ClassCastException
    {
        return (Float) value;
    }

    /**
     * If the object is kept as a Double object, return the Double object.
     *
     * @return the Double value
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Double getDouble() throws ClassCastException
    {
        return (Double) value;
    }

    /**
     * If the object is kept as a Byte object, return the Byte object.
     *
     * @return the Byte value
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Byte getByte() throws ClassCastException
    {
        return (Byte) value;
    }

    /**
     * If the object is kept as a Short object, return the Short object.
     *
     * @return the Short value
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Short getShort() throws ClassCastException
    {
        return (Short) value;
    }

    /**
     * If the object is kept as an Integer object, return the Integer object value.
     *
     * @return the Integer value
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Integer getInteger() throws ClassCastException
    {
        return (Integer) value;
    }


    /**
     * If the object is kept as a Long object, return the Long object.
     *
     * @return the Long value
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Long getLong() throws ClassCastException
    {
        return (Long) value;
    }


    /**
     * If the object is kept as a Number, return it.
     *
     * @return the Number
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Number getNumber() throws ClassCastException
    {
        // Works for every numeric tag, BYTE through BIGDECIMAL, because all of those classes
        // extend Number; the value is not converted.
        return (Number) value;
    }

    /**
     * If the object is kept as a Boolean, return the Boolean object
     *
     * @return the Boolean value
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Boolean getBoolean() throws ClassCastException
    {
        return (Boolean) value;
    }


    /**
     * If the object is kept as a BigDecimal, return it.
     *
     * @return the BigDecimal value
     * @throws java.lang.ClassCastException type conversion failed
     */
    public BigDecimal getBigDecimal() throws ClassCastException
    {
        return (BigDecimal) value;
    }


    /**
     * If the object is kept as a Timestamp, return it.
     *
     * @return the Timestamp value
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Timestamp getTimestamp() throws ClassCastException
    {
        return (Timestamp) value;
    }


    /**
     * If the object is kept as a Date, return it.
     *
     * @return the Date
     * @throws java.lang.ClassCastException type conversion failed
     */
    public Date getDate() throws ClassCastException
    {
        // A TIMESTAMP field fails this cast, because java.sql.Timestamp is not a java.sql.Date.
        return (Date) value;
    }


    /**
     * @return input type
     */
    public TYPE getType()
    {
        return type;
    }


    /**
     * Supported input types
     */
    public enum TYPE
    {
        /** Null input field */
        NULL,
        /** Boolean input field */
        BOOLEAN,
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
        /** Char Sequence */
        STRING,
        /** Hadoop Text */
        TEXT,
        /** Byte Array */
        BYTES,
        /** Date (year, month, day) */
        DATE,
        /** Timestamp with nanosecond precision */
        TIMESTAMP,
        /** Erroneous input */
        ERROR
    }
}
