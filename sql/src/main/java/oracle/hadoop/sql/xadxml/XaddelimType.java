/*
 * JAXB binding for the delimiter settings of an xaddoc. With field access, JAXB reads and writes
 * each child element straight into a byte field, and propOrder fixes the order of the elements on
 * output. The four delimiters are required by the schema and held as primitive bytes, while
 * EscapeChar and NullChar are optional and held as nullable Byte.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for xaddelimType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="xaddelimType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CollectionDelimiter" type="{http://www.w3.org/2001/XMLSchema}byte"/>
 *         &lt;element name="FieldDelimiter" type="{http://www.w3.org/2001/XMLSchema}byte"/>
 *         &lt;element name="LineDelimiter" type="{http://www.w3.org/2001/XMLSchema}byte"/>
 *         &lt;element name="MapKeyDelimiter" type="{http://www.w3.org/2001/XMLSchema}byte"/>
 *         &lt;element name="EscapeChar" type="{http://www.w3.org/2001/XMLSchema}byte" minOccurs="0"/>
 *         &lt;element name="NullChar" type="{http://www.w3.org/2001/XMLSchema}byte" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xaddelimType", propOrder = {
    "collectionDelimiter",
    "fieldDelimiter",
    "lineDelimiter",
    "mapKeyDelimiter",
    "escapeChar",
    "nullChar"
})
public class XaddelimType {

    // The XML element names are capitalised but the Java fields are not, and propOrder lists the
    // field names, so renaming a field means changing both the field and its propOrder entry.
    @XmlElement(name = "CollectionDelimiter")
    protected byte collectionDelimiter;
    @XmlElement(name = "FieldDelimiter")
    protected byte fieldDelimiter;
    @XmlElement(name = "LineDelimiter")
    protected byte lineDelimiter;
    @XmlElement(name = "MapKeyDelimiter")
    protected byte mapKeyDelimiter;
    // The optional elements use Byte so that an absent element reads back as null. The primitive
    // fields instead stay 0 when their element is missing and validation is off.
    @XmlElement(name = "EscapeChar")
    protected Byte escapeChar;
    @XmlElement(name = "NullChar")
    protected Byte nullChar;

    /**
     * Gets the value of the collectionDelimiter property.
     * 
     */
    public byte getCollectionDelimiter() {
        return collectionDelimiter;
    }

    /**
     * Sets the value of the collectionDelimiter property.
     * 
     */
    public void setCollectionDelimiter(byte value) {
        // xs:byte values are plain numbers from -128 to 127, and these setters do no further
        // checking.
        this.collectionDelimiter = value;
    }

    /**
     * Gets the value of the fieldDelimiter property.
     * 
     */
    public byte getFieldDelimiter() {
        return fieldDelimiter;
    }

    /**
     * Sets the value of the fieldDelimiter property.
     * 
     */
    public void setFieldDelimiter(byte value) {
        this.fieldDelimiter = value;
    }

    /**
     * Gets the value of the lineDelimiter property.
     * 
     */
    public byte getLineDelimiter() {
        return lineDelimiter;
    }

    /**
     * Sets the value of the lineDelimiter property.
     * 
     */
    public void setLineDelimiter(byte value) {
        this.lineDelimiter = value;
    }

    /**
     * Gets the value of the mapKeyDelimiter property.
     * 
     */
    public byte getMapKeyDelimiter() {
        return mapKeyDelimiter;
    }

    /**
     * Sets the value of the mapKeyDelimiter property.
     * 
     */
    public void setMapKeyDelimiter(byte value) {
        this.mapKeyDelimiter = value;
    }

    /**
     * Gets the value of the escapeChar property.
     * 
     * @return
     *     possible object is
     *     {@link Byte }
     *     
     */
    public Byte getEscapeChar() {
        // Returns null when the document had no EscapeChar element, so callers must check before
        // unboxing.
        return escapeChar;
    }

    /**
     * Sets the value of the escapeChar property.
     * 
     * @param value
     *     allowed object is
     *     {@link Byte }
     *     
     */
    public void setEscapeChar(Byte value) {
        this.escapeChar = value;
    }

    /**
     * Gets the value of the nullChar property.
     * 
     * @return
     *     possible object is
     *     {@link Byte }
     *     
     */
    public Byte getNullChar() {
        // Returns null when NullChar was absent, just as getEscapeChar does for EscapeChar.
        return nullChar;
    }

    /**
     * Sets the value of the nullChar property.
     * 
     * @param value
     *     allowed object is
     *     {@link Byte }
     *     
     */
    public void setNullChar(Byte value) {
        this.nullChar = value;
    }

}
