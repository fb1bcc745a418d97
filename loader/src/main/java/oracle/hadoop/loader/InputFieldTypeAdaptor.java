/*
 * Translates the type tag of a HiveToAvroInputFormat transformation into the InputField tag used
 * when a lazily read field is wrapped. The table is filled once in the static initializer and only
 * read afterwards.
 */
package oracle.hadoop.loader;

import java.util.EnumMap;

import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat;

/** Map the enumerated types in HiveToAvroInputFormat.TYPE
  to those in InputField.TYPE
*/

public class InputFieldTypeAdaptor 
{
    /**
     * A key that was never put reads as null, the same result as UNKNOWN.
     */
    private final static EnumMap <HiveToAvroInputFormat.TYPE, InputField.TYPE > CONVERSION_MAP  = 
         new EnumMap <HiveToAvroInputFormat.TYPE, InputField.TYPE > (HiveToAvroInputFormat.TYPE.class);
                   
    static {
        // UNKNOWN maps to null. InputField's two-argument constructor uses the tag only when it is
        // ERROR and otherwise classifies the value itself, so a null tag does not leave a field
        // untyped.
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.UNKNOWN,		null);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.ERROR,			InputField.TYPE.ERROR);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.STRING,		InputField.TYPE.STRING);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.BYTE,			InputField.TYPE.BYTE);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.INTEGER,		InputField.TYPE.INTEGER);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.LONG,			InputField.TYPE.LONG);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.FLOAT,			InputField.TYPE.FLOAT);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.DOUBLE,		InputField.TYPE.DOUBLE);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.BIGDECIMAL,	InputField.TYPE.BIGDECIMAL);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.BYTES,			InputField.TYPE.BYTES);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.BOOLEAN,		InputField.TYPE.BOOLEAN);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.DATE,			InputField.TYPE.DATE);
        CONVERSION_MAP.put (HiveToAvroInputFormat.TYPE.TIMESTAMP,		InputField.TYPE.TIMESTAMP);
    }
    
    public static InputField.TYPE getInputFieldType(HiveToAvroInputFormat.TYPE t) {
        return CONVERSION_MAP.get(t);
    }
}
