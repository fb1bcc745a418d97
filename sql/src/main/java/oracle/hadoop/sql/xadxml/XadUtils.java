/*
 * Reads and writes the xaddoc XML that describes an external table session, and reads the access
 * parameters it carries. getXaddoc parses a stream into an XaddocType through a per-thread
 * JAXBContext, optionally validating it against a per-thread Schema loaded from the classpath, and
 * marshallXaddoc does the reverse. getXadsession and getAccessParameters pull the session and its
 * name/value parameters into a Properties table. The boolean, enum and data-mode readers then
 * query that table. copyAccessParametersToConf filters the same table into a Hadoop Configuration
 * and never passes names under the com.oracle.bigdata. prefix.
 */
package oracle.hadoop.sql.xadxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.messages.HSqlMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Class with utility methods
 * for working with the XAD XML and SQL drivers
 */
public class XadUtils
{
    private static final Log LOG = LogFactory.getLog(XadUtils.class);

    // Classpath resource name of the schema document
    private static final String XADDOC_SCHEMA = "oracle/hadoop/sql/xadxml/xaddoc.xsd";

    /*
     * Values for the dataMode attribute of the xadsession element.
     */
    public static final int SESSION_DATAMODE_DATAPUMP = 1;
    public static final int SESSION_DATAMODE_TEXT = 2;
    /**
     * getDataMode returns this for a missing, unparsable or out-of-range dataMode, for example 3
     * or "abc".
     */
    public static final int SESSION_DATAMODE_INVALID = 0;

    /**
     * \brief access the JAXBContext for this package
     */
    static public JAXBContext getJAXBContext() throws JAXBException {
        // Each thread builds its context on its first call and reuses it from jaxbContextTL
        // afterwards, so a second thread builds its own copy.
        JAXBContext jc = jaxbContextTL.get();
        if (null == jc) {
            LOG.debug("creating JAXBContext");
            // load the classes with the system class loader
            final ClassLoader cl = ClassLoader.getSystemClassLoader();
            // The context path is this package's name, and JAXB resolves the bound classes through
            // the system class loader, not through the loader of XadUtils that getXaddocSchema
            // uses to read the schema resource.
            jc = JAXBContext.newInstance(
                    XadUtils.class.getPackage().getName(), cl);
            jaxbContextTL.set(jc);
        }
        return jc;
    }

