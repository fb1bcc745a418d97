/*
 * Supplies the text patterns that HSqlMessage looks up by MSG constant name, with {n} replaced by
 * the zero-based nth argument through MessageFormat. Every MSG constant has a row here; a constant
 * added without one falls back to the "error message not found" text. For example,
 * XADDOC_ACCESS_PARAMETER_PARSE with arguments "abc", "(" and 7 formats as: error parsing "abc"
 * expecting "(" at location 7.
 */
package oracle.hadoop.sql.messages;

import java.util.ListResourceBundle;

import oracle.hadoop.sql.messages.HSqlMessage.MSG;

/**
 * HSqlMessage finds this class through its fully qualified name, so renaming or moving it breaks
 * every lookup at class initialization.
 */
public class HSqlResourceBundle extends 
ListResourceBundle
{
  @Override
  protected Object[][] getContents()
  {
    // ListResourceBundle builds its key lookup from this array. Numbers are formatted for the
    // default locale, so 1234 at {2} may print as 1,234. In a pattern, a single apostrophe is
    // MessageFormat quoting and must be doubled to appear. A pattern with no placeholder, such as
    // CLUSTER_PROPERTIES_ERROR, ignores any arguments.
    return MESSAGES;
  }

  // Message format codes are of the form {<number>}.
  private static final Object[][]    MESSAGES= 
      {
        { MSG.IO_ERROR.toString(),
            "IO error processing \"{0}\""
        },
        { MSG.CLUSTER_PROPERTIES_ERROR.toString(), 
            "error processing cluster properties"
        },
        { MSG.XADDOC_INVALID_VALUE.toString(), 
            "xaddoc element \"{0}\" is invalid \"{1}\""
        },
        { MSG.XADDOC_UNSUPPORTED.toString(), 
          "xaddoc feature \"{0}\" is not supported for value \"{1}\""
        },
        { MSG.XADDOC_GENERAL.toString(), 
          "error configuring from xaddoc: \"{0}\""
        },
        { MSG.XADDOC_ACCESS_PARAMETER_PARSE.toString(), 
          "error parsing \"{0}\" expecting \"{1}\" at location {2}"
        },

        { MSG.XADDOC_ACCESS_PARAMETER_PARSE_1.toString(), 
          "error parsing \"{0}\" {1}"
        },
        { MSG.XADDOC_ACCESS_PARAMETER_PARSE_2.toString(), 
          "error parsing \"{0}\", \"{1}\" is defined more than once without a column clause"
        },
        { MSG.XADDOC_ACCESS_PARAMETER_PARSE_3.toString(), 
          "error parsing \"{0}\" duplicate \"col\" value was found"
        },
        { MSG.XADDOC_ACCESS_PARAMETER_PARSE_4.toString(), 
          "error parsing \"{0}\" unexpected input found at location {1}"
        },
        { MSG.XADDOC_ACCESS_PARAMETER_FIELD_NOT_FOUND.toString(), 
          "error parsing \"{0}\" field name \"{1}\" not found"
        },
        { MSG.XADDOC_ACCESS_PARAMETER_COLS_NOT_FOUND.toString(), 
          "error parsing \"{0}\" column name(s) {1} not found"
        },
        { MSG.XADDOC_ACCESS_PARAMETER_NOT_SUPPORTED_FOR_COLUMN.toString()
            , "access parameter \"{0}\" is not supported for column \"{1}\""
        },
        { MSG.FEATURE_NOT_SUPPORTED.toString(), 
          "{0} not supported"
        },
        { MSG.READER_VALIDATION_GENERAL.toString(), 
          "Error validating reader: {0}"
        },
        { MSG.GENERIC_INVALID_VALUE.toString(), 
            "property \"{0}\" has an invalid value \"{1}\""
        },
        { MSG.INTERNAL.toString(),
            "Internal error: {0}"
        },
        { MSG.WRAPPED.toString(),
            "Wrapped exception: {0}"
        },
        { MSG.GENERAL.toString(),
            "{0}"
        },
      };
}
