/*
 * Maps resource IDs to InterceptorResource entries and holds one action attribute, together
 * forming one access request. put rejects blank or duplicate IDs. serializeToXml and
 * deSerializeFromXml convert the whole request to and from a DOM document whose root holds an
 * Action element followed by one Resource element per entry.
 */
package com.lanbelor.interceptor.resources;

import com.sun.xacml.ctx.Attribute;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Common class representing a request from any service
 * */
public class InterceptorResourceList extends HashMap<String, InterceptorResource> {


	/**
	 * Must be set before serializeToXml, since converting a null action throws.
	 */
	private Attribute action = null;

    public InterceptorResourceList(){
    }

    public InterceptorResourceList(Attribute action) throws Exception {
        this.action = action;
    }

	public Attribute getAction() {
		return action;
	}

    /**
	 * The Map key will be the ResourceID
	 * */
    @Override
    public InterceptorResource put(String resourceID, InterceptorResource value) {

        // Whitespace-only IDs are rejected like null ones, with an unchecked
        // IllegalStateException.
        if(resourceID == null || resourceID.trim().length() == 0)
            throw  new IllegalStateException(" resourceID == null OR empty, " +
                            " resourceID '" + resourceID + "', ( id attribute duplication )\n" +
                            "        value :\n        " + value);

        // A second resource with an ID already present throws instead of replacing; the message
        // shows both the new and the existing value.
        if(containsKey(resourceID)){
            throw  new IllegalStateException(" duplicate resourceID '" + resourceID + "', ( id attribute duplication )\n" +
                                            "        new value :\n        " + value +
                                            "        existing value:\n        " + get(resourceID));
        }

        return super.put(resourceID, value);
    }

    public String toString(){
        String s = "InterceptorResourceList,\n        ACTION :"+(action == null ? "null" : action.encode()) + "\n" ;
        Iterator it = values().iterator();
        while (it.hasNext()) {
	            s += ((InterceptorResource) it.next()).toString();
	        }
        return s;
    }

    /**
     * Resource elements follow HashMap key iteration order, not insertion order. The flag picks
     * full or short DataType for resource attributes. The Action is always written in short form
     * and without an AttributeId.
     */
    public Document serializeToXml(boolean useLongDataType) throws Exception{

        DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
        Document doc = document_factory.newDocumentBuilder().getDOMImplementation().createDocument("com.tiani.spirit.interceptor.resource", "InterceptorResourceList", null);

        Element root = doc.getDocumentElement();

        root.appendChild(InterceptorResource.actionAttributeToXmlElem(doc, action));

        Iterator<String> it = keySet().iterator();
        while (it.hasNext()) {
	            String resId = it.next();
	            InterceptorResource res = get(resId);
	            root.appendChild(res.serializeToXml(doc,useLongDataType));
	        }
        return doc;
    }

    /**
     * The document must carry namespace information, for example built with createElementNS or
     * parsed namespace-aware, or the Action lookup finds nothing and throws. The Action may lack
     * an AttributeId, matching how serializeToXml writes it. Every Resource in the namespace at
     * any depth is added through put, so an empty or duplicate ResourceID throws.
     */
    public static InterceptorResourceList deSerializeFromXml(Document doc) throws Exception{

        InterceptorResourceList list = new InterceptorResourceList();

        Element action = getSingleElemFromDoc(doc, "urn:oasis:names:tc:xacml:2.0:context:schema:os", "Action", true);

        list.action = InterceptorResource.xmlElemToAttribute(action, true);

        NodeList resources = getMultiElemFromDoc(doc, "urn:oasis:names:tc:xacml:2.0:context:schema:os", "Resource", false);

        // a list without resources is allowed
        if (resources == null) return list;

        int len = resources.getLength();

        for (int i = 0; i < len; i++) {
            Element elem = (Element) resources.item(i);
            InterceptorResource res = InterceptorResource.deSerializeFromXml(elem);
            list.put(res.getResourceID(), res);
	        }

        return list;
    }

    // Locate the  Nodes
    public static Element getSingleElemFromDoc(Document doc,String ns,String localName,boolean errorIfNotExists) throws Exception {
        // Returns the first match in document order; with errorIfNotExists false, no match gives
        // null instead of an exception.
        NodeList nodes = doc.getElementsByTagNameNS(ns, localName);
        if (nodes.getLength() == 0){
            if(errorIfNotExists) throw new Exception("Document contains no '" +localName+ "' for the NS '" + ns + "' !!");
            return null;
        }
        return (Element) nodes.item(0);
    }

    // Locate the  Nodes
    public static NodeList getMultiElemFromDoc(Document doc,String ns,String localName,boolean errorIfNotExists) throws Exception {
        // No match with errors off gives null rather than an empty list, so callers must check for
        // null as deSerializeFromXml does.
        NodeList nodes = doc.getElementsByTagNameNS(ns, localName);
        if (nodes.getLength() == 0){
            if(errorIfNotExists) throw new Exception("Document contains no '" +localName+ "' for the NS '" + ns + "' !!");
            return null;
        }
        return  nodes;
    }

    public static void main(String [] args) throws URISyntaxException, Exception {
    }
}
