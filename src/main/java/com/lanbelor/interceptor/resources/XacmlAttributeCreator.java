/*
 * Turns a data-type identifier and a string into a XACML attribute value. One lazily built
 * instance fills a static map from type identifiers to creators, registering each type under both
 * its full XML Schema URI and its short name. crateAttributeValue looks up the creator for the
 * given type and hands the string to it for parsing.
 */
package com.lanbelor.interceptor.resources;

import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.DateTimeAttribute;
import com.sun.xacml.attr.IntegerAttribute;
import com.sun.xacml.attr.StringAttribute;

import java.util.HashMap;

public class XacmlAttributeCreator {

	/**
	 * Keys are matched exactly and case-sensitively, so "datetime" finds no creator while
	 * "dateTime" does.
	 */
	private static HashMap<String, XacmlAttributeCreatorBase> mapAttrCreators  = new HashMap<String, XacmlAttributeCreatorBase>();
	
	private static XacmlAttributeCreator instance = null;
	
	public static synchronized XacmlAttributeCreator instance(){
		
		if (instance == null){
			synchronized (mapAttrCreators) {
				if (instance ==null){
					// The field must be assigned before initCreators runs, because the creators
					// are built as inner objects of instance; if it were still null, that call
					// would throw a NullPointerException.
					instance = new XacmlAttributeCreator();
					instance.initCreators();
				}
			}
		}
		return instance;
	}
	
	private void initCreators (){
		
		mapAttrCreators.put("http://www.w3.org/2001/XMLSchema#string", instance.new XacmlAttributeCreatorString());
		mapAttrCreators.put("string", instance.new XacmlAttributeCreatorString());
		mapAttrCreators.put("http://www.w3.org/2001/XMLSchema#integer", instance.new XacmlAttributeCreatorInteger());
		mapAttrCreators.put("integer", instance.new XacmlAttributeCreatorInteger());
		mapAttrCreators.put("http://www.w3.org/2001/XMLSchema#dateTime", instance.new XacmlAttributeCreatorDateTime());
		mapAttrCreators.put("dateTime", instance.new XacmlAttributeCreatorDateTime());
	}
	
	public AttributeValue crateAttributeValue (String dType, String value) throws Exception {
		
		XacmlAttributeCreatorBase creator = mapAttrCreators.get(dType);
		if (creator == null){
			throw new Exception("XacmlAttributeCreator, crateAttributeValue NO creator found for dataType :" + dType + ", available creators :" + mapAttrCreators);
		}
		return creator.createAttributeForDataType(value);
	}
	
	public class XacmlAttributeCreatorString extends XacmlAttributeCreatorBase {

		@Override
		public AttributeValue createAttributeForDataType(String value)
				throws Exception{
			return new StringAttribute(value);
		}
	}
	public class XacmlAttributeCreatorInteger extends XacmlAttributeCreatorBase {

		@Override
		public AttributeValue createAttributeForDataType(String value)
				throws Exception {
			// For example "42" becomes 42, while "4.2" or "" throws NumberFormatException out of
			// crateAttributeValue.
			return new IntegerAttribute(Long.parseLong(value));
			
		}
	}
	public class XacmlAttributeCreatorDateTime extends XacmlAttributeCreatorBase {

		@Override
		public AttributeValue createAttributeForDataType(String value)
				throws Exception {
			return DateTimeAttribute.getInstance(value);
		}
	}
}
