/*
 * Exercises the token clients against services started once by StandIns.start, after
 * SAML2Utils.bootstrap: XUA assertions with digest and plain passwords, validation of issued and
 * altered assertions, a purpose-of-use request, DefaultRequestEnvelope checks on the
 * RequestSecurityTokenResponse, and delegation through the token service. Bad answers are produced
 * by subclasses that change the parsed response before the client reads it, so one well-behaved
 * service serves every refusal case. Expected exception messages are compared by text, so
 * rewording them in the clients breaks these tests.
 */
package com.lanbelor.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.ws.XUA.client.DefaultRequest;
import com.lanbelor.ws.XUA.client.default_request.DefaultRequestEnvelope;
import com.lanbelor.ws.XUA.client.upper_austria.OORequest;
import com.lanbelor.ws.trust.client.RequestSecurityToken;
import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.samlext.saml2delrestrict.DelegationRestrictionType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import standin.StandIns;
import test.com.spirit.ws.trust.client.GetToken;

public class TokenJobsTest {

	/**
	 * Log message shared by every client and envelope built here.
	 */
	private static final ArchiveLogMessage L = new ArchiveLogMessage(new Action("A"), "A");
	private static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

	@BeforeClass
	public static void startStandIns() throws Exception {
		SAML2Utils.bootstrap();
		StandIns.start();
	}

	/**
	 * A new client for each call, bound to the "SPIRIT_IDP" configuration entry.
	 */
	private static AuthenticationUtilsClient client() throws AuthenticationUtilsException {
		return new AuthenticationUtilsClient(L, "SPIRIT_IDP");
	}

	/**
	 * Returns the first matching descendant, or null when there is none; callers such as
	 * removeChild then throw.
	 */
	private static Element first(Element e, String ns, String local) {
		return (Element) e.getElementsByTagNameNS(ns, local).item(0);
	}

	@Test
	public void obtainsXUAAssertionsWithDigestAndPlainPasswords() throws Exception {
		DefaultRequest hand = new DefaultRequest();
		hand.setLogger(L);
		hand.setContainer(ClientXUAConfiguration.getInstance().getConfigurationFor("SPIRIT_IDP"));
		// Each password mode must give subject "admin" from both clients for password "a", and
		// refuse "b" with "Authentication failed".
		for (boolean digested : new boolean[] { true, false }) {
			assertEquals("admin", SAML2Utils.getSubjectValue(client().obtainXUAAssertion("admin", "a", digested).getSubject()));
			assertEquals("admin", SAML2Utils.getSubjectValue(hand.obtainXUATokenOLD_WITHOUT_JAXB("admin", "a", digested)[0].getSubject()));
			try {
				client().obtainXUAAssertion("admin", "b", digested);
				fail("wrong password accepted, digested " + digested);
			} catch (AuthenticationUtilsException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Authentication failed"));
			}
		}
	}

	@Test
	public void validatesIssuedAssertionsAndRefusesTamperedOnes() throws Exception {
		AuthenticationUtilsClient c = client();
		Assertion a = c.obtainXUAAssertion("admin", "a", true);
		c.validate(a);
		Element e = SAML2Utils.toElement(a);
		// NameID is changed after the assertion was signed, so validate must report an invalid
		// signature.
		first(e, "urn:oasis:names:tc:SAML:2.0:assertion", "NameID").setTextContent("mallory");
		try {
			c.validate((Assertion) SAML2Utils.fromElement(e));
			fail("tampered assertion accepted");
		} catch (AuthenticationUtilsException x) {
			assertTrue(x.getMessage(), x.getMessage().contains("signature is not valid"));
		}
		try {
			// Any RequestSecurityTokenException counts; its message is not checked.
			new OORequest().validate(e, new URL("http://localhost:8888/SpiritIdentityProvider2/sts"));
			fail("assertion accepted unchecked");
		} catch (RequestSecurityTokenException x) {
		}
	}

	@Test
	public void obtainsAssertionForTheAskedPurposeOfUse() throws Exception {
		assertEquals("EMERGENCY", SAML2Utils.getPurposeOfUse(client().obtainAssertion("admin", "a", "EMERGENCY")));
	}

	/** An envelope for admin whose answer is altered before it is parsed */
	private static DefaultRequestEnvelope envelope(final Consumer<Element> alterRstr) throws Exception {
		DefaultRequestEnvelope e = new DefaultRequestEnvelope() {
			@Override
			public SOAPMessage request(SOAPMessage m, String to) throws SOAPException, SoapFaultException {
				SOAPMessage r = super.request(m, to);
				alterRstr.accept(first(r.getSOAPBody(), WST, "RequestSecurityTokenResponse"));
				return r;
			}
		};
		e.setUsername("admin");
		e.setPassword("a");
		e.setLogger(L);
		e.setConfiguration(ClientXUAConfiguration.getInstance().getConfigurationFor("SPIRIT_IDP"));
		e.setAppliesTo(new String[] { "http://localhost/ehr" });
		return e;
	}

