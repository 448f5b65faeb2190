/*
 * Stand-in for the Spirit identity provider's WS-Trust token service (SpiritIdentityProvider2/sts):
 * issues signed XUA assertions to the users of users.properties, validates assertions, issues the
 * Upper Austria delegation assertions, and acknowledges NHIN queries whose security header verifies.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;
import javax.xml.soap.SOAPMessage;

import org.apache.xml.security.signature.XMLSignature;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Condition;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Statement;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.samlext.saml2delrestrict.Delegate;
import org.opensaml.samlext.saml2delrestrict.DelegationRestrictionType;
import org.opensaml.xml.schema.XSString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The token service: issue, validate, delegation (a request carrying an XACMLPolicyStatement) and NHIN
 */
class TokenService extends StandIn {
	private static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String V3 = "urn:hl7-org:v3";
	private static final String[] XSPA = { "urn:oasis:names:tc:xacml:2.0:subject:role",
					"urn:oasis:names:tc:xspa:1.0:subject:organization",
					"urn:oasis:names:tc:xspa:1.0:subject:organization-id",
					"urn:oasis:names:tc:xspa:1.0:subject:purposeofuse" };
	private final Properties users = new Properties();

	TokenService() throws Exception {
		InputStream in = open("users.properties");
		users.load(in);
		in.close();
	}

	String answer(Element header, Element payload, SOAPMessage reply) throws Exception {
		String root = payload.getLocalName();
		if (root.equals("PRPA_IN201305UV02") || root.equals("AdhocQueryRequest"))
			return nhin(header, payload, reply);
		Element rst = find(payload, "RequestSecurityToken");
		if (rst == null)
			throw new IllegalArgumentException("No RequestSecurityToken in the body");
		Document d = newDoc();
		String action = WST + "/RSTRC/IssueFinal";
		if (String.valueOf(text(rst, "RequestType")).endsWith("/Validate")) {
			Element a = find(rst, "Assertion");
			String why = a == null ? "No assertion to validate" : refusal(a);
			Element r = rstr(d, WST);
			el(r, WST, "wst:TokenType", WST + "/RSTR/Status");
			Element s = el(r, WST, "wst:Status", null);
			el(s, WST, "wst:Code", WST + "/status/" + (why == null ? "valid" : "invalid"));
			el(s, WST, "wst:Reason", why == null ? "The assertion is valid" : why);
			action = WST + "/RSTR/ValidateFinal";
		} else if (find(rst, "XACMLPolicyStatement") != null)
			delegate(header, rst, d);
		else
			issue(header, rst, d, reply);
		put(reply, d.getDocumentElement());
		return action;
	}

