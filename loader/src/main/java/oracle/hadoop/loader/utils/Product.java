/*
 * Supplies fixed product identification strings and builds two banner layouts from them: one with
 * a caller-chosen line prefix and one wrapped as an XML comment. Both builders overwrite the one
 * shared static StringBuilder on each call and return its text, so no output depends on an earlier
 * call. Build information comes from the helper MiscUtils, called with OraLoader.class.
 */
package oracle.hadoop.loader.utils;

import oracle.hadoop.loader.OraLoader;
import oracle.hadoop.utils.MiscUtils;

public class Product
{
  private static final String OLH_VERSION_NUM  = "3.3.0";
  private static final String OLH_RELEASE      = "Production";
  private static final String ORACLE_COPYRIGHT =
    "Copyright (c) 2011, 2014, Oracle and/or its affiliates. All rights reserved.";
  private static final String OLH_BANNER =
    "Oracle Loader for Hadoop Release " + OLH_VERSION_NUM + " - " + OLH_RELEASE;
  private static final String LINE_SEP = "\n";
  private static final String XML_COMMENT_START = "<!--";
  private static final String XML_COMMENT_END = "-->";

  /**
   * Overwritten with a new builder by each banner call, so it only holds the text of the latest
   * one.
   */
  private static StringBuilder s_banner = null;

  public static final String getProductVersion()
  {
    return OLH_VERSION_NUM;
  }

  public static final String getProductRelease()
  {
    return OLH_RELEASE;
  }

  public static final String getBannerHeader()
  {
    return OLH_BANNER;
  }

  public static final String getCopyright()
  {
    return ORACLE_COPYRIGHT;
  }

  /**
   * Returns the expanded OLH banner with the copyright.
   */
  public static final String getBanner(String prefix)
  {
    String linePrefix = (prefix == null) ? "" : prefix;

    s_banner = new StringBuilder();

    s_banner.append(linePrefix)
            .append(getBannerHeader());

    s_banner.append(LINE_SEP)
            .append(linePrefix)
            .append(LINE_SEP);

    s_banner.append(linePrefix)
            .append(getCopyright());

    s_banner.append(LINE_SEP)
            .append(linePrefix)
            .append(LINE_SEP);

    return s_banner.toString();
  }

  /**
   * Returns the OLH banner as a XML comment with the copyright.
   */
  public static final String getXMLCommentBanner()
  {
    s_banner = new StringBuilder();

    s_banner.append(XML_COMMENT_START)
            .append(LINE_SEP);

    s_banner.append(OLH_BANNER)
            .append(LINE_SEP)
            .append(LINE_SEP);

    s_banner.append(ORACLE_COPYRIGHT);

    s_banner.append(LINE_SEP)
            .append(LINE_SEP);

    s_banner.append(XML_COMMENT_END)
            .append(LINE_SEP);

    return s_banner.toString();
  }

  public static final String getBuildInfo()
  {
    return MiscUtils.getBuildInfo(OraLoader.class);
  }
}
