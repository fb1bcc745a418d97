/*
 * Defines the numbered error kinds used by XCat exceptions. Each constant pairs an integer code
 * with a fixed message, and the codes fall into bands: 3xx for metadata and class lookup, 1000s
 * for splits and documents, 2000s for syntax and inlining, 3000s for field types and partition
 * values, and 5000 for general failures. Each constant also carries a flag that says whether the
 * messages of causing exceptions should be added to its own message.
 */
package oracle.hadoop.sql.xcat.common;

//XCat exception related file
public enum ErrorType { 
  /**
   * These constants report failures reading Hive or HDFS metadata, or missing setup such as
   * configuration, the metastore client or access parameters.
   */
  ERROR_GET_HIVE_INFO (321, "Error getting hive metadata"),
  ERROR_GET_HDFS_INFO (322, "Error getting hdfs metadata"),
  ERROR_INIT (323, "Error null metadata"),
  ERROR_NO_CONF (324, "internal error - not Configured"),
  ERROR_NULL_CLIENT (325, "hive metastore client null"),
  ERROR_NO_ACCESSPARAMS (326, "internal error - null access parms"),

  // deserialize errors
  ERROR_SERDE_CLASS_NOT_FOUND(327, "SERDE class not found"),
  ERROR_INFM_CLASS_NOT_FOUND(328, "INPUTFORMAT class not found"),
  ERROR_OUTFM_CLASS_NOT_FOUND(329, "OUTPUTFORMAT class not found"),

  // miscellaneous
  ERROR_GET_SPLITS (1000, "Error getting splits"),
  ERROR_GET_SPLITS_DOC (1001, "Error getting splits document"),
  ERROR_GET_SIZE_DOC (1002, "Error getting splits size document"),
  ERROR_GET_STG_DOC (1003, "Error getting storage object document"),
  ERROR_GET_XADDOC (1004, "Error getting new xaddoc"),
    
  // syntax errors
  ERROR_SYNTAX (2000, "unsupported syntax"),
  ERROR_FIELD_NAME_LEN (2001, "field name length exceeded"),
  ERROR_NO_TABLE_NAME (2002, "missing table name"),
    
  // syntax errors where we couldn't figure out what was not allowed
  ERROR_SYNTAX_FIELDS (2003, "Error parsing fields"),
  ERROR_SYNTAX_ROWFORMAT (2004, "Error parsing rowformat"),
  ERROR_SYNTAX_FILEFORMAT (2005, "Error parsing fileformat"),
  ERROR_SYNTAX_TBLPROPERTIES (2006, "Error parsing tblpropertie"),
    
  // syntax that cannot be inlined
  ERROR_INLINED_FIELDS          (2020, "Cannot inline fields syntax"),
  ERROR_INLINED_ROWFORMAT       (2021, "Cannot inline rowformat syntax"),
  ERROR_INLINED_FILEFORMAT      (2022, "Cannot inline fileformat syntax"),
  ERROR_INLINED_TBLPROPERTIES   (2023, "Cannot inline tblproperties syntax"),
    
  /**
   * These constants report a required clause or location that is null or has no content.
   */
  ERROR_EMPTY_LOCATION (2050, "location null or empty"),    
  ERROR_EMPTY_FIELDS   (2051, "fields empty"),
  ERROR_EMPTY_ROWFORMAT (2052, "rowformat empty"),
  ERROR_EMPTY_FILEFORMAT (2053, "fileformat empty"),
  ERROR_EMPTY_TBLPROPERTIES (2054, "tblproperties empty"),
  
  ERROR_FIELD_SEMANTIC  (2055, "fields error"),    
  
  ERROR_BAD_FILEFORMAT  (2056, "unsupported fileformat"),  

  ERROR_TABLE_NAME      (2057, "Error getting tablename"),  

  ERROR_LINE_DELIM_NON_NEWLINE (2058, "line terminated by non-newline"),  
    
  /**
   * The 3000 band covers problems in column data, such as a field type or a Hive default partition
   * value.
   */
  ERROR_FIELD_TYPE      (3000, "Error illegal field type"),   
   
  HIVE_DEFAULT_PART_VAL_ENCOUNTERED (3001, "hive default partition value detected"),

  /**
   * This is the catch-all code for metadata failures that fit no narrower constant.
   */
  ERROR_INTERNAL_EXCEPTION     (5000, "General Metadata Exception "); 
    
    
  /**
   * Both values are set once by a private constructor and are only read afterwards through the
   * getters.
   */
  private int errorCode;
  private String errorMessage;

  // Constructor; cause messages are appended by default.
  private ErrorType(int errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }
    // Constructor with explicit cause-message handling.
  private ErrorType(int errorCode, String errorMessage,   
                    boolean appendCauseMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    // The field initializer below runs before either constructor body, whatever its textual
    // position, so the two-argument form keeps true and this assignment overrides it.
    this.appendCauseMessage = appendCauseMessage;
  }
    
  // Return the error code associated with this error type.
  public int getErrorCode() {
    return errorCode;
  }

  // Return the error message associated with this error type.
  public String getErrorMessage() {
    return errorMessage;
  }
  
  // should the details of the causing exception(s) be appended to message?
  private boolean appendCauseMessage = true; 
  
  /**
   * Every constant above uses the two-argument constructor, so this returns true for all of them.
   */
  public boolean appendCauseMessage() {
    return appendCauseMessage;
  }
}
