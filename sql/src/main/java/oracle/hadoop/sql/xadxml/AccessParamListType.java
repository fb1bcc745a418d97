/*
 * JAXB binding for the AccessParamList element of an xadsession: the access parameters in
 * document order.
 */
package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for accessParamListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="accessParamListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AccessParam" type="{}accessParamType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "accessParamListType", propOrder = {
    "accessParam"
})
public class AccessParamListType {

    @XmlElement(name = "AccessParam")
    protected List<AccessParamType> accessParam;

    /**
     * Gets the live list of the accessParam property, creating it empty on first use.
     * 
     */
    public List<AccessParamType> getAccessParam() {
        if (accessParam == null) {
            accessParam = new ArrayList<AccessParamType>();
        }
        return this.accessParam;
    }

}
