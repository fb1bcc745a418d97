/*
 * JAXB binding for the xadsession element of an xaddoc: the driver, the data mode and the
 * optional location list, database settings and access parameters of one external table session.
 * dataMode is held as the raw text of the DataMode element, so that XadUtils.getDataMode, which
 * reads the field directly, can tell a missing or non-numeric value from 1 (data pump) and 2
 * (text).
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for xadsessionType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="xadsessionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DriverType" type="{}driverType"/>
 *         &lt;element name="DataMode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="UriList" type="{}uriListType" minOccurs="0"/>
 *         &lt;element name="DBProperties" type="{}dbPropertiesType" minOccurs="0"/>
 *         &lt;element name="AccessParamList" type="{}accessParamListType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xadsessionType", propOrder = {
    "driver",
    "dataMode",
    "uriList",
    "dbProperties",
    "accessParamList"
})
public class XadsessionType {

    // The element is named DriverType, as in the /xaddoc/xadsession/DriverType path that JXADBase
    // reports; an unknown value reads back as null when validation is off.
    @XmlElement(name = "DriverType", required = true)
    protected DriverType driver;
    // Null when the element is missing and validation is off.
    @XmlElement(name = "DataMode", required = true)
    protected String dataMode;
    // Optional: null when the session has no location list.
    @XmlElement(name = "UriList")
    protected UriListType uriList;
    @XmlElement(name = "DBProperties")
    protected DBPropertiesType dbProperties;
    @XmlElement(name = "AccessParamList")
    protected AccessParamListType accessParamList;

    /**
     * Gets the value of the driver property.
     * 
     */
    public DriverType getDriver() {
        return driver;
    }

    /**
     * Gets the value of the dataMode property.
     * 
     */
    public String getDataMode() {
        return dataMode;
    }

    /**
     * Sets the value of the dataMode property.
     * 
     */
    public void setDataMode(String value) {
        this.dataMode = value;
    }

    /**
     * Gets the value of the uriList property.
     * 
     */
    public UriListType getUriList() {
        return uriList;
    }

    /**
     * Gets the value of the dbProperties property.
     * 
     */
    public DBPropertiesType getDBProperties() {
        return dbProperties;
    }

    /**
     * Gets the value of the accessParamList property.
     * 
     */
    public AccessParamListType getAccessParamList() {
        return accessParamList;
    }

}
