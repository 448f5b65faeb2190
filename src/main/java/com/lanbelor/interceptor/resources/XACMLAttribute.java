/*
 * Extends the XACML context Attribute with an extra xdsId string, which attributeToXmlElem writes
 * as the XdsId XML attribute and xmlElemToAttribute reads back. The other constructor arguments go
 * unchanged to the superclass; only xdsId can be changed afterwards.
 */
package com.lanbelor.interceptor.resources;

import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.DateTimeAttribute;
import com.sun.xacml.ctx.Attribute;

import java.net.URI;

public class XACMLAttribute extends Attribute {

    private String xdsId = null;

    public XACMLAttribute(String xdsId,URI id, String issuer, DateTimeAttribute issueInstant, AttributeValue value){
        super(id, issuer, issueInstant, value);

        this.xdsId = xdsId;

    }

    public String getXdsId() {
        return xdsId;
    }

    public void setXdsId(String xdsId) {
        this.xdsId = xdsId;
    }

    public String toString(){
        return "XACMLAttribute - XdsID :" + xdsId + " - " + super.encode();
    }
}
