/*
 * JAXB binding for the DBProperties element of an xadsession: the database settings that
 * JXADDPReader hands to DBContext under the DB_PROPERTY names. The element names are those names.
 * All eight are required by the schema, because the reader copies each one into a Properties
 * table, which refuses null values. The character set ids are numbers; the rest are text, where
 * an empty CharPad or NCharPad means a single blank.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dbPropertiesType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="dbPropertiesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CharSetID" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="NCharSetID" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="CharPad" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="NCharPad" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DBTimezone" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="SessionTimezone" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DBVersion" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="NLSCalendar" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dbPropertiesType", propOrder = {
    "charSetID",
    "nCharSetID",
    "charPad",
    "nCharPad",
    "dbTimezone",
    "sessionTimezone",
    "dbVersion",
    "nlsCalendar"
})
public class DBPropertiesType {

    @XmlElement(name = "CharSetID")
    protected int charSetID;
    @XmlElement(name = "NCharSetID")
    protected int nCharSetID;
    @XmlElement(name = "CharPad", required = true)
    protected String charPad;
    @XmlElement(name = "NCharPad", required = true)
    protected String nCharPad;
    @XmlElement(name = "DBTimezone", required = true)
    protected String dbTimezone;
    @XmlElement(name = "SessionTimezone", required = true)
    protected String sessionTimezone;
    @XmlElement(name = "DBVersion", required = true)
    protected String dbVersion;
    @XmlElement(name = "NLSCalendar", required = true)
    protected String nlsCalendar;

    public int getCharSetID() {
        return charSetID;
    }

    public int getNCharSetID() {
        return nCharSetID;
    }

    public String getCharPad() {
        return charPad;
    }

    public String getNCharPad() {
        return nCharPad;
    }

    public String getDBTimezone() {
        return dbTimezone;
    }

    public String getSessionTimezone() {
        return sessionTimezone;
    }

    public String getDBVersion() {
        return dbVersion;
    }

    public String getNLSCalendar() {
        return nlsCalendar;
    }

}
