/*
 * JAXB binding for the body of the xaddoc document: a session, a table, and optional field and
 * delimiter sections, bound by field access in propOrder order. XadUtils wraps an instance in the
 * xaddoc root element to marshal it and unmarshals streams into it, then reads the session through
 * getXadsession.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for xaddocType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="xaddocType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}xadsession"/>
 *         &lt;element ref="{}xadtable"/>
 *         &lt;element ref="{}xadfields" minOccurs="0"/>
 *         &lt;element ref="{}xaddelim" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xaddocType", propOrder = {
    "xadsession",
    "xadtable",
    "xadfields",
    "xaddelim"
})
public class XaddocType {

	// The element is mandatory only when unmarshalling with schema validation; without it, a
	// missing xadsession leaves this field null, which XadUtils.getXadsession logs as an error.
	@XmlElement(required = true)
    protected XadsessionType xadsession;
	@XmlElement(required = true)
    protected XadtableType xadtable;
    // Optional: this field is null when the document has no xadfields element.
    protected XadfieldsType xadfields;
    // Optional: this field is null when no xaddelim element is present, and getXaddelim then
    // returns null.
    protected XaddelimType xaddelim;

    /**
     * Gets the value of the xadsession property.
     * 
     * @return
     *     possible object is
     *     {@link XadsessionType }
     *     
     */
    public XadsessionType getXadsession() {
        return xadsession;
    }

    /**
     * Sets the value of the xadsession property.
     * 
     * @param value
     *     allowed object is
     *     {@link XadsessionType }
     *     
     */
    public void setXadsession(XadsessionType value) {
        this.xadsession = value;
    }

    /**
     * Gets the value of the xadtable property.
     * 
     * @return
     *     possible object is
     *     {@link XadtableType }
     *     
     */
    public XadtableType getXadtable() {
        // May be null when the document was parsed without validation, just like xadsession.
        return xadtable;
    }

    /**
     * Sets the value of the xadtable property.
     * 
     * @param value
     *     allowed object is
     *     {@link XadtableType }
     *     
     */
    public void setXadtable(XadtableType value) {
        this.xadtable = value;
    }

    /**
     * Gets the value of the xadfields property.
     * 
     * @return
     *     possible object is
     *     {@link XadfieldsType }
     *     
     */
    public XadfieldsType getXadfields() {
        return xadfields;
    }

    /**
     * Sets the value of the xadfields property.
     * 
     * @param value
     *     allowed object is
     *     {@link XadfieldsType }
     *     
     */
    public void setXadfields(XadfieldsType value) {
        this.xadfields = value;
    }

    /**
     * Gets the value of the xaddelim property.
     * 
     * @return
     *     possible object is
     *     {@link XaddelimType }
     *     
     */
    public XaddelimType getXaddelim() {
        return xaddelim;
    }

    /**
     * Sets the value of the xaddelim property.
     * 
     * @param value
     *     allowed object is
     *     {@link XaddelimType }
     *     
     */
    public void setXaddelim(XaddelimType value) {
        this.xaddelim = value;
    }

}
