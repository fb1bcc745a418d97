/*
 * The JAXB registry of this package. XadUtils builds its JAXBContext from the package name, which
 * finds this class, and wraps an XaddocType in the xaddoc root element through createXaddoc
 * before marshalling it.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java element interface generated in the oracle.hadoop.sql.xadxml package. 
 * 
 */
@XmlRegistry
public class ObjectFactory {

    // The document uses no namespace.
    private final static QName _Xaddoc_QNAME = new QName("", "xaddoc");

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XaddocType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "xaddoc")
    public JAXBElement<XaddocType> createXaddoc(XaddocType value) {
        return new JAXBElement<XaddocType>(_Xaddoc_QNAME, XaddocType.class, null, value);
    }

}
