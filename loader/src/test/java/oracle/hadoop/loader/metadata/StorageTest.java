/*
 * Checks the SAX handler Storage, which reads a STORAGE section and derives a compression type
 * from its FLAGS bits. parse feeds XML through a HandlerDelegator whose first handler starts a
 * Storage at each STORAGE element and records every end element it receives itself. clearStack
 * empties the static m_parents stack before each test, and the first test checks that the stack is
 * empty again after parsing.
 */
package oracle.hadoop.loader.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StorageTest
{
  /** Elements whose end reached the table handler. */
  private final List<String> parentEnds = new ArrayList<String>();

  private Storage storage;

  @Before
  public void clearStack()
  {
    // m_parents is static, so a stack left by one parse would otherwise carry into the next test.
    MetadataHandler.m_parents.clear();
  }

  /**
   * Parses xml through a delegator whose first handler plays the table handler: it hands a
   * STORAGE section to a new Storage handler.
   */
  private Storage parse(String xml) throws Exception
  {
    final HandlerDelegator delegator = new HandlerDelegator();
    MetadataHandler table = new MetadataHandler()
    {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
      {
        super.startElement(uri, localName, qName, atts);
        if ("STORAGE".equals(qName))
        {
          // Storage is given this handler as its parent and the delegator so that it can hand
          // control back when the section ends.
          storage = new Storage(this, qName, m_delegator);
          setHandler(storage);
        }
      }

      @Override
      public void endElement(String uri, String localName, String qName)
      {
        // Only elements that end while this handler is active are recorded, which shows where
        // control returned.
        parentEnds.add(qName + "=" + contents.toString().trim());
      }
    };
    table.m_delegator = delegator;
    delegator.setHandler(table);
    // It is reset so that a document without STORAGE makes parse return null instead of a Storage
    // from an earlier parse.
    storage = null;
    SAXParserFactory.newInstance().newSAXParser()
      .parse(new InputSource(new StringReader(xml)), delegator);
    return storage;
  }

  @Test
  public void readsFlagsOfStorageSectionAndHandsBackToParent() throws Exception
  {
    Storage s = parse("<TABLE><STORAGE><BLOCKS>8</BLOCKS><FLAGS>33556480</FLAGS>"
                      + "<EXTENTS>1</EXTENTS></STORAGE><FLAGS>7</FLAGS></TABLE>");
    // 33556480 is 0x02000800, that is, 0x02000000 + 0x800.
    assertEquals(0x02000800, s.getFlags());
    assertEquals(Enums.COMPRESSION_TYPE.QUERY_LOW, s.getCompressionType());
    // The FLAGS after the section went to the table handler, not to Storage.
    assertEquals("[FLAGS=7, TABLE=7]", parentEnds.toString());
    assertTrue(MetadataHandler.m_parents.isEmpty());
  }

  @Test
  public void compressionTypeFollowsFlagBits() throws Exception
  {
    // Without the 0x800 bit the high bits give NONE, as the 0x0E000000 case shows. With it, the
    // high bits choose the type, and both 0x02000800 (first test) and 0x03000800 give QUERY_LOW.
    Object[][] cases = {
      { 0x00000000, Enums.COMPRESSION_TYPE.NONE },
      { 0x0E000000, Enums.COMPRESSION_TYPE.NONE },
      { 0x00000800, Enums.COMPRESSION_TYPE.BASIC },
      { 0x01000800, Enums.COMPRESSION_TYPE.OLTP },
      { 0x04000800, Enums.COMPRESSION_TYPE.QUERY_HIGH },
      { 0x08000800, Enums.COMPRESSION_TYPE.ARCHIVE_HIGH },
      { 0x03000800, Enums.COMPRESSION_TYPE.QUERY_LOW },
    };
    for (Object[] c : cases)
      assertEquals(Integer.toHexString((Integer)c[0]), c[1],
                   parse("<STORAGE><FLAGS>" + c[0] + "</FLAGS></STORAGE>").getCompressionType());
    // A STORAGE section with no FLAGS element gives NONE.
    assertEquals(Enums.COMPRESSION_TYPE.NONE,
                 parse("<T><STORAGE><BLOCKS>1</BLOCKS></STORAGE></T>").getCompressionType());
  }
}
