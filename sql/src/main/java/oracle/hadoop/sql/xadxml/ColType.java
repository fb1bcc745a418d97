/*
 * JAXB binding for one Col element of a ColList: a database column's name, its internal data type
 * code (1 VARCHAR2, 2 NUMBER, 12 DATE, 96 CHAR, 112 CLOB, 113 BLOB, 180 TIMESTAMP, ...) and the
 * sizes that code needs. Only Name and DataType are required; the other elements are primitives,
 * so a missing one reads as 0 (false for IsNull). CharSetForm is 1 for the database character set
 * and 2 for the national one.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for colType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="colType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DataType" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="DataSize" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="CharSize" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="CharSetForm" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="Precision" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="Scale" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="IsNull" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "colType", propOrder = {
    "name",
    "dataType",
    "dataSize",
    "charSize",
    "charSetForm",
    "precision",
    "scale",
    "isNull"
})
public class ColType {

    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "DataType")
    protected int dataType;
    @XmlElement(name = "DataSize")
    protected int dataSize;
    @XmlElement(name = "CharSize")
    protected int charSize;
    @XmlElement(name = "CharSetForm")
    protected int charSetForm;
    @XmlElement(name = "Precision")
    protected int precision;
    @XmlElement(name = "Scale")
    protected int scale;
    @XmlElement(name = "IsNull")
    protected boolean isNull;

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public int getDataSize() {
        return dataSize;
    }

    public int getCharSize() {
        return charSize;
    }

    public int getCharSetForm() {
        return charSetForm;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public boolean isIsNull() {
        return isNull;
    }

}
