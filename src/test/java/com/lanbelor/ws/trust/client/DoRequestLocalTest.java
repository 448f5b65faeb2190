/*
 * Tests RequestSecurityToken.doRequestLocal, which turns an identity token into a delegated token
 * and, when given a policy, also returns a signed authorization assertion. token() issues an
 * assertion for admin and adds role, organization and purpose-of-use attributes, and policy()
 * wraps one policy with the given target in two nested policy sets. The tests check that the
 * delegated token keeps the subject and attributes, names the delegatee and gains the last patient
 * contact and resource id. Without a policy it is the only result. The last test reads the contact
 * time in the old policy layout through reflection.
 */
package com.lanbelor.ws.trust.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.DelegateTokenIssuer;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.saml.validators.DefaultSAMLAssertionValidator;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.samlext.saml2delrestrict.DelegationRestrictionType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.schema.XSString;
import org.w3c.dom.Element;

public class DoRequestLocalTest {

	private static final ServerXUAConfiguration CONF = ServerXUAConfiguration.getInstance();
	private static final ArchiveLogMessage L = new ArchiveLogMessage(new Action("A"), "A");
	private static final String DT = "DataType='http://www.w3.org/2001/XMLSchema#dateTime'";

	/** An identity token of admin with XSPA attributes */
	private static Element token() throws Exception {
		XUASignedTokenIssuer issuer = new XUASignedTokenIssuer(null);
		Assertion a = (Assertion) SAML2Utils.fromElement(issuer.createXUAToken("urn:sts", "admin", null, "urn:domain", 800,
						CONF.getIssuer_certificate(), CONF.getIssuer_signing_key(), null));
		AttributeStatement as = (AttributeStatement) issuer.bf.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME).buildObject(
						AttributeStatement.DEFAULT_ELEMENT_NAME);
		// Name and value pairs: the loop steps by two and builds one string-valued attribute for
		// each pair.
		String[] attributes = { SAML2Utils.ROLE, "doctor", SAML2Utils.ORGANIZATION, "Clinic", SAML2Utils.PURPOSE_OF_USE, "TREATMENT" };
		for (int i = 0; i < attributes.length; i += 2) {
			XSString v = (XSString) issuer.bf.getBuilder(XSString.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			v.setValue(attributes[i + 1]);
			as.getAttributes().add(issuer.createAttribute((AttributeBuilder) issuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME), null,
							"urn:oasis:names:tc:SAML:2.0:attrname-format:uri", attributes[i], new XSString[] { v }));
		}
		a.getAttributeStatements().add(as);
		return SAML2Utils.toElement(a);
	}

	/** A policy set wrapping a policy set with one policy of this target */
	private static Element policy(String target) throws Exception {
		// Outer set, inner set, then policy p, whose Target holds the given XML; the authorization
		// assertion must carry the outer id.
		String xml = "<PolicySet xmlns='urn:oasis:names:tc:xacml:2.0:policy:schema:os' PolicySetId='outer' PolicyCombiningAlgId='urn:alg'><Target/>"
						+ "<PolicySet PolicySetId='inner' PolicyCombiningAlgId='urn:alg'><Target/><Policy PolicyId='p' RuleCombiningAlgId='urn:alg'>"
						+ "<Target>" + target + "</Target></Policy></PolicySet></PolicySet>";
		return new XmlReader().read(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	private static String attribute(Assertion a, String name) {
		// Searches only the first attribute statement and returns the first value of the named
		// attribute, or null when none has that name.
		for (Attribute at : a.getAttributeStatements().get(0).getAttributes()) {
			if (at.getName().equals(name)) {
				return ((XSString) at.getAttributeValues().get(0)).getValue();
			}
		}
		return null;
	}

	@Test
	public void delegatesTheTokenAndSignsThePolicy() throws Exception {
		// The environment match holds a dateTime with a +02:00 offset, which doRequestLocal reads
		// as the last patient contact.
		Element policy = policy("<Environments><Environment><EnvironmentMatch MatchId='urn:f'><AttributeValue " + DT
						+ ">2020-01-01T10:00:00+02:00</AttributeValue><EnvironmentAttributeDesignator AttributeId='urn:e' " + DT
						+ "/></EnvironmentMatch></Environment></Environments>");
		// Passes the identity token, the policy, an empty list, the delegatee, null, true and the
		// resource id; the test without a policy passes false and null for the last two.
		SAMLResultsContainer r = new RequestSecurityToken().doRequestLocal(token(), policy, Collections.<String> emptyList(), "delegatee", null, true,
						"patient1", L);

		Assertion d = (Assertion) SAML2Utils.fromElement(r.getAuthnAssertion());
		// Validation against the server's trusted certificates shows the delegated token carries a
		// valid signature; its issuer is the configured issue URI.
		new DefaultSAMLAssertionValidator(L).validate(d, CONF.getTrusted_certs());
		assertEquals(CONF.getIssue_uri(), d.getIssuer().getValue());
		assertEquals("admin", SAML2Utils.getSubjectValue(d.getSubject()));
		assertEquals("doctor", SAML2Utils.getRole(d));
		assertEquals("Clinic", SAML2Utils.getOrganization(d));
		assertEquals("TREATMENT", SAML2Utils.getPurposeOfUse(d));
		assertEquals("delegatee", ((DelegationRestrictionType) d.getConditions().getConditions().get(0)).getDelegates().get(0).getNameID()
						.getValue());
		// The time comes back in UTC with milliseconds: 10:00 at +02:00 becomes 08:00:00.000Z.
		assertEquals("2020-01-01T08:00:00.000Z", attribute(d, DelegateTokenIssuer.LAST_PATIENT_CONTACT));
		assertEquals("patient1", attribute(d, SAML2Utils.RESOURCE_ID));

		Assertion z = r.getAuthzAssertionOpensaml();
		new DefaultSAMLAssertionValidator(L).validate(z, CONF.getTrusted_certs());
		// The policy statement carries the whole outer set, not the inner one.
		assertEquals("outer", ((XACMLPolicyStatementType) z.getStatements().get(0)).getPolicySets().get(0).getPolicySetId());
	}

	@Test
	public void withoutPolicyOnlyDelegates() throws Exception {
		SAMLResultsContainer r = new RequestSecurityToken().doRequestLocal(token(), null, Collections.<String> emptyList(), "delegatee", null,
						false, null, L);
		assertEquals("doctor", SAML2Utils.getRole(r.getAuthnAssertionOpensaml()));
		// Without a policy there is no contact time to copy and no authorization assertion.
		assertNull(attribute(r.getAuthnAssertionOpensaml(), DelegateTokenIssuer.LAST_PATIENT_CONTACT));
		assertNull(r.getAuthzAssertion());
	}

	/** The old layout is chosen by server-xua.properties (false here), so its reader is called directly */
	@Test
	public void readsTheLastPatientContactOfTheOldLayout() throws Exception {
		// A SubjectMatch template with the value and the attribute id as format slots.
		String match = "<SubjectMatch MatchId='urn:f'><AttributeValue " + DT + ">%s</AttributeValue><SubjectAttributeDesignator AttributeId='%s' "
						+ DT + "/></SubjectMatch>";
		// Two subject matches, one under subject-id and one under starttime; the expected result
		// is the starttime value, so the reader picks its match by attribute id and not by
		// position.
		Element policy = policy("<Subjects><Subject>" + String.format(match, "2000-01-01T00:00:00Z", "urn:oasis:names:tc:xacml:1.0:subject:subject-id")
						+ String.format(match, "2019-05-05T08:00:00Z", "urn:oasis:names:tc:xacml:1.0:subject:starttime") + "</Subject></Subjects>");
		// The reader is private, so it is looked up by its declared parameter types and opened
		// with setAccessible before invoke.
		Method m = RequestSecurityToken.class.getDeclaredMethod("getLastPatContactInfoOLD", Element.class, ArchiveLogMessage.class);
		m.setAccessible(true);
		// Compares milliseconds so that the zones of the two DateTime objects play no part.
		assertEquals(new DateTime("2019-05-05T08:00:00Z").getMillis(), ((DateTime) m.invoke(new RequestSecurityToken(), policy, L)).getMillis());
	}
}
