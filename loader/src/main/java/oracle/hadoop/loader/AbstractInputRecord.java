/*
 * Base for one input row: subclasses look fields up by name, and index lookup goes through the
 * registered-name array, which the constructor requires to be non-null and non-empty.
 */
package oracle.hadoop.loader;

/** Abstract representation of a row of OracleInputData */
public abstract class AbstractInputRecord
{

    protected final String[] registeredFieldNames;

    protected AbstractInputRecord(final String[] registeredFieldNames)
    {
        if ( null == registeredFieldNames || registeredFieldNames.length==0 )
        {
            throw new IllegalArgumentException();
        }
        this.registeredFieldNames = registeredFieldNames;
    }

    /**
     * Get InputField at index position i
     */
    public InputField get(final int i) throws OraLoaderException
    {
        // An index outside the registered names throws ArrayIndexOutOfBoundsException before any
        // name lookup.
        return get(registeredFieldNames[i]);
    }

    /**
     * Get InputField with name name
     */
    public abstract InputField get(final String name) throws OraLoaderException;
}
