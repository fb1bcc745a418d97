/*
 * Presents one deserialized Hive row as an input record without converting it up front. Each field
 * is read only on request through the StructObjectInspector, passed through its
 * AbstractTransformation and wrapped in an InputField. The constructor resolves every transformed
 * field name to its StructField, so unknown names fail early. Resolved refs are cached by name,
 * and index lookups also cache a ref/transformation pair per position. setInnerDeserializedObject
 * points the instance at another row while all caches are kept.
 */
package oracle.hadoop.loader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat;
import oracle.hadoop.loader.messages.OraLoaderMessage;

import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

public class LazyInputRecord extends AbstractInputRecord
{
    private final StructObjectInspector m_structObjectInspector;
    /**
     * The current row; every read goes to whichever object was set last.
     */
    protected Object m_deserializedInnerRecord;    
    /**
     * Filled by getFieldRef; only names that resolved are stored, so a failing name is looked up
     * again on every call.
     */
    private final Map<String, StructField> m_name2fieldRef;
    private final Map<StructField, HiveToAvroInputFormat.AbstractTransformation> m_fieldRef2Transf;
    private final FieldInfo[] m_registeredFieldInfo; // fieldRef/transformation in order of registeredFieldNames

    /** Create a lazy Hive record backed by an actual Hive
     * object.
     * 
     * @param deserializedInnerRecord
     * @param structObjectInspector
     * @param transform This map tells us how to translate each InputField into
     * the Avro-compatible type specified in Hive2Avro's job properties.
     * @param fieldNames (in order of index) which fields are we intending to use
     * @throws OraLoaderException 
     */
    public LazyInputRecord(final Object deserializedInnerRecord, 
            final StructObjectInspector structObjectInspector,
            final Map<String, ? extends HiveToAvroInputFormat.AbstractTransformation> transform,
            final String[] fieldNames) throws OraLoaderException
    {
        super(fieldNames);
        setInnerDeserializedObject(deserializedInnerRecord);
        m_structObjectInspector = structObjectInspector;
        // populate the name -> field map while converting a map keyed 
        // on names to map keyed on field refs
        m_name2fieldRef = new HashMap<String, StructField>(transform.size());
        m_fieldRef2Transf = new HashMap<StructField, HiveToAvroInputFormat.AbstractTransformation>(transform.size());
        for (Map.Entry<String, ? extends HiveToAvroInputFormat.AbstractTransformation> entry : transform.entrySet())
        {
            // getFieldRef needs m_name2fieldRef and m_structObjectInspector, which is why both are
            // assigned above; a key absent from the row type throws here.
            m_fieldRef2Transf.put(getFieldRef(entry.getKey()), entry.getValue());
        }
        FieldInfo[] fieldInfo = null;
        // The superclass constructor rejects a null array, so this always allocates one empty slot
        // per registered name.
        if (null != registeredFieldNames)
        {
            fieldInfo = new FieldInfo[registeredFieldNames.length];
        }
        m_registeredFieldInfo = fieldInfo;
    }    
        
    private static class FieldInfo 
    {
        final StructField fieldRef;
        final HiveToAvroInputFormat.AbstractTransformation transform;
        FieldInfo(StructField fieldRef, HiveToAvroInputFormat.AbstractTransformation transform)
        {
            this.fieldRef = fieldRef;
            this.transform = transform;
        }
    }
    
    private StructField getFieldRef(final String field) throws OraLoaderException
    {
        StructField fieldRef = m_name2fieldRef.get(field);
        if (fieldRef == null) 
        {
            try
            {
                fieldRef = m_structObjectInspector.getStructFieldRef(field);
            }
            catch (RuntimeException e)
            {
                // Hive's standard struct inspectors throw for an unknown name instead of returning
                // null; fieldRef stays null, so the name gets the error below.
            }
            // Parquet's struct inspector matches names exactly while the others ignore case, so
            // every inspector is given a second, case-insensitive look.
            for (StructField candidate : m_structObjectInspector.getAllStructFieldRefs())
            {
                if (null == fieldRef && candidate.getFieldName().equalsIgnoreCase(field))
                {
                    fieldRef = candidate;
                }
            }
            if (null != fieldRef) 
            {
                m_name2fieldRef.put(field, fieldRef);
            }
            else 
            {
                // The message lists every field name of the row type, built by
                // getFieldDescription.
                throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                        OraLoaderMessage.MSG.PARSE_ERROR_FIELD_NOT_IN_INPUT, field, getFieldDescription());
            }
        }
        return fieldRef;
    }

    public void setInnerDeserializedObject(final Object innerDeserializedObject)
    {
        this.m_deserializedInnerRecord = innerDeserializedObject;
    }
    
    /**
     * Get InputField with name name
     */
    @Override
    public InputField get(final String field) throws OraLoaderException
    {
        final StructField fieldRef = getFieldRef(field);
        // A field name with no entry in the transformation map gets a null transformation, which
        // the private get then calls.
        return get(fieldRef, m_fieldRef2Transf.get(fieldRef));
    }

    /**
     * Reads from the current row each time, so repeated calls for one field run the transformation
     * again and return a new InputField.
     */
    private InputField get(StructField fieldRef, HiveToAvroInputFormat.AbstractTransformation transform) throws OraLoaderException
    {
        // 1. get raw data for this field in this record
        final Object source = m_structObjectInspector.
            getStructFieldData(m_deserializedInnerRecord, fieldRef);

        // 2. transform it according to its type
        final Object value = transform.transform(fieldRef.getFieldObjectInspector(), source);

        // 3. wrap it in an InputField
        InputField.TYPE inputFieldType = InputFieldTypeAdaptor.getInputFieldType(transform.getType());
        // The mapped tag counts only when it is ERROR; for other tags InputField recomputes the
        // tag from the transformed value's class.
        return new InputField(value, inputFieldType);
    } 

    /**
     * Get InputField at index position i
     */
    @Override
	public InputField get(final int i) throws OraLoaderException
    {
        if (null == m_registeredFieldInfo)
        {
            throw new OraLoaderException(OraLoaderException.CODE.INTERNAL, OraLoaderMessage.MSG.INTERNAL_ERROR, "no fields have been registered");
        }
        // Slots start null and are filled on first use of each index, so later calls skip both map
        // lookups; an out-of-range index throws ArrayIndexOutOfBoundsException.
        FieldInfo fieldInfo = m_registeredFieldInfo[i];
        if (null == fieldInfo)
        {
            StructField fieldRef = getFieldRef(registeredFieldNames[i]);
            fieldInfo = new FieldInfo(fieldRef, m_fieldRef2Transf.get(fieldRef));
            m_registeredFieldInfo[i] = fieldInfo;
        }
        // 1-3 as above
        return get(fieldInfo.fieldRef, fieldInfo.transform);
    }

    private String getFieldDescription()
    {
        List allStructFieldRefs = m_structObjectInspector.getAllStructFieldRefs();
        // The capacity assumes about ten characters per name; the builder grows if names are
        // longer.
        StringBuilder sb = new StringBuilder(10*allStructFieldRefs.size()); // overestimate
        boolean first = true;
        for (StructField fieldRef : (List<StructField>)allStructFieldRefs)
        {
            if (!first)
            {
                sb.append(", ");
            }
            else
            {
                first = false;
            }
            // Names are quoted and comma-separated, so fields a and b give "a", "b".
            sb.append('"').append(fieldRef.getFieldName()).append('"');
        }
        return sb.toString();
    }
}
