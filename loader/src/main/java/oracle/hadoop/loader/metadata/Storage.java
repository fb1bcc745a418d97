/*
 * Reads one storage section of an XML metadata stream through SAX callbacks and keeps its integer
 * flags, which getCompressionType then maps to a compression type by testing bit masks. The
 * constructor pushes the element name onto the shared parent stack, and the handler is assumed to
 * be installed through the delegator. endElement records the FLAGS leaf value while STORAGE is on
 * top of the stack. When STORAGE itself closes, it pops that entry and hands control back to the
 * parent handler.
 */
package oracle.hadoop.loader.metadata;

import org.xml.sax.SAXException;

public class Storage extends MetadataHandler
{
  /**
   * Union of the three bits tested below (0x02000000 | 0x04000000 | 0x08000000), so the inner
   * check passes only when at least one of them is set.
   */
  private static final int ARCH_COMPRESSED = 0x0E000000; // 234881024 decimal

  /**
   * Stays 0 until a FLAGS element closes inside STORAGE, so getCompressionType reports NONE for a
   * section without one.
   */
  private int flags;

  /**
   * Construct a database storage handler.
   * @param m_parent parent handler
   * @param name name of the element pushed on the parent stack
   * @param m_delegator handler delegator
   */
  Storage(MetadataHandler m_parent, String name, HandlerDelegator m_delegator)
  {
    super();
    super.m_parent = m_parent;
    // The pushed name must be "STORAGE" for endElement to ever pop it and return control to
    // m_parent.
    super.m_parents.push(name);
    super.m_delegator = m_delegator;
  }

  /**
   * Receive notification of the end of an element.
   * @param uri The Namespace URI, or the empty string if the
   *            element has no Namespace URI or if Namespace
   *            processing is not being performed.
   * @param localName The local name (without prefix), or the
   *                  empty string if Namespace processing is not
   *                  being performed.
   * @param qName The qualified name (with prefix), or the
   *              empty string if qualified names are not available.
   * @exception org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   */
  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    super.endElement(uri, localName, qName);

    // The stack-top test limits leaf handling to children of STORAGE, so a FLAGS element nested
    // under another parent is ignored.
    if (!m_parents.empty() &&
        CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.STORAGE)
    {
      // Process child elements for which we want to extract metadata.
      switch (LEAF_ELEMENTS.getName(qName))
      {
        case FLAGS:
          // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and that
          // exception leaves endElement uncaught.
          this.flags = Integer.parseInt(super.contents.toString());
          break;

        default:
          break;
      }
    }

    // An unknown top name and an unknown qName both map to NOVALUE and compare equal, but that
    // case falls to the default branch and does nothing.
    if (!m_parents.empty() &&
        CHILD_ELEMENTS.getName(m_parents.peek()) ==
          CHILD_ELEMENTS.getName(qName))
    {
      // Process parent elements for which we want to extract metadata.
      // Elements that are processed are removed from the parent
      // stack and the current handler is popped back to its parent.
      switch (CHILD_ELEMENTS.getName(qName))
      {
        case STORAGE:
          // Pop this element from the stack and reset the delegator
          // parent to return processing back to the parent's handler.
          super.m_parents.pop();
          // The pop comes before handing back, so the parent sees the stack as it was before this
          // section opened.
          super.setHandler(m_parent);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Get the storage attribute flag.
   * @return storage attribute flag
   */
  int getFlags()
  {
    return this.flags;
  }

  /**
   * Get the table compression type.
   * @return COMPRESSION_TYPE enum
   */
  Enums.COMPRESSION_TYPE getCompressionType()
  {
    // Compressed table
    if ((flags & 0x00000800) != 0)
    {
      // Query or archive compressed table
      if ((flags & ARCH_COMPRESSED) != 0)
      {
        // Get the compression type
        if ((flags & 0x02000000) != 0)
          return Enums.COMPRESSION_TYPE.QUERY_LOW;
        else if ((flags & 0x04000000) != 0)
          return Enums.COMPRESSION_TYPE.QUERY_HIGH;
        else if ((flags & 0x08000000) != 0)
          return Enums.COMPRESSION_TYPE.ARCHIVE_HIGH;
      }

      // Reached when the archive bits are all clear, for example 0x01000800 gives OLTP and
      // 0x00000800 gives BASIC.
      if ((flags & 0x01000000) != 0)
        return Enums.COMPRESSION_TYPE.OLTP;
      else
        return Enums.COMPRESSION_TYPE.BASIC;
    }
    else
      return Enums.COMPRESSION_TYPE.NONE;
  }

  /**
   * Print the storage metadata.
   */
  void print()
  {
    System.out.println(" STORAGE");
    System.out.println("       flags: " + getFlags());
  }

  /**
   * An enumeration of leaf elements that the handler processes.
   */
  enum LEAF_ELEMENTS
  {
    FILE_NUM,
    BLOCK_NUM,
    TYPE_NUM,
    TS_NUM,
    BLOCKS,
    EXTENTS,
    INIEXTS,
    MINEXTS,
    MAXEXTS,
    EXTSIZE,
    EXTPCT,
    USER_NUM,
    LISTS,
    GROUPS,
    BITMAPRANGES,
    CACHEHINT,
    SCANHINT,
    HWMINCR,
    FLAGS,
    SPARE2,
    NOVALUE;

    /**
     * Returns the LEAF_ELEMENTS enum constant with the specified element name.
     * @param name element name
     * @return enum constant for element, or NOVALUE
     */
    static LEAF_ELEMENTS getName(String name)
    {
      // valueOf matches constant names exactly and case-sensitively, so "flags" maps to NOVALUE,
      // while "FLAGS" maps to FLAGS.
      try
      {
        return valueOf(name);
      }
      catch (Throwable t)
      {
        // Catching Throwable maps both an unknown name (IllegalArgumentException) and a null name
        // (NullPointerException) to NOVALUE.
        return NOVALUE;
      }
    }
  }

  /**
   * An enumeration of parent element nodes processed by the handler.
   */
  enum CHILD_ELEMENTS
  {
    STORAGE,
    NOVALUE;

    /**
     * Returns the CHILD_ELEMENTS enum constant with the specified element name.
     * @param name element name
     * @return enum constant for element, or NOVALUE
     */
    static CHILD_ELEMENTS getName(String name)
    {
      try
      {
        return valueOf(name);
      }
      catch (Throwable t)
      {
        return NOVALUE;
      }
    }
  }
}