	/**
	 * Checks the username token and answers the signed XUA assertion of the user
	 */
	private void issue(Element header, Element rst, Document d, SOAPMessage reply) throws Exception {
		Element ut = header == null ? null : find(header, "UsernameToken");
		if (ut == null)
			throw new SecurityException("No wsse:UsernameToken in the header");
		String user = text(ut, "Username"), pw = users.getProperty(user);
		Element p = find(ut, "Password");
		if (p.getAttribute("Type").endsWith("#PasswordDigest") && pw != null) {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(DatatypeConverter.parseBase64Binary(text(ut, "Nonce")));
			pw = DatatypeConverter.printBase64Binary(md.digest((text(ut, "Created") + pw).getBytes("UTF-8")));
		}
		if (pw == null || !pw.equals(p.getTextContent().trim()))
			throw new SecurityException("Authentication failed for " + user);
		Map<String, String> asked = new HashMap<String, String>();
		for (Element at : all(rst, "Attribute")) {
			String v = text(at, "AttributeValue");
			if (v != null && v.length() > 0)
				asked.put(at.getAttribute("Name"), v);
		}
		Assertion a = assertion();
		a.setSubject(subject(user));
		DateTime from = new DateTime().minusSeconds(2), to = from.plusSeconds(CONF.getAssertion_lifetime());
		a.setConditions(conditions(from, to));
		a.getAuthnStatements().add(authn("urn:oasis:names:tc:SAML:2.0:ac:classes:Password"));
		AttributeStatement st = make(AttributeStatement.DEFAULT_ELEMENT_NAME);
		for (String n : XSPA) {
			String v = asked.containsKey(n) ? asked.get(n) : users.getProperty(user + "."
							+ n.substring(n.lastIndexOf(':') + 1));
			if (v == null)
				continue;
			Attribute at = make(Attribute.DEFAULT_ELEMENT_NAME);
			at.setName(n);
			at.setNameFormat(Attribute.URI_REFERENCE);
			XSString s = make(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			s.setValue(v);
			at.getAttributeValues().add(s);
			st.getAttributes().add(at);
		}
		if (!st.getAttributes().isEmpty())
			a.getAttributeStatements().add(st);
		Element signed = sign(a);
		timestamp(reply);
		Element r = rstr(d, WST);
		if (text(header, "MessageID") != null)
			r.setAttribute("Context", text(header, "MessageID"));
		imp(el(r, WST, "wst:RequestedSecurityToken", null), signed);
		el(r, WST, "wst:TokenType", SAML2);
		Element life = el(r, WST, "wst:Lifetime", null);
		el(life, WSU, "wsu:Created", from.toDateTime(DateTimeZone.UTC).toString());
		el(life, WSU, "wsu:Expires", to.toDateTime(DateTimeZone.UTC).toString());
		Element ref = el(el(el(r, WST, "wst:RequestedAttachedReference", null), WSSE,
						"wsse:SecurityTokenReference", null), WSSE, "wsse:Reference", a.getID());
		ref.setAttribute("URI", "#" + a.getID());
	}

	/**
	 * Checks the SAML token of the header and answers the delegated authn assertion for the new
	 * name ID and the authz assertion carrying the policy
	 */
	private void delegate(Element header, Element rst, Document d) throws Exception {
		Element token = header == null ? null : find(header, "Assertion");
		String why = token == null ? "No SAML token in the header" : refusal(token);
		if (why != null)
			throw new SecurityException(why);
		Assertion old = (Assertion) read(token);
		Element when = find(rst, "Conditions");
		Assertion authn = assertion();
		authn.setSubject(subject(old.getSubject().getNameID().getValue()));
		Conditions c = conditions(new DateTime(when.getAttribute("NotBefore")), new DateTime(when
						.getAttribute("NotOnOrAfter")));
		DelegationRestrictionType dr = make(Condition.DEFAULT_ELEMENT_NAME, DelegationRestrictionType.TYPE_NAME);
		Delegate del = make(Delegate.DEFAULT_ELEMENT_NAME);
		del.setDelegationInstant(new DateTime());
		del.setNameID(nameId(text(rst, "NameID")));
		dr.getDelegates().add(del);
		c.getConditions().add(dr);
		AudienceRestriction ar = make(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		for (Element ad : all(rst, "Address")) {
			Audience au = make(Audience.DEFAULT_ELEMENT_NAME);
			au.setAudienceURI(ad.getTextContent().trim());
			ar.getAudiences().add(au);
		}
		if (!ar.getAudiences().isEmpty())
			c.getAudienceRestrictions().add(ar);
		authn.setConditions(c);
		authn.getAuthnStatements().add(authn("urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession"));
		for (Element st : all(token, "AttributeStatement"))
			authn.getStatements().add((Statement) read(st));
		Assertion authz = assertion();
		authz.getStatements().add((Statement) read(find(rst, "XACMLPolicyStatement")));
		Element t = el(rstr(d, WST), WST, "wst:RequestedSecurityToken", null);
		imp(t, sign(authn));
		imp(t, sign(authz));
	}

	/**
	 * Verifies the SAML token and the signature over the Timestamp of the NHIN security header,
	 * and answers an acknowledgement echoing the ids of the query
	 */
	private String nhin(Element header, Element q, SOAPMessage reply) throws Exception {
		Element sec = header == null ? null : find(header, "Security");
		Element token = sec == null ? null : find(sec, "Assertion"), ts = sec == null ? null : find(sec, "Timestamp");
		String why = token == null || ts == null ? "A SAML token and a Timestamp are required" : refusal(token);
		if (why == null && !new DateTime(text(ts, "Expires")).isAfterNow())
			why = "The Timestamp has expired";
		if (why == null && !signed(header, sec, ts))
			why = "No valid signature over the Timestamp";
		if (why != null)
			throw new SecurityException(why);
		Document d = newDoc();
		if (q.getLocalName().equals("AdhocQueryRequest")) {
			Element r = el(d, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "query:AdhocQueryResponse", null);
			r.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
			if (find(q, "AdhocQuery") != null)
				r.setAttribute("requestId", find(q, "AdhocQuery").getAttribute("id"));
			// The registry object list is always left empty, so every cross-gateway query that
			// passes the security checks gets a Success answer listing no objects, unlike a
			// responding IHE gateway, which lists the registry objects matching the query.
			el(r, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "rim:RegistryObjectList", null);
			put(reply, r);
			return "urn:ihe:iti:2007:CrossGatewayQueryResponse";
		}
		Element r = el(d, V3, "PRPA_IN201306UV02", null);
		r.setAttribute("ITSVersion", "XML_1.0");
		el(r, V3, "id", null).setAttribute("root", UUID.randomUUID().toString());
		el(r, V3, "creationTime", null).setAttribute("value", DateTimeFormat.forPattern("yyyyMMddHHmmss").print(new DateTime()));
		Element i = el(r, V3, "interactionId", null);
		i.setAttribute("root", "2.16.840.1.113883.1.6");
		i.setAttribute("extension", "PRPA_IN201306UV02");
		el(r, V3, "processingCode", null).setAttribute("code", "P");
		el(r, V3, "processingModeCode", null).setAttribute("code", "T");
		el(r, V3, "acceptAckCode", null).setAttribute("code", "NE");
		Element ack = el(r, V3, "acknowledgement", null);
		el(ack, V3, "typeCode", null).setAttribute("code", "AA");
		Element target = el(ack, V3, "targetMessage", null);
		for (Element id : children(q))
			if (id.getLocalName().equals("id"))
				imp(target, id);
		Element cap = el(r, V3, "controlActProcess", null);
		cap.setAttribute("classCode", "CACT");
		cap.setAttribute("moodCode", "EVN");
		Element qa = el(cap, V3, "queryAck", null);
		if (find(q, "queryId") != null)
			imp(qa, find(q, "queryId"));
		// The response code NF (no patient found) is fixed, so every patient discovery query gets
		// an answer with no matched patient, unlike a responding IHE gateway, which answers OK
		// with the patients it matches.
		el(qa, V3, "queryResponseCode", null).setAttribute("code", "NF");
		if (find(q, "queryByParameter") != null)
			imp(cap, find(q, "queryByParameter"));
		put(reply, r);
		return "urn:hl7-org:v3:PRPA_IN201306UV02:CrossGatewayPatientDiscovery";
	}

	/**
	 * @return true when a signature of the security header covers the Timestamp alone and verifies
	 *         with a certificate of the header (SAML token KeyInfo or BinarySecurityToken)
	 */
	private static boolean signed(Element header, Element sec, Element ts) throws Exception {
		ts.setIdAttributeNS(WSU, "Id", true);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (Element s : children(sec)) {
			if (!s.getLocalName().equals("Signature"))
				continue;
			XMLSignature xs = new XMLSignature(s, "");
			if (xs.getSignedInfo().getLength() != 1
							|| !xs.getSignedInfo().item(0).getURI().equals("#" + ts.getAttributeNS(WSU, "Id")))
				continue;
			for (Element c : all(header, "*"))
				if (c.getLocalName().equals("X509Certificate") || c.getLocalName().equals("BinarySecurityToken"))
					try {
						if (xs.checkSignatureValue((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
										DatatypeConverter.parseBase64Binary(c.getTextContent().trim())))))
							return true;
					} catch (Exception e) {
						// not the certificate of this signature
					}
		}
		return false;
	}

	private static NameID nameId(String value) {
		NameID n = make(NameID.DEFAULT_ELEMENT_NAME);
		n.setValue(value);
		return n;
	}

	private static Subject subject(String name) {
		Subject s = make(Subject.DEFAULT_ELEMENT_NAME);
		s.setNameID(nameId(name));
		SubjectConfirmation sc = make(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		sc.setMethod(SubjectConfirmation.METHOD_BEARER);
		s.getSubjectConfirmations().add(sc);
		return s;
	}

	private static Conditions conditions(DateTime from, DateTime to) {
		Conditions c = make(Conditions.DEFAULT_ELEMENT_NAME);
		c.setNotBefore(from);
		c.setNotOnOrAfter(to);
		return c;
	}

	private static AuthnStatement authn(String classRef) {
		AuthnStatement s = make(AuthnStatement.DEFAULT_ELEMENT_NAME);
		s.setAuthnInstant(new DateTime());
		AuthnContext c = make(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef r = make(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		r.setAuthnContextClassRef(classRef);
		c.setAuthnContextClassRef(r);
		s.setAuthnContext(c);
		return s;
	}
}
