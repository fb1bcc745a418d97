/*
 * Builds a Hive CREATE TABLE statement from the column, row format, file format and table property
 * text held in fields from XCatHDFSCompiler, parses it with Hive's ParseDriver, and turns the
 * parse tree into input/output format class names, a SerDe name, delimiters and property maps. The
 * constructor assembles stmt at once. compile then runs parseStmt followed by verify, and it must
 * come before getSchemaProperties, because parseStmt fills colNames, colTypes, serdeName,
 * infmName, outfmName and the delimiters that getSchemaProperties packs into a Properties object
 * for an external table. Any clause that the parse tree holds but the source fields did not supply
 * raises XCatException with an ERROR_INLINED_* type. A separate static path, parseOutTableName,
 * reuses the same parser to split a possibly qualified table name into database and table parts.
 */
package oracle.hadoop.sql.xcat.hive;

import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hdfs.XCatHDFSCompiler;
import oracle.hadoop.sql.xcat.hdfs.XCatHdfs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.ql.Context;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseUtils;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.util.StringUtils;

/**
 * support to parse hive create table statement for external hive hdfs table
 */
public class XCatHiveCompiler extends XCatHDFSCompiler {
    private static final Log LOG = LogFactory.getLog(XCatHiveCompiler.class);
    
    /**
     * Statement fragments joined by initForCompile; the leading and trailing spaces keep keywords
     * apart from the values appended next to them.
     */
    private static final String CREATETABLE         = "create table ";
    /**
     * Fixed table name that fills the name slot the parser needs; parseStmt starts its loop at
     * child 1, so the node holding this name is never examined.
     */
    private static final String DUMMYTBNAME     = " hdfs.compiler ";
    private static final String ROWFORMAT           = " ROW FORMAT ";
    private static final String STOREDAS            = " STORED AS ";
    private static final String TBLPROPERTIES       = " TBLPROPERTIES ";
    
    /**
     * Token texts of Hive AST node types, compared against ASTNode.getText() while walking the
     * parse tree.
     */
    private static final String TOK_TABNAME             = "TOK_TABNAME";
    private static final String TOK_TABLEFILEFORMAT     = "TOK_TABLEFILEFORMAT";
    private static final String TOK_TBLTEXTFILE         = "TOK_TBLTEXTFILE";
    private static final String TOK_TBLSEQUENCEFILE     = "TOK_TBLSEQUENCEFILE";
    private static final String TOK_TBLRCFILE           = "TOK_TBLRCFILE";
    private static final String TOK_TBLORCFILE          = "TOK_TBLORCFILE";
    private static final String TOK_TBLPARQUETFILE      = "TOK_TBLPARQUETFILE";
    private static final String TOK_FILEFORMAT_GENERIC  = "TOK_FILEFORMAT_GENERIC";
    private static final String TOK_TABLEROWFORMATFIELD     = "TOK_TABLEROWFORMATFIELD";
    private static final String TOK_TABLEROWFORMATMAPKEYS   = "TOK_TABLEROWFORMATMAPKEYS";
    private static final String TOK_TABLEROWFORMATCOLLITEMS = "TOK_TABLEROWFORMATCOLLITEMS";
    private static final String TOK_TABLEROWFORMATLINES     = "TOK_TABLEROWFORMATLINES";
    private static final String TOK_TABLEROWFORMATNULL      = "TOK_TABLEROWFORMATNULL";
    private static final String TOK_TABLEPROPERTIES                 = "TOK_TABLEPROPERTIES";
    
    private static final String TOK_TABLEROWFORMAT      = "TOK_TABLEROWFORMAT";
    private static final String TOK_TABLESERIALIZER     = "TOK_TABLESERIALIZER";
    private static final String TOK_TABCOLLIST          = "TOK_TABCOLLIST";
    private static final String TOK_LIKETABLE           = "TOK_LIKETABLE";

