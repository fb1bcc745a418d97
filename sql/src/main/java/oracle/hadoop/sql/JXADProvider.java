/*
 * Keeps one process-wide provider that merges a required bigdata.properties and an optional
 * <clusterName>.properties from one configuration directory. It passes a copy of the merged
 * values, together with a uniquely suffixed session ID, to JXADReader.open and JXADDescribe.open.
 * getProvider creates the instance once and then rejects any other directory or cluster name, so
 * the first successful call fixes the configuration for the process. Each file is wrapped in a
 * PropertiesReloader that re-parses it only when its modification time changes, and
 * getClusterProperties rebuilds the merged set from both reloaders under the instance lock. jniLog
 * lets native code write through the same commons-logging logger with the session ID in the MDC,
 * and printInfo reports versions, jar manifests, system properties and timezone to the log or the
 * console.
 */
package oracle.hadoop.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The JXADProvider class is the singleton entry point for opening
 * JXAD readers and describe objects for a cluster configuration directory.
 * <p>
 * The configuration is divided between two files, bigdata.properties and
 * <clusterName>.properties, both located in the configuration directory.
 * bigdata.properties is required, <clusterName>.properties is optional.
 */
public final class JXADProvider
{
  /**
   * Only the last entry, CURRENT_VERSION, is accepted by getProvider; earlier entries appear only
   * in getVersions and the -info output.
   */
  private final static String[] SUPPORTED_VERSIONS =
    { "1.1.0" };  // oldest to latest

  public final static String CURRENT_VERSION =
    SUPPORTED_VERSIONS[SUPPORTED_VERSIONS.length - 1];

  /**
   * Stored so later getProvider calls can be compared against it; the directory must match
   * exactly.
   */
  private final String bigdataConfigDir;
  /**
   * May be null or empty; getProvider treats those two as equal.
   */
  private final String clusterName;

  // must be non-null and contain all required properties
  final PropertiesReloader bigDataPropsReloader;
  // may be null or not contain all required properties
  final PropertiesReloader clusterPropsReloader;

  /**
   * Merged cache of both files. It is null until the first load, and a null value forces a load
   * whatever the threshold says.
   */
  private Properties clusterProperties = null;
  /**
   * Absolute time after which a call with initialize true rebuilds the cache; it stays null until
   * the first load.
   */
  private Long       propertiesRefreshThreshold;  //in millis

  /** Minimum time between two re-reads of the properties files */
  private final static Long PROPERTIES_REFRESH_INTERVAL = 1000 * 60L;

  private final static String BIGDATA_PROPERTIES_FILENAME =
    "bigdata.properties";

  private final static String INFO_SWITCH = "-info";

  /* constructor/factory */
  /**
   * Initializes JXADProvider with the given parameters
   * @param bigdataConfigDir directory containing the properties files
   * @param clusterName cluster ID as defined in the <clusterName>.properties
   *                    file
   * @param version requested version of JXAD semantics
   * @throws IOException if I/O error occurs or the required property file
   *                     cannot be found or read
   * @throws NullPointerException if bigdataConfigDir is null or empty
   */
  private JXADProvider(String bigdataConfigDir, 
		       String clusterName,
		       String version) throws IOException
  {
    // Both a null and an empty directory are reported as NullPointerException, which getProvider
    // then wraps in a generic Exception.
    if (bigdataConfigDir == null)
      throw new NullPointerException("bigdataConfigDir is null");
    if (bigdataConfigDir.isEmpty())
      throw new NullPointerException("bigdataConfigDir is empty");
    this.bigdataConfigDir = bigdataConfigDir;
    this.clusterName = clusterName;
    this.bigDataPropsReloader =
      new PropertiesReloader(new File(bigdataConfigDir,
                                      BIGDATA_PROPERTIES_FILENAME),
                             true);
    // A null or empty cluster name means only bigdata.properties contributes values.
    if (MiscUtils.isNullOrEmpty(clusterName)) {
      LOG.info("No <clusterName>.properties file will be loaded");
      clusterPropsReloader = null;
    } else {
      clusterPropsReloader =
        new PropertiesReloader(new File(bigdataConfigDir,
                                        clusterName + ".properties"),
                               false);
    }
    // This step cannot fail construction, because printInfo catches every Exception itself.
    printInfo(version, false /* LOG */);

    // Both files are loaded eagerly, so a missing bigdata.properties fails construction with
    // FileNotFoundException rather than failing on the first open call.
    getClusterProperties(true);
  }

