/*
 * The SAX handler given to the parser: forwards each element and character event to the current
 * MetadataHandler, which the handlers switch with setHandler as sections open and close.
 */
package oracle.hadoop.loader.metadata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerDelegator extends DefaultHandler
{
  /**
   * Handler that receives the events.
   */
  private MetadataHandler m_handler;

  /**
   * Set the handler that receives the following events.
   * @param handler metadata handler
   */
  public void setHandler(MetadataHandler handler)
  {
    m_handler = handler;
  }

  @Override
  public void startElement(String uri, String localName, String qName,
                           Attributes attributes)
    throws SAXException
  {
    m_handler.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    m_handler.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    m_handler.characters(ch, start, length);
  }
}