    /**
     * Becomes true once a ROW FORMAT DELIMITED or SERDE clause has been consumed, so a second such
     * clause fails with ERROR_INLINED_ROWFORMAT; no shown code clears it.
     */
    private boolean isRowFormatSet;
    /**
     * Constructor for XCatHiveCompiler
     * @param ap XCatHdfs
     * @throws XCatException
     */
    public XCatHiveCompiler(XCatHdfs ap) throws XCatException {
        // The superclass constructor runs first so getConf and the x* source fields are ready;
        // stmt is therefore built from their values as they stand at construction time.
        super(ap);
        initForCompile();
    }
    /**
     * assembles the create table statement based on info in hdfs
     * @throws XCatException
     */
    private void initForCompile() throws XCatException {
        StringBuilder sb;
        Configuration conf = getConf();
        
        // Without a configuration neither the driver lookup nor later schema names can be read, so
        // construction fails here.
        if (conf == null) {
            throw new XCatException(ErrorType.ERROR_NO_CONF);
        }
        
        if (LOG.isDebugEnabled())
            LOG.debug("XCatHDFSComplier:initForCompile driver=" + conf.get("xcat.driver", "not set"));

        // assemble stmt based on info from hdfs
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("XCatHDFSCompiler ap: xFields=" + xFields);
        }
        
        sb = new StringBuilder(1024);
        sb.append(CREATETABLE);
        
        // xFields is appended verbatim after the placeholder name, so it must be text that Hive
        // accepts there; for example, "(a int)" yields "create table  hdfs.compiler (a int)"
        // followed by eol.
        sb.append(DUMMYTBNAME);
        sb.append(xFields);
        sb.append(eol);
        
        // ROW FORMAT is written only when a row format was supplied; parseStmt relies on this and
        // rejects a row format node when xRowFormat is null.
        if (xRowFormat != null) {
            if (LOG.isDebugEnabled())
                LOG.debug("XCatHDFSCompiler ap: xRowFormat=" + xRowFormat);
            sb.append(ROWFORMAT);
            sb.append(xRowFormat);
            sb.append(eol);
        }
        if (LOG.isDebugEnabled()) {
            if (xFileFormat != null)
                LOG.debug("XCatHDFSCompiler ap: xFileFormat=" + xFileFormat);
            else
                LOG.debug("XCatHDFSCompiler ap: xFileFormat=NULL");
        }

        String fFormat = null;
        // With no file format, STORED AS textfile is injected and setDefaultFileFormat records
        // that, so fillStorageFormat does not reject the parsed textfile clause as inlined.
        if (xFileFormat == null) {
            fFormat = "textfile";
            setDefaultFileFormat = true;
            if (LOG.isDebugEnabled())
                LOG.debug("XCatHDFSCompiler ap: setting fileformat=" + fFormat);
        } else {
            fFormat = xFileFormat;
        }
            
        sb.append(STOREDAS);
        sb.append(fFormat);
        sb.append(eol);
        
        // TBLPROPERTIES is written only when supplied, and the parser then yields a
        // TOK_TABLEPROPERTIES node that parseStmt reads into tblProps.
        if (xTblProperties != null) {
            if (LOG.isDebugEnabled())
                LOG.debug("XCatHDFSCompiler ap:  tbl properties= " + xTblProperties);
            
            sb.append(TBLPROPERTIES);
            sb.append(xTblProperties);
            sb.append(eol);
        }
        
