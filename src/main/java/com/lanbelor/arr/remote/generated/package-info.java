/**
 * JAXB beans of the NHIN audit log query
 */
@XmlSchema(namespace = "http://nhinc.services.com/schema/auditmessage", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lanbelor.arr.remote.generated;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
