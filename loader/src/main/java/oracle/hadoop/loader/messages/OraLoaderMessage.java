/*
 * Turns a MSG constant plus optional arguments into the loader's user-facing text. The constant's
 * name is the key into OraLoaderResourceBundle, which is loaded once for the default locale when
 * the class initializes. With no arguments the stored text is returned as is; otherwise it is run
 * through MessageFormat. A key with no bundle entry yields a fallback string naming the key.
 */
package oracle.hadoop.loader.messages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message utility.
 */
public class OraLoaderMessage
{
    // RSRC_BUNDLE_NAME -
    // fully qualified name of the resource bundle class.

    private static final String   RSRC_BUNDLE_NAME =
    "oracle.hadoop.loader.messages.OraLoaderResourceBundle";

    /**
     * MSG enumeration of the supported messages.
     */
    public static enum MSG
    {
        //
        // Format codes: {n} is replaced by the (n+1)th argument, e.g., {0} is replaced by the first argument.
        //
        // The Locale.getDefault() is used to do the string formatting.

        PARSE_ERROR_INPUT_DATA,
        PARSE_ERROR_INVALID_VALUE,
        PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_1,
        PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
        PARSE_ERROR_EXCEEDS_LIMIT,
        PARSE_ERROR_INVALID_NANOS,
        PARSE_ERROR_INVALID_TZ_OFFSET,
        PARSE_ERROR_INVALID_TZ_REGION,
        PARSE_ERROR_FIELD_NOT_IN_INPUT,
        GENERIC_ERROR_INVALID_ARG,
        HIVE_COL_TYPE_NOT_SUPPORTED,
        INTERNAL_ERROR,
        PARSE_ERROR_OUT_OF_RANGE
    }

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