        // stmt is the exact text that parseStmt hands to parse.
        stmt =  sb.toString();
    }
    /**
     * this is used for Hive hdfs external table.
     */
    @Override
    public Properties getSchemaProperties() throws XCatException {
        Properties serdePro;
        String sepstr = null;
        
        // With no parsed field terminator, serialization.format starts as the string "1";
        // otherwise it takes the terminator text. A non-null serializationFormat overwrites it
        // further down.
        if (fieldsTerminatedBy == null)
            sepstr = Integer.toString(Utilities.ctrlaCode);
        else
            sepstr = fieldsTerminatedBy;
        
        // The name property is "schema.table" taken from the configuration; a missing key is
        // concatenated as the text "null".
        String xschemaName = getConf().get("xcat.table.schema");
        String xtableName  = getConf().get("xcat.table.name");

        // makeProperties takes alternating key and value arguments; colNames, colTypes, infmName,
        // outfmName, serdeName and fieldSchema come from parseStmt, so compile must have run
        // before this.
        serdePro = Utilities.makeProperties(
                "EXTERNAL",               "TRUE",
                "name", xschemaName + "." + xtableName,
                "serialization.format", sepstr,
                "columns", colNames,
                "columns.types", colTypes,
                "file.inputformat", infmName,
                "file.outputformat", outfmName,
                "serialization.lib", serdeName,
                "serialization.ddl", MetaStoreUtils.getDDLFromFieldSchema("hdfs", fieldSchema));
        
        // Cleared on every call so a location built by an earlier call never carries over.
        locString = null;
        
        if (xLocations != null) {
            int num = xLocations.size();
            // A single location is used as is, and a null element then leaves no location
            // property. Several locations are comma-joined, skipping null and empty ones: ["/a",
            // "", "/b"] gives "/a,/b". An empty list takes the join path and produces "", which is
            // still set.
            if (num == 1) {
                locString = xLocations.get(0);
            } else {
                // Capacity is only a guess of 128 characters per location; the builder grows
                // beyond it if needed.
                StringBuilder sb = new StringBuilder(num*128);
                for (String loc:xLocations) {
                    if (loc == null || loc.isEmpty()) continue;
                    if (sb.length() > 0){
                        sb.append(',');
                    }
                    sb.append(loc);
                }
                locString = sb.toString();
                
                if (LOG.isDebugEnabled())
                    LOG.debug("XCatHDFSCompiler:locString=" + sb.toString());
            }
        }

        if (locString != null) {
            if (LOG.isDebugEnabled()) {
                // Debug only: splits the joined string back on commas to show each location as a
                // reader of the property would see it.
                String[] res = StringUtils.getStrings(locString);
                for (String str:res)
                    LOG.debug("location from getStrings=" + str);
            }

            serdePro.setProperty("location", locString);
        
            if (LOG.isDebugEnabled()) {
                // Debug only: reads the property back into locString, which holds the same value
                // it was set to.
                locString = serdePro.getProperty("location");
                if (null == locString)
                    LOG.debug("serdeProperty afer set locString=null");
                else
                    LOG.debug("serdeProperty afer set locString=" + locString);
            }
        }
        
        // Each delimiter is copied under its SerDe key only when the parsed row format gave one.
        // The debug output shows the byte LazySimpleSerDe.getByte derives from the text, with 0xFF
        // as the fallback.
        if (fieldsTerminatedBy != null) {
            serdePro.put("field.delim", fieldsTerminatedBy);
            if (LOG.isDebugEnabled()) {
                byte val = LazySimpleSerDe.getByte(serdePro.getProperty("field.delim"), (byte)0xFF);
                LOG.debug("XCatHDFSCompiler.getSchemaProperties:fieldsTerminatedBy="
                        + val + " hex=" + String.format("%02X ", val));
            }
        }
        if (fieldsEscapedBy != null) {
            serdePro.put("escape.delim", fieldsEscapedBy);
            if (LOG.isDebugEnabled()){
                byte val = LazySimpleSerDe.getByte(serdePro.getProperty("escape.delim"), (byte)0xFF);
                LOG.debug("XCatHDFSCompiler.getSchemaProperties:fieldsEscapedBy="
                        + val + " hex=" + String.format("%02X ", val));
            }
        }
        
        if (collectionItemsTerminatedBy != null) {
            serdePro.put("colelction.delim", collectionItemsTerminatedBy);
            if (LOG.isDebugEnabled()){
                LOG.debug("XCatHDFSCompiler.getSchemaProperties:collectionItemsTerminatedBy="
                        + LazySimpleSerDe.getByte(
                                serdePro.getProperty("colelction.delim"),(byte)0xFF));
            }
        }
        
        if (mapKeysTerminatedBy != null) {
            serdePro.put("mapkey.delim", mapKeysTerminatedBy);
            if (LOG.isDebugEnabled()){
                LOG.debug("XCatHDFSCompiler.getSchemaProperties:mapKeysTerminatedBy="
                        + LazySimpleSerDe.getByte(serdePro.getProperty("mapkey.delim"),(byte)0xFF));
            }
        }
        
        if (linesTerminatedBy != null) {
            serdePro.put("line.delim", linesTerminatedBy);
            if (LOG.isDebugEnabled()){
                LOG.debug("XCatHDFSCompiler.getSchemaProperties:linesTerminatedBy="
                        + LazySimpleSerDe.getByte(serdePro.getProperty("line.delim"),(byte)0xFF));
            }
        }
        
        // Overrides the serialization.format value chosen from fieldsTerminatedBy at the top of
        // this method.
        if (serializationFormat != null) {
            serdePro.put("serialization.format", serializationFormat);
            if (LOG.isDebugEnabled()){
                LOG.debug("XCatHDFSCompiler.getSchemaProperties:serializationFormat="
                        + LazySimpleSerDe.getByte(serdePro.getProperty("serialization.format"),(byte)0xFF));
            }
        }
        
        if (nullFormat != null) {
            serdePro.put("serialization.null.format", nullFormat);
            if (LOG.isDebugEnabled()){
                LOG.debug("XCatHDFSCompiler.getSchemaProperties:nullFormat="
                        + LazySimpleSerDe.getByte(serdePro.getProperty("serialization.null.format"),(byte)0xFF));
            }
        }
        
        // SERDEPROPERTIES entries are copied in. Null values become "" because Properties, a
        // Hashtable, rejects null values.
        if (serdeProps != null) {
            for (Map.Entry<String, String> e : serdeProps.entrySet()) {
                if (LOG.isDebugEnabled())
                    LOG.debug("getSchemaProperties map: " + e.getKey() + "=" + e.getValue());
                serdePro.put(e.getKey(), e.getValue() != null ? e.getValue():"");
                if (LOG.isDebugEnabled())
                    LOG.debug("XCatHDFSCompiler.getSchemaProperties get: "
                            + serdePro.getProperty(e.getKey()));
            }
        }  
        
        // Table properties are copied last, so a key that matches one set above replaces it;
        // entries with null values are skipped rather than stored.
        if (tblProps != null) {
            for (Map.Entry<String, String> e : tblProps.entrySet()) {
                if (e.getValue() != null)
                    serdePro.setProperty(e.getKey(), e.getValue());
            }
        } 
        
        // The result is kept in schemaProperties as well as returned; each call rebuilds it from
        // scratch.
        schemaProperties = serdePro;
 
        return serdePro;
    }
    
    @Override
    public void compile() throws XCatException {
        Configuration conf = getConf();
        
        if (conf == null) {
            throw new XCatException(ErrorType.ERROR_NO_CONF);
        }
        
        // parseStmt must fill the format, SerDe and column fields before verify checks them.
        parseStmt();
        verify();
    }
    
    private void parseStmt() throws XCatException {
        boolean res;
        // Reset so this parse alone decides the storage and row formats. Once parFileFormat is set,
        // a later storage clause is no longer taken by fillStorageFormat and ends in ERROR_SYNTAX.
        parFileFormat = null;
        nullFormat = null;
        isRowFormatSet = false;
        
        if (LOG.isDebugEnabled())
            LOG.debug("stmt=" + stmt);
        
        ASTNode  ast = parse(stmt);
        ASTNode child;
        int numChildren = ast.getChildCount();
        
        if (LOG.isDebugEnabled())
            LOG.debug("XCatHDFSCompiler:" + ast.dump());
       
        String tok;
        // Starts at 1 to skip the table-name node; every other child must be a storage, column,
        // property, row format or LIKE clause.
        for (int i = 1; i < numChildren; i++) {
            child = (ASTNode) ast.getChild(i);
            tok = child.getText();
            if (LOG.isDebugEnabled())
                LOG.debug("XCatHDFSCompiler:child.getText()="
                        + child.getText()
                        + "child.getName()= " + child.getName()
                        + "child.token.toString()= " + child.getToken().toString());
            
            res = false;
            if (parFileFormat == null ) {
                res = fillStorageFormat(child);
            }
            if (res) continue;
          
            // A column list is accepted only when columns were supplied through xFields; otherwise
            // it counts as inlined.
            if (tok.equals(TOK_TABCOLLIST)) {
                if (xFields != null) fillFieldSchema(child);
                else
                    throw new XCatException(ErrorType.ERROR_INLINED_FIELDS);
            } else if (tok.equals(TOK_TABLEPROPERTIES)) {
                if (xTblProperties != null){
                    // readProps fills tblProps from the property list under the first child of the
                    // TBLPROPERTIES node.
                    BaseSemanticAnalyzer.readProps(
                        (ASTNode) child.getChild(0), tblProps);
                } else {
                     throw new XCatException(ErrorType.ERROR_INLINED_TBLPROPERTIES);
                }
            }else if (tok.equals(TOK_TABLESERIALIZER)) {
                // Only one of SERDE or DELIMITED row format is allowed, and only when xRowFormat
                // was supplied.
                if (xRowFormat != null && !isRowFormatSet) {
                    fillRowFormatSerde(child);
                    isRowFormatSet = true;
                } else {
                    throw new XCatException(ErrorType.ERROR_INLINED_ROWFORMAT);
                }
            }else if (tok.equals(TOK_TABLEROWFORMAT)) {
                if (xRowFormat != null && !isRowFormatSet) {
                    fillRowFormat(child);
                    isRowFormatSet = true;
                } else {
                    throw new XCatException(ErrorType.ERROR_INLINED_ROWFORMAT);
                }
            } else if (!tok.equals(TOK_LIKETABLE)) {
                // a LIKE table clause is skipped, anything else is a syntax error
                throw new XCatException(ErrorType.ERROR_SYNTAX);
            }
        }
        
        // With no column list, fieldSchema stays null and colNames and colTypes keep whatever
        // values they already had.
        if (fieldSchema != null) {
            for (FieldSchema fs : fieldSchema)
                verifyField(fs);
            // The names and types strings are built from fieldSchema in column order, matching the
            // columns and columns.types properties.
            colNames =  MetaStoreUtils.getColumnNamesFromFieldSchema(fieldSchema);
            colTypes =  MetaStoreUtils.getColumnTypesFromFieldSchema(fieldSchema);
        }
        
        // Formats that set no SerDe (textfile, sequencefile, explicit INPUTFORMAT, or none) fall
        // back to LazySimpleSerDe unless a ROW FORMAT SERDE named one.
        if (serdeName == null)
            serdeName = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
        
        if (LOG.isDebugEnabled())
            logProps();
    }
    
    private static void verifyField(FieldSchema fs) throws XCatException {
        String name = fs.getName();
        
        // Names longer than 128 characters are rejected, and the offending name is passed to the
        // error.
        if (name.length() > MAX_FIELD_NAME_LEN)
            throw new XCatException(ErrorType.ERROR_FIELD_NAME_LEN, fs.getName());
        
        if (LOG.isDebugEnabled()){ 
            LOG.debug("XCatHDFSCompiler:fieldName="
                    + fs.getName());
            LOG.debug("XCatHDFSCompiler:fieldType="
                    + fs.getType());
        }
        
        // Parsing the type string makes Hive reject an unknown or malformed type with an
        // exception; the TypeInfo itself is only logged.
        TypeInfo tf = TypeInfoUtils.getTypeInfoFromTypeString(fs.getType());
        if (tf != null && LOG.isDebugEnabled()){ 
            LOG.debug("XCatHDFSCompiler:typeName=" + tf.getTypeName());
        }
    }
    
    private void fillFieldSchema(ASTNode child) throws XCatException {
        try {
            // The second argument asks getColumns to lowercase the names. A SemanticException is
            // wrapped as ERROR_FIELD_SEMANTIC.
            fieldSchema =  BaseSemanticAnalyzer.getColumns(child, true);
        } catch (SemanticException se) {
            throw new XCatException(ErrorType.ERROR_FIELD_SEMANTIC, se);
        }
        
        if (LOG.isDebugEnabled()) {
            if (fieldSchema != null)
                LOG.debug("XCatHDFSCompiler:BaseSemanticAnalyzer.getColumns="
                        + fieldSchema.toString());
            else
                LOG.debug("XCatHDFSCompiler:BaseSemanticAnalyzer.getColumns=" + null);
        }
    }
    
    private void fillRowFormatSerde(ASTNode child) {
        String tok;
       
        // The first child holds the SERDE clause: its child 0 is the quoted class name, and an
        // optional child 1 carries WITH SERDEPROPERTIES.
        ASTNode serDeChild = (ASTNode) child.getChild(0);
        
        // Row format comes before STORED AS in stmt, so serdeName is set here first; fillRCfile
        // keeps it, while fillORCfile and fillParquet overwrite it.
        serdeName = BaseSemanticAnalyzer.unescapeSQLString(
                serDeChild.getChild(0).getText());
        
        if (serDeChild.getChild(1) != null) {
            tok = serDeChild.getChild(1).getText();
            if (tok.equals(TOK_TABLEPROPERTIES))
                BaseSemanticAnalyzer.readProps(
                        (ASTNode) (serDeChild.getChild(1).getChild(0)), serdeProps);
        }
    }
    
    private void fillRowFormat(ASTNode child) throws XCatException {
        String tok;
        ASTNode rowchildChild;

        // Walks each delimiter clause of ROW FORMAT DELIMITED; the values are unescaped SQL
        // strings, so ',' becomes a bare comma.
        ASTNode rowChild = (ASTNode) child.getChild(0);
        
        for (int i = 0; i < rowChild.getChildCount(); ++i) {
            rowchildChild = (ASTNode) rowChild.getChild(i);
            tok = rowchildChild.getText();

            // The FIELDS clause holds the terminator at child 0 and an optional ESCAPED BY value
            // at child 1.
            if (tok.equals(TOK_TABLEROWFORMATFIELD)) {
                if (rowchildChild.getChildCount() > 0) {
                    fieldsTerminatedBy = BaseSemanticAnalyzer
                            .unescapeSQLString(
                                    rowchildChild.getChild(0).getText());
                    if (rowchildChild.getChildCount() > 1) {
                        fieldsEscapedBy = BaseSemanticAnalyzer
                                .unescapeSQLString(rowchildChild
                                        .getChild(1).getText());
                    }
                }
            } else if (tok.equals(TOK_TABLEROWFORMATMAPKEYS)) {
                if (rowchildChild.getChildCount() > 0) {
                    mapKeysTerminatedBy = BaseSemanticAnalyzer
                            .unescapeSQLString(rowchildChild
                                    .getChild(0).getText());
                }
            } else if (tok
                    .equals(TOK_TABLEROWFORMATCOLLITEMS)) {
                collectionItemsTerminatedBy = BaseSemanticAnalyzer
                        .unescapeSQLString(rowchildChild.getChild(0)
                                .getText());
            } else if (tok.equals(TOK_TABLEROWFORMATLINES)) {
                if (rowchildChild.getChildCount() > 0) {
                    linesTerminatedBy = BaseSemanticAnalyzer
                            .unescapeSQLString(rowchildChild.getChild(0)
                                    .getText());
                }
            } else if (tok.equals(TOK_TABLEROWFORMATNULL)) {
                nullFormat = BaseSemanticAnalyzer
                        .unescapeSQLString(rowchildChild.getChild(0).getText());
            }
        }
    }
    
    private boolean fillStorageFormat(ASTNode child) throws XCatException {
        boolean res = false;
        String tok = child.getText();
        
        // Returns true only for storage format nodes, which tells parseStmt that the child has
        // been consumed; fillGeneric reports for itself.
        if (tok.equals(TOK_TABLEFILEFORMAT)) {
            fillInfm(child);
            res = true;
        } else if (tok.equals(TOK_TBLTEXTFILE)) {
            fillTXTfile();
            res = true;
        } else if (tok.equals(TOK_TBLSEQUENCEFILE)) {
            fillSEQfile();
            res = true;
        } else if (tok.equals(TOK_TBLRCFILE)) {
            fillRCfile();
            res = true;
        } else if (tok.equals(TOK_TBLORCFILE)) {
            fillORCfile();
            res = true;
        } else if (tok.equals(TOK_TBLPARQUETFILE)) {
            fillParquet();
            res = true;
        } else if (tok.equals(TOK_FILEFORMAT_GENERIC)) {
            res = fillGeneric(child);
        }
        
        // A storage clause parsed while neither xFileFormat nor the injected default explains it
        // is treated as inlined by the user and rejected.
        if (res && xFileFormat == null && !setDefaultFileFormat) {
            //file format is inlined which is not required, 
            throw new XCatException(ErrorType.ERROR_INLINED_FILEFORMAT);
        }
        return res;
    }
    
    private boolean fillGeneric(ASTNode child) throws XCatException {
        String gr = null;
        // The generic form carries the format name as its first child; a missing child or missing
        // text is ERROR_BAD_FILEFORMAT.
        ASTNode temp = (ASTNode) child.getChild(0);
        if (null == temp) {
            throw new XCatException(ErrorType.ERROR_BAD_FILEFORMAT);
        } 
        
        gr = temp.getText();
        
        if (null == gr) {
            throw new XCatException(ErrorType.ERROR_BAD_FILEFORMAT, "is null");
        }
        
        // Matching ignores case and surrounding space: "ORC " becomes "orc" and selects
        // fillORCfile. Any other name fails with that name in the error.
        gr = gr.trim().toLowerCase();
        if (gr.equals("textfile"))
            fillTXTfile();
        else if (gr.equals("sequencefile"))
            fillSEQfile();
        else if (gr.equals("rcfile"))
            fillRCfile();
        else if (gr.equals("orc"))
            fillORCfile();
        else if (gr.equals("parquet"))
            fillParquet();
        else
            throw new XCatException(ErrorType.ERROR_BAD_FILEFORMAT, gr);
        
        return true;
          
    }
    
    private void fillInfm(ASTNode child) {
        // INPUTFORMAT and OUTPUTFORMAT class names sit at children 0 and 1. No SerDe is chosen
        // here, so parseStmt's default applies unless a row format gave one.
        infmName = BaseSemanticAnalyzer.unescapeSQLString(
                child.getChild(0).getText());
        outfmName = BaseSemanticAnalyzer.unescapeSQLString(
                child.getChild(1).getText());
        parFileFormat = "inputformat";
    }
    
    private void fillTXTfile() {
        parFileFormat = "textfile";
        infmName = "org.apache.hadoop.mapred.TextInputFormat";
        outfmName = "org.apache.hadoop.hive.ql.io.IgnoreKeyTextOutputFormat";
    }
    
    private void fillSEQfile() {
        parFileFormat = "sequencefile";
        infmName = "org.apache.hadoop.mapred.SequenceFileInputFormat";
        outfmName = "org.apache.hadoop.mapred.SequenceFileOutputFormat";
    }
    
    private void fillRCfile() {
        parFileFormat = "rcfile";
        infmName = "org.apache.hadoop.hive.ql.io.RCFileInputFormat";
        outfmName = "org.apache.hadoop.hive.ql.io.RCFileOutputFormat";
        // A SerDe from ROW FORMAT SERDE is kept; otherwise the configured default is used, with
        // ColumnarSerDe when the key is absent.
        if (serdeName == null)
            serdeName = getConf().get(
              "com.oracle.bigdata.conf.default.hdfs.rcfile.serde",
              "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe");
    }
    
    private void fillParquet() {
        parFileFormat = "parquet";
        infmName = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";
        outfmName = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat";
        // Unlike fillRCfile, this always replaces any SerDe named by a ROW FORMAT SERDE clause.
        serdeName = "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe";
    }
    
    private void fillORCfile() {
        parFileFormat = "orc";
        infmName = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";
        outfmName = "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat";
        // Always replaces any SerDe named by a ROW FORMAT SERDE clause, as fillParquet does.
        serdeName = "org.apache.hadoop.hive.ql.io.orc.OrcSerde";
    }
    
    private void logProps() {
        // Only called from parseStmt under the same debug check; the repeated check keeps other
        // callers from paying for the string building.
        if (LOG.isDebugEnabled()){
            LOG.debug("XCatHDFSCompiler:infmName="+ infmName);
            LOG.debug("XCatHDFSCompiler:outfmName="+ outfmName);
            LOG.debug("XCatHDFSCompiler:fields="
                    + fieldSchema);
            
            LOG.debug("XCatHDFSCompiler:tblproperties="
                    + tblProps);
            
            LOG.debug("XCatHDFSCompiler:tableSerdeProps="
                    + serdeProps);
            LOG.debug("XCatHDFSCompiler:serdeName="
                    + serdeName);
            LOG.debug("XCatHDFSCompiler:Fields Terminated By="
                    + fieldsTerminatedBy);

            LOG.debug("XCatHDFSCompiler:Fields Escaped By="
                    + fieldsEscapedBy);

            LOG.debug( "XCatHDFSCompilerCollection Items Terminated By="
                    + collectionItemsTerminatedBy);

            LOG.debug( "XCatHDFSCompiler:Map Keys Terminated By="
                    + mapKeysTerminatedBy);

            LOG.debug("XCatHDFSCompiler:Lines Terminated By="
                    + linesTerminatedBy);
        }
    }
    
    // returns the first direct child whose token text matches tokTxt
    private final static ASTNode
    getAstFromTokTxt(final ASTNode pn, String tokTxt) {
        // Looks only at direct children and returns the first match; null when pn or tokTxt is
        // null or nothing matches.
        ASTNode typeNode = null;

        if (pn != null && tokTxt != null){
            int numCh;
            String tokName;
            ASTNode tn;
            
            numCh = pn.getChildCount();
            for (int i = 0; i < numCh; i++) {
                tn = (ASTNode) pn.getChild(i);
                tokName = tn.getText();
                
                if (tokName.equals(tokTxt)) {
                    typeNode = tn;
                    break;
                }
            }
        }
       return typeNode;
    }

    private final static String[] getTableName(ASTNode tabNameNode) {
        // Both slots stay null when the node is null or has a child count other than 1 or 2.
        // "orders" gives ["default", "orders"], and "sales.orders" gives ["sales", "orders"];
        // unescapeIdentifier strips backquotes.
        String tableName[] = new String[2];
        if (tabNameNode == null) return tableName;
        if (tabNameNode.getChildCount() > 0) {
            if (tabNameNode.getChildCount() == 1) {
                tableName[0] = BaseSemanticAnalyzer.unescapeIdentifier("default");
                tableName[1] = BaseSemanticAnalyzer.unescapeIdentifier(
                        tabNameNode.getChild(0).getText());
            } else if (tabNameNode.getChildCount() == 2) {
                tableName[0] = BaseSemanticAnalyzer.unescapeIdentifier(
                        tabNameNode.getChild(0).getText());
                tableName[1] = BaseSemanticAnalyzer.unescapeIdentifier(
                        tabNameNode.getChild(1).getText());
            } 
        }
        return tableName;
    }
    
    private static ASTNode parse(String statement) throws XCatException {
        ASTNode tree = null;
        ParseDriver parser = new ParseDriver();
        // A fresh HiveConf and Context are made for every parse; a failure to build the Context is
        // also reported as ERROR_SYNTAX.
        HiveConf conf = new HiveConf();
        // Without a SessionState on this thread, Hive's Context reads its scratch paths from these
        // keys, so they are pointed at the configured scratch directories; it creates neither.
        if (SessionState.get() == null) {
            conf.set("_hive.hdfs.session.path", conf.getVar(HiveConf.ConfVars.SCRATCHDIR));
            conf.set("_hive.local.session.path", conf.getVar(HiveConf.ConfVars.LOCALSCRATCHDIR));
        }
        
        Context context = null;
        try {
          context = new Context(conf);
        } catch(Exception ex) {
            throw new XCatException(ErrorType.ERROR_SYNTAX, ex);
        }
        
        try {
            tree = parser.parse(statement, context);
        } catch(Exception ex) {
            throw new XCatException(ErrorType.ERROR_SYNTAX, ex);
        }
        
        // findRootNonNullToken descends past wrapper nodes with null tokens, so callers see the
        // statement node whose children are the clauses.
        return ParseUtils.findRootNonNullToken(tree);
    }
    
    private static String getDummyCreateStmtFromName(String tname) {
        String cmd = null;
        
        // A null name yields null; "db.t" yields "create table db.t".
        if (tname == null) return cmd;
        
        StringBuilder sb = new StringBuilder(CREATETABLE.length() + tname.length());
        sb.append(CREATETABLE);
        sb.append(tname);
        cmd = sb.toString();
        
        return cmd;
    }
    
    public static String[] parseOutTableName(String tableName)
            throws XCatException {
        ASTNode tree;
        String[] ret = null;
        //construct dummy create table hive stmt to run ddl in
        //order to get table name portion node in the parsing tree
        if (tableName == null || tableName.trim().isEmpty())
            throw new XCatException(ErrorType.ERROR_NO_TABLE_NAME);
      
        String query = getDummyCreateStmtFromName(tableName.trim());
        
        tree = parse(query);       //parse query
        // The table-name node is searched among the direct children of the parsed CREATE TABLE
        // node only.
        tree = getAstFromTokTxt(tree, TOK_TABNAME);
        ret =  getTableName(tree); //[0] is db, [1] is table
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("XCatHDFSCompiler.parseOutTableName= " + ret[0] + "." + ret[1]);
        }
        
        return ret;
    }
 
}