    /**
     * \brief access the Schema for the xaddoc document
     */
    static public Schema getXaddocSchema() throws SAXException {
        // Uses the same per-thread caching as getJAXBContext: the schema is compiled from the
        // XADDOC_SCHEMA classpath resource only on a thread's first call.
        Schema schema = xaddocSchemaTL.get();
        if (null == schema) {
            LOG.debug("creating xaddoc xml schema");
            SchemaFactory sf = 
                    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            InputStream is = null;
            try {
                is = XadUtils.class.getClassLoader()
                        .getResourceAsStream(XADDOC_SCHEMA);
                // newSchema consumes the stream here, so the finally block can close it whether or
                // not compilation succeeded; a failure to close is ignored.
                schema = sf.newSchema(new StreamSource(is));
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException ioe) {}
                }
            }
            // The schema is cached only after a successful build; if newSchema throws, nothing is
            // stored and the next call on this thread tries again.
            xaddocSchemaTL.set(schema);
        }
        return schema;
    }

    /**
     * \brief create an XML document from an XaddocType
     * \param doc the XML element to serialize
     * \return byte[] of xml
     */
    public static byte[] marshallXaddoc(XaddocType doc) throws Exception {
        JAXBContext jc;
        Marshaller ms;
        ByteArrayOutputStream bs = null;
        try {
            jc = getJAXBContext();
            ms = jc.createMarshaller();
            // 2048 bytes is only the starting capacity; larger documents make the buffer grow.
            bs = new ByteArrayOutputStream(2048);
            // ObjectFactory.createXaddoc wraps doc in the xaddoc root element, because XaddocType
            // itself carries no root element name for the marshaller.
            ms.marshal((new ObjectFactory()).createXaddoc(doc), bs);
            if (LOG.isDebugEnabled()) {
                LOG.debug("XadUtils.marshallXaddoc:doc=" + bs.toString());
            }
            // Failures while creating the context or marshaller propagate unchanged through the
            // broad throws clause; the finally block only closes the buffer.
            return bs.toByteArray();
        } finally {
            if (null != bs) {
                try {
                    bs.close();
                } catch (IOException ie) {}
            }
        }
    }
    
    /**
     * \brief unmarshall the xaddoc from an XML document
     * \param is InputStream from which to read the xmldoc
     * \param validate schema, throw exception on error
     * \return XaddocType
     */
    static public 
    XaddocType getXaddoc(final InputStream is, boolean validate)
        throws JAXBException, SAXException {

        // A null stream is rejected before any JAXB work, so it fails here rather than inside the
        // parser.
        if (is == null)
            throw new NullPointerException();

        XaddocType xaddoc = null;

        JAXBContext jc = getJAXBContext();
        LOG.debug("creating the unmarshaller");
        Unmarshaller u = jc.createUnmarshaller();
        // With validate true, a schema violation makes unmarshal throw; with false, a missing
        // required element just leaves the matching field null.
        if (validate) {
            LOG.debug("adding schema validation");
            u.setSchema(getXaddocSchema());
        }
        LOG.debug("unmarshalling");
        // parse with DOCTYPE declarations disallowed to keep out external entities
        final SAXSource ss;
        try {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // JAXB needs namespace-aware SAX events to match elements to the bound fields.
            spf.setNamespaceAware(true);
            // With this feature on, a document that contains a DOCTYPE fails during unmarshal;
            // setFeature itself throws a SAXException if the platform parser does not recognise
            // the feature name.
            spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final XMLReader reader = spf.newSAXParser().getXMLReader();
            ss = new SAXSource(reader, new InputSource(is));
        } catch (ParserConfigurationException pce) {
            // The exception is wrapped so the method keeps its JAXBException/SAXException
            // signature.
            throw new SAXException(pce);
        }
        // Unmarshalling by declared type binds the root element to XaddocType whatever its name.
        // The stream is read here, not when the SAXSource is built.
        JAXBElement<XaddocType> e = u.unmarshal(ss, XaddocType.class);
        xaddoc = e.getValue();
        
        return xaddoc;
    }
    
    /**
     * \brief unmarshall the xaddoc from an XML document
     * \param is InputStream from which to read the xmldoc
     * \param properties map of properties from which the schema validation flag is read
     * \return XaddocType
     */
    static public 
    XaddocType getXaddoc(final InputStream is, Properties properties)
        throws JAXBException, SAXException {
        // Validation follows JXAD_VALIDATE_XML, which defaults to false. A value that is neither
        // true nor false in any case, such as "yes", throws BooleanParseException instead of
        // falling back to the default.
        return getXaddoc(is, XadUtils.getJXADValidateXml(properties));
    }
    
    
    /**
     * \brief gets XadsessionType instance from an XaddocType
     * \param doc element from which to retrieve an XadsessionType instance
     * \return XadsessionType instance from the provided element, or null
     */
    static public XadsessionType getXadsession(XaddocType doc) {
        XadsessionType session = null;
        if (doc == null)
           throw new NullPointerException(); 
        session = doc.getXadsession();
        // A missing session is only logged, so callers must check the result for null.
        if (null==session) {
           LOG.error("<xaddoc> is not valid, <xadsession> not found"); 
        }
        return session;
    }
    
    /**
     * \brief read the access parameters
     *        from the AccessParameterList of an XadsessionType instance
     * \param session instance from which to read parameters
     * \return get a Properties of the parameter names and values - empty if session is null
     */
    static public Properties getAccessParameters(XadsessionType session) {
        // Always returns a new table, which is empty when the session or its parameter list is
        // null.
        Properties properties = new Properties();
        if (session != null) {
            AccessParamListType pl = session.getAccessParamList();
            if (pl != null) {
                for (AccessParamType p: pl.getAccessParam()) {
                   // Properties rejects null keys and values, so each prop and val must be set; a
                   // repeated prop keeps the value from its last occurrence.
                   properties.put(p.getProp(), p.getVal());
                }
            }
        } else {
           LOG.debug("xadsession was null, no AccessParameterList");             
        } 
        return properties;
    }

    /**
     * Returns TRUE if the xaddoc XML is to be validated against the schema
     * @param properties access parameters
     */
    public static boolean getJXADValidateXml(Properties properties) {
        // Parsing is strict (returnDefaultOnInvalid is false): "TRUE" or "false" parse, anything
        // else throws BooleanParseException.
        return caseInsensitiveGetBoolean(
            properties, JXAD_VALIDATE_XML, JXAD_VALIDATE_XML_DEFAULT, false);
    }

    /**
     * Prefix of Oracle access parameters.
     * Access parameters with this prefix are never copied
     * to the Hadoop configuration.
     */
    public static final String ORA_ACCESS_PARAM_PREFIX = "com.oracle.bigdata.";

    // Constants and defaults for confProperties behavior

    /**
     * Access parameter:
     * Oracle Property backed allowable list of java Configuration property prefixes.
     * Each property prefix in the comma separated list of prefixes is escaped using
     * {@link org.apache.hadoop.util.StringUtils#escapeString(String)}.
     */
    public static final String PROP_LIST = "com.oracle.bigdata.conf.prop_list";

    /**
     * Access parameter:
     * Oracle property backed switch to disable property list based filtering
     * and allow all properties to pass through to the engine configuration
     * regardless of the values of which were specified for {@link #PROP_LIST}
     */
    public static final String PROP_MOD = "com.oracle.bigdata.conf.prop_mod";

    /**
     * Access parameter:
     * XML Validation
     */
    public static final String JXAD_VALIDATE_XML = "com.oracle.bigdata.jxad.validate_xml";
    public static final boolean JXAD_VALIDATE_XML_DEFAULT = false;
    
    /**
     * Default value for:
     * Oracle property backed switch to disable property list based filtering
     * and allow all properties to pass through to the engine configuration
     * regardless of the values of which were specified for {@link #PROP_LIST}
     */
    public static final boolean PROP_MOD_DEFAULT = false;

    public static final String EXPDIR_ACCESS_PARAM = "com.oracle.bigdata.expanddir";

    /*
     * Constants for {@java.util.Properties} table parameters that
     * have special meanings recognized by the driver
     */

    /** Maximum length of a record */
    public static final String MAXLEN_ACCESS_PARAM = "com.oracle.bigdata.maxlen";

    /** 
     * Date mask to use when converting between serialized strings and dates
     */
    public static final String DATEMASK_ACCESS_PARAM = 
        "com.oracle.bigdata.datemask";


    /** Column mapping mode */
    public static final String COLMAP_ACCESS_PARAM = 
        "com.oracle.bigdata.colmap";

    public static final String OVERFLOW_ACCESS_PARAM = 
        "com.oracle.bigdata.overflow";

    /**
     * Behavior for reporting errors when processing external files
     */
    public static final String ERROROPT_ACCESS_PARAM =
        "com.oracle.bigdata.erroropt";

    public static final String TABLENAME_ACCESS_PARAM =
        "com.oracle.bigdata.tablename";

    public static final String FIELDS_ACCESS_PARAM =
        "com.oracle.bigdata.fields";

    /**
     * Access parameter corresponding to Hive {@code ROW FORMAT} DDL element
     */
    public static final String ROWFORMAT_ACCESS_PARAM =
        "com.oracle.bigdata.rowformat";

    /**
     * Access parameter corresponding to Hive {@code STORED AS}
     * DDL element.
     */
    public static final String FILEFORMAT_ACCESS_PARAM =
        "com.oracle.bigdata.fileformat";

    /**
     * Access parameter corresponding to Hive {@code TBLPROPERTIES} DDL element
     */
    public static final String TBLPROPERTIES_ACCESS_PARAM = 
        "com.oracle.bigdata.tblproperties";

    /**
     * Number of fields in an external table definition.
     */
    public static final String FIELDCOUNT_ACCESS_PARAM = 
        "com.oracle.bigdata.fieldcount";

    public static final int DEFAULT_FIELD_COUNT = 100;

    public static final int MAX_FIELD_COUNT = 1000;

    /** Handling of partitions for hive default partition */
    public static final String HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM =
        "com.oracle.bigdata.hive.defaultPartition.handling";

    /**
     * getHiveDefaultPartitionHandling parses these from HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM by
     * constant name, after trimming and upper-casing.
     */
    public static enum HIVE_DEFAULT_PARTITION_HANDLING {ERROR, IGNORE, REPLACE};

    public static final HIVE_DEFAULT_PARTITION_HANDLING DEFAULT_HIVE_DEFAULTPART_HANDLING =
        HIVE_DEFAULT_PARTITION_HANDLING.REPLACE;

    /**  If TRUE, records assumes records have valid format, otherwise records are verified */
    public static final String PERF_STRICT_ACCESS_PARAM =
        "com.oracle.bigdata.perf.strict";

    /**
     * The default performance setting for strict record evaluation.
     * <p>
     * If {@value}, then records are evaluated as if they are well-formed.
     * Otherwise, records are verified for correctness and possibly rejected
     */
    public static final boolean DEFAULT_PERF_STRICT = false;

    /** If TRUE, record fields are lazily evaluated (where possible); Otherwise fields are evaluated eagerly */
    public static final String PERF_LAZY_RECORD_EVAL_ACCESS_PARAM =
        "com.oracle.bigdata.perf.lazyRecordEval";

    /**
     * The default performance setting for lazy record field evaluation.
     * <p>
     * If {@value}, then record fields are only evaluated as needed.
     * Otherwise, all record fields are evaluated whenever a record
     * is accessed
     */
    public static final boolean DEFAULT_PERF_LAZY_RECORD_EVAL = true;

    /**
     * Returns the handling of the Hive default partition, or
     * {@link #DEFAULT_HIVE_DEFAULTPART_HANDLING} if the access parameter is not set.
     * @param properties table properties; must be non-NULL
     * @throws JXADException if the value names no known handling
     */
    public static HIVE_DEFAULT_PARTITION_HANDLING getHiveDefaultPartitionHandling(
        final Properties properties) throws JXADException {

        final String value =
            properties.getProperty(HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM);
        if (null == value) {
            return DEFAULT_HIVE_DEFAULTPART_HANDLING;
        }
        try {
            // The value is trimmed and upper-cased before lookup, so " ignore " gives IGNORE,
            // while "skip" matches no constant and becomes a JXADException that names the key and
            // the raw value.
            return HIVE_DEFAULT_PARTITION_HANDLING.valueOf(
                value.trim().toUpperCase());
        } catch (IllegalArgumentException iae) {
            throw new JXADException(JXADException.CODE.XADDOC, iae,
                HSqlMessage.MSG.GENERIC_INVALID_VALUE,
                HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM, value);
        }
    }

    /**
     * Return TRUE if performance mode is strict
     * @param properties table properties; must be non-NULL
     */
    public static boolean isPerformanceModeStrict(Properties properties) {
        // Parsing is lenient: an unparsable value such as "yes" quietly yields
        // DEFAULT_PERF_STRICT, which is false.
        return caseInsensitiveGetBoolean(
            properties, PERF_STRICT_ACCESS_PARAM, DEFAULT_PERF_STRICT, true);
    }

    /**
     * Parsing is lenient, as in isPerformanceModeStrict: an absent or unparsable value gives
     * DEFAULT_PERF_LAZY_RECORD_EVAL, which is true.
     */
    public static boolean isRecordEvaluationLazy(Properties properties) {
        return caseInsensitiveGetBoolean(
            properties, PERF_LAZY_RECORD_EVAL_ACCESS_PARAM,
            DEFAULT_PERF_LAZY_RECORD_EVAL, true);
    }

    /**
     *  Unchecked exception for table parameter containing 
     *  a non-boolean value.
     */
    public static final class BooleanParseException extends RuntimeException {
        public BooleanParseException(String msg) {
            super(msg);
        }
        /**
         * Builds the message text from the HSqlMessage catalog, then hands it to the String
         * constructor.
         */
        public BooleanParseException(HSqlMessage.MSG msg, Object... args) {
            this(HSqlMessage.getString(msg, args));
        }
    }

    /**
     *  Returns the boolean value for the key, ignoring case,
     *  or the default value if the key is not set.
     *  @param returnDefaultOnInvalid If false, a non-boolean 
     *  value will throw {@link BooleanParseException}.
     */
    public static boolean caseInsensitiveGetBoolean(final Properties properties,
        final String key, final boolean defaultValue,
        final boolean returnDefaultOnInvalid)
        throws BooleanParseException {

        // Only exact spellings of true or false match, ignoring case: "True" gives true, but "
        // true" with a space or "1" counts as invalid because nothing is trimmed.
        final String value = properties.getProperty(key);
        if (null == value) {
            return defaultValue;
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(value)) {
            return true;
        } else if (Boolean.FALSE.toString().equalsIgnoreCase(value)) {
            return false;
        }
        if (returnDefaultOnInvalid) {
            return defaultValue;
        }
        throw new BooleanParseException(
            HSqlMessage.MSG.GENERIC_INVALID_VALUE, key, value);
    }

    /**
     * Copies access parameters to the configuration.
     * Access parameters with the prefix {@value #ORA_ACCESS_PARAM_PREFIX}
     * are never copied.
     * Selection depends on the values in {@value #PROP_LIST} interpreted
     * relative to {@value #PROP_MOD}
     * @param accessParams Table access parameters to copy.
     * @param sysParams Parameters holding {@value #PROP_LIST} and {@value #PROP_MOD}.
     * @param conf Configuration.
     * @throws BooleanParseException
     */
    public static void copyAccessParametersToConf(final Properties accessParams,
        final Properties sysParams, final Configuration conf)
        throws BooleanParseException {

        /*
         * To determine how to filter the configuration properties,
         * check the value of the modification flag. If the user did not change
         * the modification flag, then we must check the white list.
         */
        final boolean propertyListModified = caseInsensitiveGetBoolean(
            sysParams, PROP_MOD, PROP_MOD_DEFAULT, false);

        /* ****************************************************************** */
        /* Prepare to select acceptable properties. If necessary, copy the */
        /* properties in the white list. */
        /* ****************************************************************** */
        Collection<String> propertyPrefixList = null;
        if (!propertyListModified) {
            // white list is a comma separated list of escaped prefixes
            String propertyPrefixString = sysParams.getProperty(PROP_LIST, null);
            // When filtering is on and PROP_LIST is absent, the method returns before touching
            // conf, so nothing is copied.
            if (propertyPrefixString == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Hadoop/Hive configuration filter rejects all "
                        + "access parameters (" + PROP_LIST + " is empty)");
                }
                return;
            }
            // Hadoop's split breaks on commas not preceded by its escape character, and
            // unEscapeString then removes the escapes. For example, "mapreduce.,hive.exec" yields
            // the prefixes "mapreduce." and "hive.exec".
            String[] split = org.apache.hadoop.util.StringUtils.split(
                propertyPrefixString);
            propertyPrefixList = new ArrayList<String>(split.length);
            for (String value : split) {
                propertyPrefixList.add(
                    StringUtils.unEscapeString(value));
            }
        }

        // if white list is modified or white list matched, then put property to conf
        // discard "oracle" properties
        Collection<String> discardPropertyPrefixList = new ArrayList<String>(1);
        // The Oracle prefix ends with '.', so every name that starts with com.oracle.bigdata. is
        // discarded, even when PROP_MOD is true.
        discardPropertyPrefixList.add(ORA_ACCESS_PARAM_PREFIX);

        // iterate over names and filter
        for (String propertyName : accessParams.stringPropertyNames()) {

            boolean discardProperty = false;
            boolean acceptProperty = false;

            //
            // reject oracle access parameters
            //
            for (final String prefix : discardPropertyPrefixList) {
                if (matchesPrefix(propertyName, prefix)) {
                    discardProperty = true;
                    break;
                }
            }

            //
            // test name against white lists
            //
            if (!discardProperty) {

                // propertyPrefixList is non-null here, because the earlier !propertyListModified
                // branch either built it or returned.
                if (!propertyListModified) {
                    /*
                    * Determine whether or not the property name corresponds to
                    * an acceptable property
                    */
                    itrPropertyPrefix:
                    for (String prefix : propertyPrefixList) {
                        /* Check whether the name matches the prefix */
                        if (matchesPrefix(propertyName, prefix)) {
                            // With the prefixes above, "hive.exec.parallel" is accepted through
                            // "hive.exec", but "hive.execution" is not, because the character
                            // after the prefix is not '.'.
                            acceptProperty = true;
                            break itrPropertyPrefix;
                        }
                    } // prefix
                } else {
                    acceptProperty = true;
                }
            }

            /* If the property name is acceptable, copy to the configuration */
            if (acceptProperty) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Hadoop/Hive configuration filter "
                        + "accepts access parameter " + propertyName);
                }
                // Overwrites any value already in conf under the same name; the value is copied
                // verbatim as a string.
                conf.set(propertyName, accessParams.getProperty(propertyName));
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("Hadoop/Hive configuration filter "
                    + "rejects access parameter " + propertyName);
            }
        }
    }

    /**
     * If the prefix ends with '.', return TRUE if the name starts with
     * the prefix. Otherwise return TRUE if the name equals the prefix
     * or starts with the prefix followed by '.'.
     * @param name Name to compare
     * @param prefix Prefix to compare.
     * @return TRUE If the name matches the prefix
     */
    private static boolean matchesPrefix(String name, String prefix) {
        /* Ensure that the method inputs are well-formed */
        if (null == name) {
            // Null inputs become empty strings so the regex calls below never receive null.
            name = "";
        }
        if (null == prefix) {
            prefix = "";
        }
        /* If the prefix ends with '.', then ensure that the name
        * starts with the prefix.
        * */
        if (prefix.endsWith(".")) {
            // \Q...\E quotes the prefix so its dots match literally: "mapreduce." matches
            // "mapreduce.job" but not "mapreducex".
            return name.matches("^\\Q" + prefix + "\\E.*$");
        } else {
            /* The name must equal the prefix or continue it with '.' */
            return name.matches("^\\Q" + prefix + "\\E(?:\\..*)?$");
        }
    }

    
    /**
     * \brief identify hive driver xadsession element
     * \param doc xad xml doc, possibly with xadsession element
     * \return boolean true if hive driver is identified
     */
    public static boolean isHiveDriver(XaddocType doc) {
        // A null doc, a null session or a null driver all give false.
        if (doc==null) return false;
        XadsessionType session = doc.getXadsession();
        return (session!=null && session.getDriver()!=null 
            && (session.getDriver()==DriverType.HIVE));
    }

    /**
     * \brief identify HDFS driver xadsession element
     * \param doc xad xml doc, possibly with xadsession element
     * \return boolean true if HDFS driver is identified
     */
    public static boolean isHDFSDriver(XaddocType doc) {
        // Runs the same null checks as isHiveDriver, comparing against DriverType.HDFS instead.
        if (doc==null) return false;
        XadsessionType session = doc.getXadsession();
        return (session!=null && session.getDriver()!=null 
            && (session.getDriver()==DriverType.HDFS));
    }
    
    /**
     * \brief get the DataMode value
     * \param session xadsession instance
     * \return Returns SESSION_DATAMODE_DATAPUMP, SESSION_DATAMODE_TEXT, or
     *  if value is not specified or is invalid {@code SESSION_DATAMODE_INVALID}
     */
    public static int getDataMode(XadsessionType session) {
        // Starts at 0, which equals SESSION_DATAMODE_INVALID, and every failure path resets it to
        // that value.
        int dataModeInt = SESSION_DATAMODE_INVALID;
        try {
            // A value of 1 gives SESSION_DATAMODE_DATAPUMP and 2 gives SESSION_DATAMODE_TEXT; 3
            // parses but is then mapped to SESSION_DATAMODE_INVALID.
            dataModeInt = Integer.valueOf(session.dataMode);
            if ((SESSION_DATAMODE_DATAPUMP != dataModeInt) &&
                    (SESSION_DATAMODE_TEXT != dataModeInt)) {
               dataModeInt = SESSION_DATAMODE_INVALID;
            }
        } catch (NullPointerException npe) {
            // Reached on a null session; the debug message reports the whole /xaddoc/xadsession
            // path as null.
            if (LOG.isDebugEnabled()) {
                String msg =
                    HSqlMessage.getString(HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                        "/xaddoc/xadsession", "null");
                LOG.debug(msg);
            }
            dataModeInt = SESSION_DATAMODE_INVALID;
        } catch (NumberFormatException nfe) {
            // A non-numeric value such as "abc" ends up here, and the debug message reports it
            // against the DataMode path with its raw text.
            if (LOG.isDebugEnabled()) {
                String msg =
                    HSqlMessage.getString(HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                        "/xaddoc/xadsession/DataMode", "" + session.dataMode);
                LOG.debug(msg);
            }
            dataModeInt = SESSION_DATAMODE_INVALID;
        }
        return dataModeInt;
    }

     


    /**
     * Holds one context per thread, filled lazily by getJAXBContext; each entry lives as long as
     * its thread.
     */
    static private ThreadLocal<JAXBContext> jaxbContextTL
    = new ThreadLocal<JAXBContext>();

    /**
     * Holds one compiled schema per thread, filled lazily by getXaddocSchema.
     */
    static private ThreadLocal<Schema> xaddocSchemaTL
    = new ThreadLocal<Schema>();
}
