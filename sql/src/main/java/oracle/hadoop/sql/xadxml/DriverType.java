/*
 * JAXB binding for the DriverType element of an xadsession: the kind of external source the
 * session reads. JXADDescribe picks its Hive or HDFS variant from it, and JXADBase accepts only
 * these two values.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for driverType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="driverType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="HIVE"/>
 *     &lt;enumeration value="HDFS"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "driverType")
@XmlEnum
public enum DriverType {

    // The constant names are also the XML values, so "HIVE" and "HDFS" must be written in capitals.
    HIVE,
    HDFS

}
