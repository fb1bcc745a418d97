/*
 * JAXB binding for the ColList element of an xadtable: the database table's columns in table order.
 */
package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for colListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="colListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Col" type="{}colType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "colListType", propOrder = {
    "col"
})
public class ColListType {

    @XmlElement(name = "Col", required = true)
    protected List<ColType> col;

    /**
     * Gets the live list of the col property, creating it empty on first use.
     * 
     */
    public List<ColType> getCol() {
        if (col == null) {
            col = new ArrayList<ColType>();
        }
        return this.col;
    }

}
