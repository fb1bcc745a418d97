/*
 * JAXB binding for the FieldList element of an xadfields: the data fields followed by the
 * partition keys, with the number of partition keys in NumPartKeys.
 */
package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for fieldListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="fieldListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="NumPartKeys" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="Field" type="{}fieldType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fieldListType", propOrder = {
    "numPartKeys",
    "field"
})
public class FieldListType {

    @XmlElement(name = "NumPartKeys")
    protected int numPartKeys;
    @XmlElement(name = "Field")
    protected List<FieldType> field;

    /**
     * Sets the value of the numPartKeys property.
     * 
     */
    public void setNumPartKeys(int value) {
        this.numPartKeys = value;
    }

    /**
     * Gets the live list of the field property, creating it empty on first use; callers add
     * fields to it.
     * 
     */
    public List<FieldType> getField() {
        if (field == null) {
            field = new ArrayList<FieldType>();
        }
        return this.field;
    }

}