  /**
   * Print version information of this release and this node to the console.
   * @param args if "-info" is specified this prints version information
   *             to the console; otherwise the usage message is printed.
   */
  public static final void main(String[] args)
  {
    // Exactly one argument, matched against -info ignoring case, is accepted; anything else prints
    // the usage line to stderr.
    if (null == args || 1 != args.length || !INFO_SWITCH.equalsIgnoreCase(args[0])){
      System.err.println("Usage: java " + JXADProvider.class.getName() + " "
        + INFO_SWITCH);
    } else {
      // No version is requested here, so the first printed line reads "Version: null".
      printInfo(null, true /* console */);
    }
  }

  /**
   * Get Property object with the current values. The property files are
   * read on first use and, if requested, re-read once the refresh interval
   * has elapsed.
   * @param initialize if true, re-read the property files when the refresh
   *                   interval has elapsed
   * @return current values of all properties as defined in the property files
   * @throws IOException if I/O error occurs or the required property file
   *                     cannot be found or read
   */
  private synchronized Properties getClusterProperties(boolean initialize)
    throws IOException
  {
      long now = System.currentTimeMillis();
      // clusterProperties == null is tested first, so the still-null propertiesRefreshThreshold is
      // never unboxed before the first load. With initialize false, an existing cache is returned
      // however old it is.
      if (clusterProperties == null ||
          ( initialize && now >= propertiesRefreshThreshold) )
        {
          // A fresh object is used instead of clearing the old one, so keys removed from a file
          // also disappear from the merged set.
          clusterProperties = new Properties();
          // bigdata.properties is loaded first and the cluster file second, so a key present in
          // both ends up with the cluster file's value.
          bigDataPropsReloader.loadProperties(clusterProperties);
          if(null != clusterPropsReloader){
            clusterPropsReloader.loadProperties(clusterProperties);
          }
          // Example: a load at 1,000,000 ms sets the threshold to 1,060,000. A call with
          // initialize true at 1,059,999 returns the cache, while one at 1,060,000 reloads.
          propertiesRefreshThreshold = now + PROPERTIES_REFRESH_INTERVAL;
        }
      // callers get a copy so they cannot modify the shared properties
      return (Properties)clusterProperties.clone();
  }

  /**
   * @return the clusterName
   */
  public String getClusterName() {
    return clusterName;
  }

  /**
   * Return copy of read-only array containing 
   * the supported version numbers, sorted by oldest to latest
   * @return array of version numbers
   */
  public static synchronized String[] getVersions()
  {
    // Returns a clone, so callers cannot alter the shared array.
    return SUPPORTED_VERSIONS.clone();
  }


  /**
   * Guarded by the class lock that getProvider holds; it is assigned only when construction
   * succeeds.
   */
  private static JXADProvider INSTANCE = null;

  /**
   * Create the singleton JXADProvider object if it does not yet exist and 
   * if the parameters are acceptable.
   * @param bigdataConfigDir directory containing the properties files
   * @param clusterName cluster ID as defined in the <clusterName>.properties
   *                    file
   * @param version requested version of JXAD semantics
   * @return The existing or newly created provider object.
   * @throws Throwable JXADException if the version is not supported,
   *                   otherwise an Exception wrapping the cause
   */
  public static synchronized JXADProvider getProvider(String bigdataConfigDir,
						      String clusterName,
						      String version) throws Throwable
  {
    try{
      // The version is checked even when the instance already exists, so every caller must request
      // CURRENT_VERSION.
      if (! CURRENT_VERSION.equals(version)) {
        throw new JXADException(JXADException.CODE.INTERNAL,
                                HSqlMessage.MSG.INTERNAL,
                                "Requested JXADProvider version \"" 
				+ version + "\" is not supported");
      }

      // A constructor that throws leaves INSTANCE null, so a later call tries creation again.
      if (INSTANCE == null) {
        INSTANCE = new JXADProvider(bigdataConfigDir, clusterName, version);
      } else if (!equals(clusterName, INSTANCE.clusterName) ||
		 !INSTANCE.bigdataConfigDir.equals(bigdataConfigDir)){
	// A later call must name the same directory and the same cluster, with null and empty names
	// counted as equal.
	throw new IllegalArgumentException("Cannot change cluster in the same session");
      }
      return INSTANCE;
    } catch (Throwable t) {
      LOG.error("Error initializing JXADProvider", t);
      // JXADException is rethrown unchanged. Anything else, including the IllegalArgumentException
      // above and constructor failures, is wrapped in an Exception that carries the original as
      // its cause.
      if(t instanceof JXADException){
	throw t;
      } else {
        throw new Exception("Error initializing JXADProvider: " +
                            t.getMessage(), t);
      }
    } 
  }

