/*
 * Marks the loader's jar: Product passes this class to MiscUtils.getBuildInfo, which reads the
 * build information from the manifest of the jar that holds it.
 */
package oracle.hadoop.loader;

/**
 * The loader. Only its class literal is used, to locate the loader jar.
 */
public final class OraLoader
{
  private OraLoader()
  {
  }
}
