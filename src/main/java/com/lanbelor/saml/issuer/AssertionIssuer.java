package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignableXMLObject;
import org.w3c.dom.Element;

/**
 * Builds and signs SAML 2 assertions; the common part of the token issuers.
 */
public class AssertionIssuer {

	private static final String URI_FORMAT = "urn:oasis:names:tc:SAML:2.0:attrname-format:uri";

	/** The OpenSAML builder factory */
	public final XMLObjectBuilderFactory bf;
	private final DefaultSAMLSigner signer;

	/**
	 * @param l	The logger, may be null
	 * @throws GeneralSAMLException	When OpenSAML cannot be initialised
	 */
	public AssertionIssuer(ArchiveLogMessage l) throws GeneralSAMLException {
		// The signer bootstraps OpenSAML, so the builder factory read next already holds its
		// builders.
		this.signer = new DefaultSAMLSigner(l);
		this.bf = Configuration.getBuilderFactory();
	}

	/**
	 * @return A new OpenSAML object with this element name
	 */
	@SuppressWarnings("unchecked")
	public <T extends XMLObject> T build(QName name) {
		// A name without a registered builder throws NullPointerException here; a mismatched T
		// throws ClassCastException at the caller.
		return (T) bf.getBuilder(name).buildObject(name);
	}

	/**
	 * @return A SAML 2 assertion with a new ID, issued now by the issuer and valid for the
	 *         given seconds, restricted to the audiences when some are given
	 */
	public Assertion createAssertion(String issuer, int lifetimeSeconds, String... audiences) {
		// One UTC instant is both IssueInstant and NotBefore, so the assertion is valid from its
		// issue time.
		DateTime now = new DateTime(DateTimeZone.UTC);
		Assertion a = build(Assertion.DEFAULT_ELEMENT_NAME);
		// xs:ID values must not start with a digit, which a UUID can; the underscore guarantees a
		// valid ID.
		a.setID("_" + UUID.randomUUID());
		a.setVersion(SAMLVersion.VERSION_20);
		a.setIssueInstant(now);
		Issuer i = build(Issuer.DEFAULT_ELEMENT_NAME);
		i.setValue(issuer);
		a.setIssuer(i);
		Conditions c = build(Conditions.DEFAULT_ELEMENT_NAME);
		c.setNotBefore(now);
		// E.g. now 12:00:00 plus 300 seconds gives NotOnOrAfter 12:05:00; 0 seconds gives an
		// assertion DefaultSAMLAssertionValidator already rejects.
		c.setNotOnOrAfter(now.plusSeconds(lifetimeSeconds));
		// Null or no audiences leave the restriction out; otherwise all go into one
		// AudienceRestriction, where any listed audience qualifies.
		if (audiences != null && audiences.length > 0) {
			AudienceRestriction ar = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
			for (String uri : audiences) {
				Audience au = build(Audience.DEFAULT_ELEMENT_NAME);
				au.setAudienceURI(uri);
				ar.getAudiences().add(au);
			}
			c.getAudienceRestrictions().add(ar);
		}
		a.setConditions(c);
		return a;
	}

	/**
	 * @return A subject with this NameID; format and qualifier may be null
	 */
	protected Subject createSubject(String nameId, String format, String nameQualifier) {
		Subject s = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID n = build(NameID.DEFAULT_ELEMENT_NAME);
		n.setValue(nameId);
		n.setFormat(format);
		n.setNameQualifier(nameQualifier);
		s.setNameID(n);
		return s;
	}

	/**
	 * @return An authentication statement of now with this context class
	 */
	protected AuthnStatement createAuthnStatement(String authnContextClassRef) {
		AuthnStatement st = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		st.setAuthnInstant(new DateTime(DateTimeZone.UTC));
		AuthnContext ctx = build(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef ref = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		ref.setAuthnContextClassRef(authnContextClassRef);
		ctx.setAuthnContextClassRef(ref);
		st.setAuthnContext(ctx);
		return st;
	}

	/**
	 * @return An attribute holding the values
	 */
	public Attribute createAttribute(AttributeBuilder ab, String friendlyName, String nameFormat, String name, XSString[] values) {
		Attribute a = ab.buildObject();
		a.setFriendlyName(friendlyName);
		a.setNameFormat(nameFormat);
		a.setName(name);
		for (XSString v : values) {
			a.getAttributeValues().add(v);
		}
		return a;
	}

	/**
	 * Adds a URI-named attribute with one string value, unless the value is null
	 */
	protected void addAttribute(AttributeStatement as, String name, String value) {
		// A null value adds no attribute, so readers get null for that name.
		if (value != null) {
			// The AttributeValue element name plus the xs:string type marshals as AttributeValue
			// with xsi:type xs:string.
			XSString xs = (XSString) bf.getBuilder(XSString.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			xs.setValue(value);
			as.getAttributes().add(createAttribute((AttributeBuilder) bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME), null, URI_FORMAT, name, new XSString[] { xs }));
		}
	}

	/**
	 * Signs the object with the key
	 * @param keyInfoCert	The certificate put into the KeyInfo
	 * @param cert	The certificate of the key
	 * @return The signed DOM element of the object
	 */
	public Element sign(SignableXMLObject object, X509Certificate keyInfoCert, X509Certificate cert, PrivateKey key) throws GeneralSAMLException {
		try {
			// keyInfoCert only fills the KeyInfo; cert and key form the signing credential.
			Signature s = signer.generateSignature(signer.generateKeyInfo(keyInfoCert), cert, key);
			// The signature is attached before marshalling so its element is part of the DOM that
			// signAndConvert signs.
			object.setSignature(s);
			return signer.signAndConvert(object, s);
		} catch (CertificateEncodingException e) {
			throw new GeneralSAMLException(e);
		}
	}
}