	@Test
	public void envelopeReturnsTheAcceptedAssertion() throws Exception {
		// the RequestedAttachedReference is optional
		for (Consumer<Element> alter : Arrays.<Consumer<Element>> asList(r -> {}, r -> r.removeChild(first(r, WST, "RequestedAttachedReference")))) {
			DefaultRequestEnvelope e = envelope(alter);
			Element[] a = e.send();
			assertEquals(1, a.length);
			assertEquals(e.getSAMLAssertion().getID(), a[0].getAttribute("ID"));
			assertEquals("admin", SAML2Utils.getSubjectValue(((Assertion) SAML2Utils.fromElement(a[0])).getSubject()));
		}
	}

	@Test
	public void envelopeRefusesAnswersNotBoundToTheRequestOrTheAssertion() throws Exception {
		String wsu = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
		String wsse = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		// Pairs read two at a time: index i is the exact expected message and i + 1 the change to
		// the answer, namely a different Context, an Expires in the past, and a token Reference
		// pointing elsewhere.
		Object[] cases = { "The message ID is not equal to the context", (Consumer<Element>) r -> r.setAttribute("Context", "uuid:other"),
						"The token is expired", (Consumer<Element>) r -> first(r, wsu, "Expires").setTextContent("2000-01-01T00:00:00Z"),
						"Token reference mismatch", (Consumer<Element>) r -> first(r, wsse, "Reference").setTextContent("_other") };
		for (int i = 0; i < cases.length; i += 2) {
			try {
				@SuppressWarnings("unchecked")
				Consumer<Element> alter = (Consumer<Element>) cases[i + 1];
				envelope(alter).send();
				fail("accepted: " + cases[i]);
			} catch (RequestSecurityTokenException x) {
				assertEquals(cases[i], x.getMessage());
			}
		}
	}

	@Test
	public void delegatesThroughTheTokenService() throws Exception {
		Element token = SAML2Utils.toElement(client().obtainXUAAssertion("admin", "a", true));
		// A minimal PolicySet whose id "ps-e" must come back in the authorization assertion's
		// policy statement.
		Element policy = new XmlReader().read(new ByteArrayInputStream(("<PolicySet xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' "
						+ "PolicySetId='ps-e' PolicyCombiningAlgId='urn:alg'><Target/></PolicySet>").getBytes("UTF-8"))).getDocumentElement();
		// the second client reads the answer indented, as a pretty-printing service writes it
		for (RequestSecurityToken client : new RequestSecurityToken[] { new RequestSecurityToken(), new RequestSecurityToken() {
			@Override
			public SOAPMessage createEnvelopeAndFire(Document body, Element[] header, String stsUri) throws Exception {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				t.transform(new DOMSource(super.createEnvelopeAndFire(body, header, stsUri).getSOAPPart()), new StreamResult(out));
				return SoapSecurity.toSoap(new XmlReader().read(new ByteArrayInputStream(out.toByteArray())));
			}
		} }) {
			// Requests authentication and authorization assertions for admin's token, delegated to
			// "delegatee", with a time one hour ahead.
			SAMLResultsContainer r = client.doRequestDeprecated(token, policy, Collections.singletonList("http://localhost/ehr"), "delegatee",
							new DateTime().plusHours(1));
			Assertion authn = r.getAuthnAssertionOpensaml(), authz = r.getAuthzAssertionOpensaml();
			// The DOM form and the OpenSAML form of each assertion must carry the same ID.
			assertEquals(authn.getID(), r.getAuthnAssertion().getAttribute("ID"));
			assertEquals("admin", SAML2Utils.getSubjectValue(authn.getSubject()));
			// The first condition must be a delegation restriction naming "delegatee".
			assertEquals("delegatee", ((DelegationRestrictionType) authn.getConditions().getConditions().get(0)).getDelegates().get(0)
							.getNameID().getValue());
			assertEquals(authz.getID(), r.getAuthzAssertion().getAttribute("ID"));
			assertEquals("ps-e", ((XACMLPolicyStatementType) authz.getStatements().get(0)).getPolicySets().get(0).getPolicySetId());
		}
	}

	@Test
	public void firstCommitGetTokenPasses() {
		// Runs the GetToken class and puts its failures into the assertion message.
		Result r = JUnitCore.runClasses(GetToken.class);
		assertTrue(r.getFailures().toString(), r.wasSuccessful());
	}
}
