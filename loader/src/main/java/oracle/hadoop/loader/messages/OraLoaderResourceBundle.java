/*
 * Supplies the text patterns that OraLoaderMessage looks up by MSG constant name, with {n}
 * replaced by the zero-based nth argument through MessageFormat. For example,
 * PARSE_ERROR_EXCEEDS_LIMIT with arguments "byte", 10 and 12 formats as:
 * value exceeds the column's byte limit: maximum 10, actual 12.
 */
package oracle.hadoop.loader.messages;

import java.util.ListResourceBundle;

import oracle.hadoop.loader.messages.OraLoaderMessage.MSG;

/**
 * OraLoaderMessage finds this class through its fully qualified name.
 */
public class OraLoaderResourceBundle extends
ListResourceBundle
{
  @Override
  protected Object[][] getContents()
  {
    return MESSAGES;
  }

  // Message format codes are of the form {<number>}. A single apostrophe must be doubled.
  private static final Object[][]    MESSAGES=
      {
        { MSG.PARSE_ERROR_INPUT_DATA.toString(),
            "error parsing input data: {0}"
        },
        { MSG.PARSE_ERROR_INVALID_VALUE.toString(),
            "invalid value \"{0}\""
        },
        { MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_1.toString(),
            "unsupported input type {0}"
        },
        { MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2.toString(),
            "{0} does not support input type {1}"
        },
        { MSG.PARSE_ERROR_EXCEEDS_LIMIT.toString(),
            "value exceeds the column''s {0} limit: maximum {1,number,#}, actual {2,number,#}"
        },
        { MSG.PARSE_ERROR_INVALID_NANOS.toString(),
            "invalid fractional seconds value {0,number,#}: nanoseconds must be between 0 and 999999999"
        },
        { MSG.PARSE_ERROR_INVALID_TZ_OFFSET.toString(),
            "time zone offset out of range:{0}"
        },
        { MSG.PARSE_ERROR_INVALID_TZ_REGION.toString(),
            "invalid time zone region id {0,number,#}"
        },
        { MSG.PARSE_ERROR_FIELD_NOT_IN_INPUT.toString(),
            "field \"{0}\" not found in input fields {1}"
        },
        { MSG.GENERIC_ERROR_INVALID_ARG.toString(),
            "invalid value for argument \"{0}\""
        },
        { MSG.HIVE_COL_TYPE_NOT_SUPPORTED.toString(),
            "Hive column type {0} is not supported"
        },
        { MSG.INTERNAL_ERROR.toString(),
            "Internal error: {0}"
        },
        { MSG.PARSE_ERROR_OUT_OF_RANGE.toString(),
            "{0} is out of range for {1}"
        },
      };
}