  private static boolean equals(String a, String b)
  {
    // Null and empty compare equal to each other; otherwise this is ordinary String.equals.
    // Example: equals(null, "") is true, while equals("", "c1") is false.
    return MiscUtils.isNullOrEmpty(a) ? MiscUtils.isNullOrEmpty(b) : a.equals(b);
  }

  /**
   * Get Property object with current values as per getClusterProperties(), 
   * but log any error and rethrow it wrapped in a Throwable.
   * @param initialize if true, re-read the property files when the refresh
   *                   interval has elapsed
   * @return current values of all properties as defined in the property files
   * @throws Throwable wrapping the original error
   */
  private synchronized Properties getClusterProperties_logErrors(boolean initialize)  throws Throwable
  {
    Properties result = null;
    try {
      // Both open methods pass false, so after construction this returns a copy of the cached
      // merge without checking the refresh interval.
      result = getClusterProperties(initialize);
    } catch (Throwable t) {
      LOG.error("Error (re)initializing cluster properties: ", t);
      // The failure is wrapped as a plain Throwable, so callers of the open methods must catch
      // Throwable.
      throw new Throwable("Error (re)initializing cluster properties: " + 
			  t.getMessage(), t);
    }
    return result;
  }

  /* JXADReader methods */

  private final static AtomicInteger objectIdGenerator = new AtomicInteger();
  /**
   * The counter is reduced modulo this value, and OBJECT_ID_FORMAT zero-pads the result to six
   * digits.
   */
  private final static int OBJECT_ID_MAX = 1000000;
  private final static NumberFormat OBJECT_ID_FORMAT =
    new DecimalFormat("000000");

  // Appends a six digit, wrapping object counter to the session ID
  private static String augmentSessionID(String sessionId)
  {
    // A null or empty session ID is replaced by NOID, giving results such as NOID_000042.
    if (sessionId == null || sessionId.isEmpty())
      sessionId = "NOID";
    // getAndIncrement wraps from Integer.MAX_VALUE to Integer.MIN_VALUE, where % gives a negative
    // remainder. Example: -2147483648 % 1000000 is -483648, which the next step turns into 516352.
    int val = objectIdGenerator.getAndIncrement() % OBJECT_ID_MAX;
    if (val < 0)
      val += OBJECT_ID_MAX;
    // Example: session S1 with counter 1234 gives S1_001234. Suffixes repeat after every million
    // calls.
    // DecimalFormat is not thread-safe, so concurrent opens take turns with the shared format.
    synchronized (OBJECT_ID_FORMAT) {
      return sessionId + '_' + OBJECT_ID_FORMAT.format(val);
    }
  }

  /**
   * Open a JXADReader on the specified Oracle table.
   * @param sessionId user's SessionID; an internally generated unique value
   *                  is appended
   * @param xaddoc the serialized xaddoc
   * @param jxadContext the serialized JXAD context (catalog metadata)
   * @return the JXADReader
   * @throws Throwable 
   */
  public JXADReader openJXADReader(String sessionId,
                                   ByteBuffer xaddoc,
                                   ByteBuffer jxadContext)
  throws Throwable
  {
    // Arguments are evaluated left to right, so a properties failure is thrown before any object
    // ID is consumed.
    return JXADReader.open(getClusterProperties_logErrors(false), 
			   augmentSessionID(sessionId),
                           xaddoc,
                           jxadContext);
  }

  /* JXADDescribe methods */

