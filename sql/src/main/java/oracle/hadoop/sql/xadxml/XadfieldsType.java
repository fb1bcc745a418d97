/*
 * JAXB binding for the xadfields element of an xaddoc: the source fields that JXADDescribe fills
 * in when it moves a session to text (C) mode, with their total count in NumFlds.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for xadfieldsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="xadfieldsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="NumFlds" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="FieldList" type="{}fieldListType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xadfieldsType", propOrder = {
    "numFlds",
    "fieldList"
})
public class XadfieldsType {

    @XmlElement(name = "NumFlds")
    protected int numFlds;
    @XmlElement(name = "FieldList", required = true)
    protected FieldListType fieldList;

    /**
     * Sets the value of the numFlds property.
     * 
     */
    public void setNumFlds(int value) {
        this.numFlds = value;
    }

    /**
     * Sets the value of the fieldList property.
     * 
     */
    public void setFieldList(FieldListType value) {
        this.fieldList = value;
    }

}
