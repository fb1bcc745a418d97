/*
 * Turns a MSG constant plus optional arguments into user-facing text. The constant's name is the
 * key into HSqlResourceBundle, which is loaded once for the default locale when the class
 * initializes. With no arguments the stored text is returned as is; otherwise it is run through
 * MessageFormat. A key with no bundle entry yields a fallback string naming the key instead of an
 * exception.
 */
package oracle.hadoop.sql.messages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message utility.
 */
public class HSqlMessage
{
    // RSRC_BUNDLE_NAME -
    // fully qualified name of the resource bundle class.

    private static final String   RSRC_BUNDLE_NAME = 
    "oracle.hadoop.sql.messages.HSqlResourceBundle";

    /**
     * MSG enumeration of the supported messages.
     */
    public static enum MSG
    {
        //
        // Format codes: {n} is replaced by the (n+1)th argument, e.g., {0} is replaced by the first argument.
        // {0,number,integer} is a format for number type arguments.
        //
        // The number format codes are identical to those used by {@link java.text.MessageFormat}.
        //
        // The Locale.getDefault() is used to do the string formatting.

        GENERIC_INVALID_VALUE,
        XADDOC_INVALID_VALUE,
        XADDOC_UNSUPPORTED,
        XADDOC_GENERAL,
        /**
         * The trailing numbers are the ordinal() values. Lookups use the constant names, so
         * reordering changes the ordinals but not which text is found.
         */
        XADDOC_ACCESS_PARAMETER_PARSE,   // 4
        XADDOC_ACCESS_PARAMETER_PARSE_1, // 5
        XADDOC_ACCESS_PARAMETER_PARSE_2, // 6
        XADDOC_ACCESS_PARAMETER_PARSE_3, // 7
        XADDOC_ACCESS_PARAMETER_PARSE_4, // 8
        XADDOC_ACCESS_PARAMETER_COLS_NOT_FOUND,
        XADDOC_ACCESS_PARAMETER_FIELD_NOT_FOUND,
        XADDOC_ACCESS_PARAMETER_NOT_SUPPORTED_FOR_COLUMN,
        FEATURE_NOT_SUPPORTED,
        READER_VALIDATION_GENERAL,
        IO_ERROR,
        CLUSTER_PROPERTIES_ERROR,
        INTERNAL,
        WRAPPED,
        GENERAL
    }

    /**
     * If the bundle class is missing, getBundle throws during class initialization, so that
     * failure never reaches the fallback in getString.
     */
    private static final ResourceBundle   s_bundle= 
        ResourceBundle.getBundle(RSRC_BUNDLE_NAME
            , Locale.getDefault() );

    /**
     * Message lookup utility.
     * 
     * @param key message key
     * @param args optional replacement arguments
     * @return formatted message
     */
    public static String getString
        ( final MSG            key
          ,final Object...       args
        )
    {
        String    retString= null;

        try
        {
            // With no arguments the text skips MessageFormat, so an apostrophe or brace in it is
            // returned literally rather than treated as format syntax.
            if ( args.length == 0 )
            {
                retString=
                    s_bundle.getString(key.toString());
            }
            else
            {
                retString= MessageFormat.format(
                    s_bundle.getString(key.toString() )
                    , args);
            }
        }
        catch ( MissingResourceException   mre )
        {
            retString= "error message not found: "+key.toString();
        }

        return retString;
    }
}