  /**
   * Create and open a JXADDescribe object on the specified 
   * Oracle table.
   * @param sessionId user's SessionID; an internally generated unique value
   *                  is appended
   * @param xaddoc the serialized xaddoc
   * @return the JXADDescribe object
   * @throws Throwable
   */
  public JXADDescribe openJXADDescribe(String sessionId,
                                       ByteBuffer xaddoc)
  throws Throwable
  {
    // Works like openJXADReader, except that no schema name is passed.
    return JXADDescribe.open(getClusterProperties_logErrors(false),  
			    augmentSessionID(sessionId), xaddoc);
  }


  /** Holder for a Properties object that is re-read
   * when the underlying properties file has changed.
   */
  private static class PropertiesReloader 
  {
    /**
     * Last parsed contents, reused as long as the file's modification time is unchanged.
     */
    private Properties properties;

    private final boolean fileMustExist;  // throw exception if missing
    private final File propFile;      // filesystem path of file
    /**
     * Modification time at the last parse, or null if the file was absent then; it starts as null.
     */
    private Long lastModified;

    /** Constructor - stores info but does not attempt to read file
     * @param propFile where to look for the file
     * @param fileMustExist throw exception if the file is missing
     */
    PropertiesReloader(File propFile, 
			      boolean fileMustExist) {
      this.propFile = propFile;
      this.fileMustExist = fileMustExist;
    }

    /** Put the most recent property values (re-read if the file changed)
     * into the specified Properties object.
     * @param clusterProperties object to which to add the values.
     * @throws IOException or FileNotFoundException if a required file is
     *         missing or the file cannot be read
     */
    void loadProperties(Properties clusterProperties)
      throws IOException
    {
      // exists() is checked separately because File.lastModified returns 0 for a missing file;
      // here null marks the file as absent.
      Long latestModTime = propFile.exists() ? propFile.lastModified() : null;
      boolean refresh;
      // A missing file counts as a change only if it existed at the previous look. An existing
      // file counts as changed whenever its time differs, including the first time it appears.
      if (latestModTime == null)
        refresh = (null != lastModified); //was missing, is it still?
      else
        refresh = (!latestModTime.equals(lastModified)); //has it changed?

      // properties == null forces the first pass even when the file was missing both before and
      // now.
      if (properties == null || refresh) {
        // something's changed since last look
        lastModified = latestModTime;
        properties = new Properties();

        if (lastModified != null) {
          // try-with-resources closes the stream even when load throws.
          try (FileInputStream in = new FileInputStream(propFile)) {
            properties.load(in);
          }
        } else if (fileMustExist) {
          // Required file is missing
          LOG.error("Could not find required file " + propFile.getPath());
          throw new FileNotFoundException(propFile.getPath());
        } else {
          // Optional file is missing
          if (LOG.isInfoEnabled())
            LOG.info("Could not find optional file " + propFile.getPath());
        }
      }

      // Values are copied on top of whatever the target already holds, so a later reloader
      // overrides earlier keys; the reloader's own object is never handed out.
      clusterProperties.putAll(properties);
    }
  }

  /* The following logging is called from JNI */
  private final static org.apache.commons.logging.Log LOG =
    org.apache.commons.logging.LogFactory.getLog(JXADProvider.class);

  /** JNI logger TRACE level */
  public static final int LOG_LEVEL_TRACE = 1;
  /** JNI logger DEBUG level */
  public static final int LOG_LEVEL_DEBUG = 2;
  /**  JNI logger INFO level */
  public static final int LOG_LEVEL_INFO =  3;
  /** JNI logger WARN level */
  public static final int LOG_LEVEL_WARN =  4;
  /** JNI logger ERROR level */
  public static final int LOG_LEVEL_ERROR = 5;
  /** JNI logger FATAL level */
  public static final int LOG_LEVEL_FATAL = 6;

  /**
   * Component name placed in the MDC, together with the session ID, for every native log line.
   */
  public final static String JNI_COMPONENT = "JNIAGT";

