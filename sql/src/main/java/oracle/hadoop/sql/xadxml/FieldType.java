/*
 * JAXB binding for one Field element of a FieldList: a source field's name, its 1-based position
 * and its catalog type name. Precision and Scale are written only when set (non-zero), and
 * IsPartKey and IsMetadata only when true, so the optional elements are held as nullable objects.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for fieldType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="fieldType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="OrderNum" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="DataTypeName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Precision" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="Scale" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="IsPartKey" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="IsMetadata" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fieldType", propOrder = {
    "name",
    "orderNum",
    "dataTypeName",
    "precision",
    "scale",
    "isPartKey",
    "isMetadata"
})
public class FieldType {

    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "OrderNum")
    protected int orderNum;
    @XmlElement(name = "DataTypeName", required = true)
    protected String dataTypeName;
    @XmlElement(name = "Precision")
    protected Integer precision;
    @XmlElement(name = "Scale")
    protected Integer scale;
    @XmlElement(name = "IsPartKey")
    protected Boolean isPartKey;
    @XmlElement(name = "IsMetadata")
    protected Boolean isMetadata;

    public void setName(String value) {
        this.name = value;
    }

    public void setOrderNum(int value) {
        this.orderNum = value;
    }

    public void setDataTypeName(String value) {
        this.dataTypeName = value;
    }

    public void setPrecision(Integer value) {
        this.precision = value;
    }

    public void setScale(Integer value) {
        this.scale = value;
    }

    public void setIsPartKey(Boolean value) {
        this.isPartKey = value;
    }

    public void setIsMetadata(Boolean value) {
        this.isMetadata = value;
    }

}
