/*
 * Base of the SAX handlers that read sections of an XML metadata stream. All handlers share one
 * stack of the names of the sections being read. A handler collects the text of the current
 * element in contents: startElement clears it, characters appends to it, and endElement leaves it
 * intact so a subclass can read the value of the element that just closed. A handler gets the
 * SAX events from a HandlerDelegator, and hands them on to another handler with setHandler.
 */
package oracle.hadoop.loader.metadata;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class MetadataHandler extends DefaultHandler
{
  /**
   * Names of the open sections, innermost on top; shared by all handlers.
   */
  protected static final Stack<String> m_parents = new Stack<String>();

  /**
   * Handler that gets the events back when this handler's section closes.
   */
  protected MetadataHandler m_parent;

  /**
   * Delegator that forwards the SAX events to the current handler.
   */
  protected HandlerDelegator m_delegator;

  /**
   * Text of the current element.
   */
  protected final StringBuilder contents = new StringBuilder();

  /**
   * Receive notification of the start of an element; clears the element text.
   */
  @Override
  public void startElement(String uri, String localName, String qName,
                           Attributes attributes)
    throws SAXException
  {
    contents.setLength(0);
  }

  /**
   * Receive notification of character data inside an element; appends it to the element text.
   */
  @Override
  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    contents.append(ch, start, length);
  }

  /**
   * Make the delegator forward the following SAX events to the given handler.
   * @param handler handler to receive the events
   */
  protected void setHandler(MetadataHandler handler)
  {
    m_delegator.setHandler(handler);
  }
}