  /**
   * Logger provided for the JNI portion of JXAD connectors
   * @param sessionId user's SessionID plus internally generated unique value
   * @param severity one of LOG_LEVEL_*
   * @param message message to write into log
   */
  public static void jniLog(String sessionId, int severity, String message)
  {
    // Each case checks its level first, so the MDC is set and cleared only around a message that
    // is actually written.
    switch(severity){
    case LOG_LEVEL_TRACE:
      if(LOG.isTraceEnabled()){
	// Setting the MDC before the message and clearing it after keeps the session tag off later log
	// lines.
	JXADBase.setMDC(sessionId, JNI_COMPONENT);
        LOG.trace(message);
	JXADBase.clearMDC();
      }
      break;
    case LOG_LEVEL_DEBUG:
      if(LOG.isDebugEnabled()){
	JXADBase.setMDC(sessionId, JNI_COMPONENT);
        LOG.debug(message);
	JXADBase.clearMDC();
      }
      break;
    case LOG_LEVEL_INFO:
      if(LOG.isInfoEnabled()){
	JXADBase.setMDC(sessionId, JNI_COMPONENT);
        LOG.info(message);
	JXADBase.clearMDC();
      }
      break;
    case LOG_LEVEL_WARN:
      if(LOG.isWarnEnabled()){
	JXADBase.setMDC(sessionId, JNI_COMPONENT);
        LOG.warn(message);
	JXADBase.clearMDC();
      }
      break;
    case LOG_LEVEL_ERROR:
      if(LOG.isErrorEnabled()){
	JXADBase.setMDC(sessionId, JNI_COMPONENT);
        LOG.error(message);
	JXADBase.clearMDC();
      }
      break;
    case LOG_LEVEL_FATAL:
      if(LOG.isFatalEnabled()){
	JXADBase.setMDC(sessionId, JNI_COMPONENT);
        LOG.fatal(message);
	JXADBase.clearMDC();
      }
      break;
    default:
      // An unknown severity is logged at WARN as two lines: a notice naming the bad value, then
      // the message itself.
      if(LOG.isWarnEnabled()){
	JXADBase.setMDC(sessionId, JNI_COMPONENT);
        LOG.warn("jniLog: invalid log level " + severity);
        LOG.warn(message);
	JXADBase.clearMDC();
      }
    }
  }

  /**
   * Write information about this release, the jars, the system properties
   * and the default timezone either to the log or to the console.
   *
   * @param version may be null
   * @param console if true, print to the console (including the supported
   *                versions); otherwise write to the log
   */
  private static void printInfo(String version, boolean console)
  {
    // A null Log makes print write to the console.
    Log log = console ? null : LOG;
    try{
      print("Version: " + version, log);
      if(console)
        print("Supported versions: " + Arrays.toString(JXADProvider.getVersions()), log);
      // Each class is used to locate the jar whose manifest is read and reported.
      printJarInfo("OLH jars:", oracle.hadoop.loader.InputField.class, log);
      printJarInfo("HCORE jars:", JXADProvider.class, log);
      print("System properties:", log);
      Properties sysProperties = System.getProperties();
      for(String key: sysProperties.stringPropertyNames()){
        print("\t" + key + ": " + sysProperties.getProperty(key), log);
      }
      print("Default timezone: " + java.util.TimeZone.getDefault().getID(), log);
    } catch (Exception ex) {
      // Any Exception, including the IllegalStateException from printJarInfo, ends the listing
      // here. On the log path log is LOG, so the log.error call has a logger to use.
      if(console)
        ex.printStackTrace();
      else log.error("printInfo", ex);
    }
  }

  private static void printJarInfo(String prolog, Class<?> clazz, Log log)
  {
    final String[] manifestKeys =
      { "Repository-Id", "Built-Against" };

    // MiscUtils supplies the manifest values for the jar holding clazz; a null result is reported
    // as information not available.
    String[] manifestValues =
      MiscUtils.getInfoFromJar(clazz, null, manifestKeys);

    if (null == manifestValues){
      print(prolog + " information not available", log);
    } else {
      print(prolog, log);
      int upperBound = Math.min(manifestKeys.length,
                                manifestValues.length);
      // Extra values are ignored. Fewer values than keys throw, and printInfo catches and reports
      // that.
      if (upperBound == manifestKeys.length) {
        for (int index = 0; index < upperBound; index++) {
          print("\t" + manifestKeys[index] + ": " + manifestValues[index], log);
        }
      } else {
        throw new IllegalStateException("Internal error: getInfoFromJar " +
                                        manifestKeys.length + " " +
                                        manifestValues.length);
      }
    }
  }

  // log will be null if being written to console instead
  private static void print(String message, Log log)
  {
    if(null == log){
      System.out.println(message);
    } else {
      log.info(message);
    }
  }

}
