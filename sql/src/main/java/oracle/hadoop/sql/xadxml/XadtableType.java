/*
 * JAXB binding for the xadtable element of an xaddoc: the database table's schema and name, its
 * columns in ColList, and in RefColList the names of the columns a query references, with their
 * count in NumRefCols. An absent or empty RefColList means every column.
 */
package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for xadtableType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="xadtableType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Schema" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ColList" type="{}colListType"/>
 *         &lt;element name="NumRefCols" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="RefColList" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="RefCol" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xadtableType", propOrder = {
    "schema",
    "name",
    "colList",
    "numRefCols",
    "refColList"
})
public class XadtableType {

    @XmlElement(name = "Schema", required = true)
    protected String schema;
    @XmlElement(name = "Name", required = true)
    protected String name;
    // Required by the schema; JXADBase also refuses a missing or empty one at /xaddoc/xadtable/ColList.
    @XmlElement(name = "ColList", required = true)
    protected ColListType colList;
    // Optional, so null when absent.
    @XmlElement(name = "NumRefCols")
    protected Integer numRefCols;
    @XmlElement(name = "RefColList")
    protected XadtableType.RefColList refColList;

    /**
     * Gets the value of the schema property.
     * 
     */
    public String getSchema() {
        return schema;
    }

    /**
     * Gets the value of the name property.
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the colList property.
     * 
     */
    public ColListType getColList() {
        return colList;
    }

    /**
     * Gets the value of the numRefCols property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNumRefCols() {
        return numRefCols;
    }

    /**
     * Gets the value of the refColList property.
     * 
     */
    public XadtableType.RefColList getRefColList() {
        return refColList;
    }


    /**
     * <p>Java class for the anonymous complex type of the RefColList element: the referenced
     * column names in query order.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "refCol"
    })
    public static class RefColList {

        @XmlElement(name = "RefCol")
        protected List<String> refCol;

        /**
         * Gets the live list of the refCol property, creating it empty on first use.
         * 
         */
        public List<String> getRefCol() {
            if (refCol == null) {
                refCol = new ArrayList<String>();
            }
            return this.refCol;
        }

    }

}
