/*
 * Checks how PolicyUtilsClient reads a repository answer without any network. Each test builds a
 * SOAP 1.2 message from a string holding a SAML response whose single assertion carries a XACML
 * policy statement with the permit and deny test files. The response ID, InResponseTo and status
 * code are parameters. Each test varies one of them to reach acceptance, the id mismatch, the
 * schema failure or the failure status.
 */
package com.lanbelor.pr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanbelor.junit.TestTools;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.ByteArrayInputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;
import org.opensaml.saml2.core.Response;
import org.w3c.dom.Element;

public class PolicyUtilsClientTest extends TestTools {
	private static final ArchiveLogMessage L = new ArchiveLogMessage(new Action("T"), "T");
	/**
	 * The leading space lets it be spliced straight after the namespace declarations; passing ""
	 * instead leaves the Response without an ID attribute.
	 */
	private static final String ID = " ID=\"_r\"";

	private String policies() throws Exception {
		// Joins both files, trimmed, so the statement holds one policy set and one policy side by
		// side.
		return new String(getInputStream("testData/polpermit.xml").readAllBytes(), "UTF-8").trim()
						+ new String(getInputStream("testData/poldeny.xml").readAllBytes(), "UTF-8").trim();
	}

	/** A SOAP 1.2 message holding a samlp:Response with one assertion of a XACMLPolicyStatement */
	private SOAPMessage answer(String id, String inResponseTo, String status) throws Exception {
		String xml = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body>"
						+ "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
						+ id + " Version=\"2.0\" IssueInstant=\"2020-01-01T00:00:00Z\" InResponseTo=\"" + inResponseTo + "\">"
						+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:" + status + "\"/>"
						+ "<samlp:StatusMessage>unknown id</samlp:StatusMessage></samlp:Status>"
						+ "<saml:Assertion ID=\"_a\" Version=\"2.0\" IssueInstant=\"2020-01-01T00:00:00Z\"><saml:Issuer>pr</saml:Issuer>"
						+ "<xacml-saml:XACMLPolicyStatement xmlns:xacml-saml=\"urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion\">"
						+ policies() + "</xacml-saml:XACMLPolicyStatement></saml:Assertion></samlp:Response></e:Body></e:Envelope>";
		MimeHeaders h = new MimeHeaders();
		// The SOAP 1.2 content type lets the factory parse the stream as that protocol.
		h.addHeader("Content-Type", "application/soap+xml");
		return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(h,
						new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void answerToTheQueryIsAcceptedAndItsPoliciesReadByType() throws Exception {
		Response r = PolicyUtilsClient.getResponseData(answer(ID, "_q", "Success"), L, "_q");
		// getPoliciesFromResponse keeps only the statement children of the requested type, so each
		// call here returns one of the two elements.
		Element[] sets = PolicyUtilsClient.getPoliciesFromResponse(r, PolicyUtils.IDENTIFIER_TYPE.POLICY_SET, L);
		Element[] policies = PolicyUtilsClient.getPoliciesFromResponse(r, PolicyUtils.IDENTIFIER_TYPE.POLICY, L);
		assertEquals(1, sets.length);
		assertEquals("PolicySet", sets[0].getLocalName());
		assertEquals(1, policies.length);
		assertEquals("Policy", policies[0].getLocalName());
	}

	@Test
	public void answerToAnotherQueryOrBreakingTheSchemaIsRefused() throws Exception {
		// Here ID is "_q" but InResponseTo is "_other", so the query id matches only the
		// response's own ID and not what it answers; the exception message must mention the
		// mismatch.
		SOAPMessage other = answer(" ID=\"_q\"", "_other", "Success");
		XACMLPolicyException e = assertThrows(XACMLPolicyException.class, () -> PolicyUtilsClient.getResponseData(other, L, "_q"));
		assertTrue(e.getMessage().contains("mismatch"));
		// With no ID the response breaks the SAML schema and is refused with the same exception
		// type.
		SOAPMessage noId = answer("", "_q", "Success");
		assertThrows(XACMLPolicyException.class, () -> PolicyUtilsClient.getResponseData(noId, L, "_q"));
	}

	@Test
	public void failureStatusRaisesUnableToRetrievePolicy() throws Exception {
		SOAPMessage failed = answer(ID, "_q", "Responder");
		UnableToRetrievePolicyException e = assertThrows(UnableToRetrievePolicyException.class,
						() -> PolicyUtilsClient.getResponseData(failed, L, "_q"));
		// The message carries both the status code value and the status message text of the
		// answer.
		assertTrue(e.getMessage().contains("status:Responder") && e.getMessage().contains("unknown id"));
	}
}
