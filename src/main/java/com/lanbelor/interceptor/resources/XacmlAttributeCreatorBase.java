/*
 * Contract for turning a string into one XACML attribute value of a fixed type.
 */
package com.lanbelor.interceptor.resources;

import com.sun.xacml.attr.AttributeValue;

public abstract class XacmlAttributeCreatorBase {

	public abstract AttributeValue createAttributeForDataType (String value) throws Exception;
}
