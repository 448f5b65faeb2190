/*
 * Checks that an InterceptorResourceList survives a trip through XML with its action, its
 * resources and each resource's attributes in order, and that it refuses what it cannot hold: an
 * unsupported data type, a duplicate, blank or null resource id, and serialising with no action
 * set.
 */
package com.lanbelor.interceptor.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.xacml.ctx.Attribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;

import org.junit.Test;

public class InterceptorResourceListTest {

	/**
	 * The id becomes both the attribute URI and, prefixed with "xds-", its xds id;
	 * XacmlAttributeCreator turns the type name and text into the value.
	 */
	private static XACMLAttribute attribute(String id, String type, String value) throws Exception {
		return new XACMLAttribute("xds-" + id, new URI(id), null, null, XacmlAttributeCreator
						.instance().crateAttributeValue(type, value));
	}

	private static InterceptorResource resource(String id) throws Exception {
		ArrayList<XACMLAttribute> attributes = new ArrayList<XACMLAttribute>();
		attributes.add(attribute("urn:name", "string", "Alice"));
		// Types are given in both short and full URI form, so both must be accepted and kept
		// through the trip.
		attributes.add(attribute("urn:count", "http://www.w3.org/2001/XMLSchema#integer", "42"));
		attributes.add(attribute("urn:when", "dateTime", "2020-10-20T13:13:00Z"));
		return new InterceptorResource(null, id, InterceptorResource.ResourceType_XdsDoc,
						attributes);
	}

	@Test
	public void roundTripThroughXml() throws Exception {
		InterceptorResourceList list = new InterceptorResourceList(new Attribute(new URI(
						"urn:action-id"), null, null, XacmlAttributeCreator.instance()
						.crateAttributeValue("string", "read")));
		list.put("doc1", resource("doc1"));
		list.put("doc2", resource("doc2"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XmlSerializer().serialize(list.serializeToXml(false), out);
		InterceptorResourceList read = InterceptorResourceList.deSerializeFromXml(new XmlReader()
						.read(new ByteArrayInputStream(out.toByteArray())));

		assertEquals("read", read.getAction().getValue().encode());
		assertEquals(2, read.size());
		InterceptorResource doc = read.get("doc2");
		assertEquals(InterceptorResource.ResourceType_XdsDoc, doc.getResourceType());
		assertEquals(3, doc.getAttributes().size());
		// Attributes are compared by index, so their order must survive serialisation.
		for (int i = 0; i < 3; i++) {
			XACMLAttribute was = list.get("doc2").getAttributes().get(i);
			XACMLAttribute is = doc.getAttributes().get(i);
			assertEquals(was.getId(), is.getId());
			assertEquals(was.getType(), is.getType());
			assertEquals(was.getValue(), is.getValue());
			assertEquals(was.getXdsId(), is.getXdsId());
		}
	}

	@Test
	public void refusesWhatItCannotHold() throws Exception {
		try {
			XacmlAttributeCreator.instance().crateAttributeValue("boolean", "true");
			fail("unknown data type");
		} catch (Exception expected) {
		}
		InterceptorResourceList list = new InterceptorResourceList();
		list.put("doc1", resource("doc1"));
		// The duplicate "doc1", a blank id and null must each throw IllegalStateException.
		for (String id : new String[] { "doc1", " ", null })
			try {
				list.put(id, resource("x"));
				fail("resource id " + id);
			} catch (IllegalStateException expected) {
			}
		try {
			list.serializeToXml(true);
			fail("no action");
		} catch (Exception expected) {
			// The failed call must not have set an action on the list.
			assertNull(list.getAction());
		}
	}
}
