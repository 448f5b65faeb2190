/*
 * Models one resource of an access request: an identifier, a type and a list of attributes, plus
 * decision fields (allowed flag, outcome text, outcome and obligation elements) that other code
 * sets. The static helpers convert attributes to and from XACML 2.0 context Attribute or Action
 * elements. serializeToXml and deSerializeFromXml use these helpers to write and read a whole
 * Resource element. The decision fields are not written, Allowed is always written as false, and a
 * read-back resource starts with allowed false.
 */
package com.lanbelor.interceptor.resources;

import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.xacml.ctx.Attribute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InterceptorResource {

    /**
     * Suggested values for resourceType; the constructor accepts any non-null string.
     */
    public static final String ResourceType_SoapActionRq = "SOAP_ACTION_RQ";

    public static final String ResourceType_XdsDoc = "XDS_DOC";

    public static final String ResourceType_XdsSubSet = "XDS_SUBSET";

    public static final String ResourceType_PATIENT = "PATIENT";

    private String resourceType = null;
    private String resourceID = null;

    private ArrayList<XACMLAttribute> attributes = null;

    private boolean allowed = false;

    /**
     * The source element the resource was taken from; null for instances built by
     * deSerializeFromXml.
     */
    private Element resource = null;

    private String outcome = null;

    /**
     * The resource outcome node to add the obligation
     * */
    private Element outcomeElem = null;


    private Element obligationElement = null;


    /**
     * resourceID, resourceType and attributes must be non-null or a plain Exception is thrown;
     * empty strings and an empty list are accepted, and resource may be null.
     */
    public InterceptorResource(Element resource,String resourceID, String resourceType, ArrayList<XACMLAttribute> attributes) throws Exception {
        this.attributes = attributes;
        this.resourceID = resourceID;
		this.resourceType = resourceType;
        this.resource = resource;

        if(resourceID == null) throw new Exception("InterceptorResource, resourceID == null");
		if(resourceType == null) throw new Exception("InterceptorResource, resourceType == null");
        if(attributes == null) throw new Exception("InterceptorResource, attributes == null");
    }

    public String toString(){

        String outElem = "null";

        // outcomeElem is serialized into the text only when set; on an IOException the stack trace
        // is printed and the text keeps "null". The bytes are decoded with the platform default
        // charset.
        if(outcomeElem != null){

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                (new XmlSerializer()).serialize(outcomeElem, out);
                outElem = new String(out.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        String s = "InterceptorResource, resourceID '" + resourceID + "', resourceType '" + resourceType + "', allowed :" + allowed + ", outcome :"  + outcome + ", outcomeElem :\n" + outElem + ", attributes:\n";
        if (attributes == null) s += "        attributes are null !!";
        else for (int i = 0; i < attributes.size(); i++)
            s += "        attribute " + attributes.get(i).encode() + "\n";
        return s;
    }

    /**
     * Always writes ResourceID, ResourceType and Allowed, and gives each attribute its
     * AttributeId; addType chooses the full or short DataType form.
     */
    public Element serializeToXml(Document doc,boolean addType) throws Exception {
        return serializeToXml(doc, true, addType);
    }

    /**
     * Builds a Resource element in the XACML 2.0 context namespace with one Attribute child per
     * list entry, in list order. Without the resource attributes the element has no ResourceID,
     * and deSerializeFromXml rejects it.
     */
    public Element serializeToXml(Document doc,boolean useSpiritResourceAttributes,boolean addType) throws Exception {
        Element e = doc.createElementNS("urn:oasis:names:tc:xacml:2.0:context:schema:os", "Resource");
        if(useSpiritResourceAttributes){
            e.setAttribute("ResourceID", getResourceID());
            e.setAttribute("ResourceType", getResourceType());
            // Written as the literal false, whatever the allowed field holds.
            e.setAttribute("Allowed", "false");
        }

        ArrayList<XACMLAttribute> attr = getAttributes();
        for(int i = 0; i < attr.size() ; i++){
            e.appendChild(attributeToXmlElem(doc, attr.get(i), "Attribute", true,addType));
        }

        return e;
    }


    /**
     * Reads a Resource element. ResourceID and Allowed must be present, though an empty value
     * passes, and Allowed is checked but its value is not kept. Only direct child elements with
     * local name Attribute are read, in document order, and each must have an AttributeId.
     */
    public static InterceptorResource deSerializeFromXml(Element elem) throws Exception {

        // getAttribute returns an empty string for a missing attribute, so presence is tested
        // separately with hasAttribute.
        String resID = elem.getAttribute("ResourceID");
        if(!elem.hasAttribute("ResourceID")) throw new Exception("InterceptorResourceList, deSerializeToXml resID == null:\n"+ elemToString(elem));
        String allowed = elem.getAttribute("Allowed");
        if(!elem.hasAttribute("Allowed")) throw new Exception("InterceptorResourceList, deSerializeToXml Allowed == null:\n" + elemToString(elem));

        ArrayList<XACMLAttribute> attributes = new ArrayList<XACMLAttribute>();
        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if(child.getLocalName().equals("Attribute")){
                    attributes.add(xmlElemToAttribute((Element)child,false));
                }
            }
        }

        // A missing ResourceType arrives as an empty string, which passes the constructor's null
        // check.
        return new InterceptorResource(null,resID, elem.getAttribute("ResourceType"), attributes);
    }


    public static String elemToString(Element elem) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        (new XmlSerializer()).serialize(elem, out);
        return new String(out.toByteArray());
    }

    public static Element actionAttributeToXmlElem(Document doc,Attribute a ) throws Exception{
        return attributeToXmlElem(doc, a, "Action", false,false);
    }

    public static Element attributeToXmlElem(Document doc,Attribute a,String name, boolean addAttrID,boolean useLongDataType ) throws Exception{

        if(a == null) throw new Exception("Attribute == null");

        Element elem = doc.createElementNS("urn:oasis:names:tc:xacml:2.0:context:schema:os", name);

        if(a instanceof XACMLAttribute)
            elem.setAttribute("XdsId", ((XACMLAttribute)a).getXdsId());

        if(addAttrID) elem.setAttribute("AttributeId", a.getId().toString());

        /**
         * Either the full data type URI or only the part after '#'
         * */
        if(useLongDataType) elem.setAttribute("DataType", a.getType().toString());
        else elem.setAttribute("DataType", a.getType().toString().substring(a.getType().toString().indexOf("#")+1));

        if(a.getIssuer() != null) elem.setAttribute("Issuer", a.getIssuer().toString());

        // AttributeValue is added only for a non-null value, with the value's encode form as its
        // text.
        if(a.getValue() != null){
            Element e = doc.createElementNS("urn:oasis:names:tc:xacml:2.0:context:schema:os", "AttributeValue");
            e.setTextContent(a.getValue().encode());
            elem.appendChild(e);
        }

        return elem;

    }

    /**
     *
     * @param elem
     * @param ingnoreNullAttribID
     * @return the attribute read from the element
     * @throws Exception
     */
    static XACMLAttribute xmlElemToAttribute(Element elem, boolean ingnoreNullAttribID) throws Exception {

        if(elem == null) throw new Exception("Element == null");

        // An absent XdsId becomes an empty string here, not null.
        String XdsId = elem.getAttribute("XdsId");

        String id = elem.getAttribute("AttributeId");
        // With ingnoreNullAttribID true, a blank AttributeId still reaches new URI, and an empty
        // string yields an empty relative URI.
        if(!ingnoreNullAttribID && (id == null || id.trim().length() == 0)) throw new Exception("xmlElemToAttribute, AttributeId == null");

        String dataType = elem.getAttribute("DataType");
        if(dataType == null || dataType.trim().length() == 0) throw new Exception("xmlElemToAttribute, DataType == null");

        String issuer = elem.getAttribute("Issuer");
        // A blank issuer is mapped to null, so re-serializing omits the Issuer attribute instead
        // of writing an empty one.
        if(issuer == null || issuer.trim().length() == 0) issuer = null;

        // Matches by qualified tag name at any depth below elem, so the first AttributeValue found
        // is used and a prefixed name would not match.
        NodeList nl = elem.getElementsByTagName("AttributeValue");

        String val = null;

        // With no AttributeValue, val stays null and is passed to the value creator as is.
        if(nl != null && nl.getLength() > 0){
            val = nl.item(0).getTextContent();
        }

        // The issue instant is always null for attributes read from XML.
        XACMLAttribute a = new XACMLAttribute(XdsId,new URI(id), issuer, null, XacmlAttributeCreator.instance().crateAttributeValue(dataType, val));

        return a;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public ArrayList<XACMLAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(ArrayList<XACMLAttribute> attributes) {
        this.attributes = attributes;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public Element getResource() {
        return resource;
    }

    public void setResource(Element resource) {
        this.resource = resource;
    }

	public String getOutcome() {
		return outcome;
	}

	public void setOutcome(String outcome) {
		this.outcome = outcome;
	}

	public Element getOutcomeElem() {
		return outcomeElem;
	}

	public void setOutcomeElem(Element outcomeElem) {
		this.outcomeElem = outcomeElem;
	}

    public void setObligationElement(Element el){
        this.obligationElement = el;
    }

    public Element getObligationElement(){
        return this.obligationElement;
    }
}
