/*
 * JAXB binding for one access parameter of an xadsession: a property name and its value, which
 * XadUtils.getAccessParameters copies into a Properties table.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for accessParamType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="accessParamType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Prop" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Val" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "accessParamType", propOrder = {
    "prop",
    "val"
})
public class AccessParamType {

    // Both are required: Properties rejects a null name or value.
    @XmlElement(name = "Prop", required = true)
    protected String prop;
    @XmlElement(name = "Val", required = true)
    protected String val;

    /**
     * Gets the value of the prop property.
     * 
     */
    public String getProp() {
        return prop;
    }

    /**
     * Gets the value of the val property.
     * 
     */
    public String getVal() {
        return val;
    }

}
