package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.profile.saml.XACMLAuthzDecisionQueryType;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.signature.Signature;
import org.w3c.dom.Element;

/**
 * Creates signed XACML authorization decision queries for a decision point. The expected order
 * is the setters, then createRequest, then createQuery.
 */
public class XACMLAuthorizationQueryCreator {

	/** The ID of the last query created */
	public String queryId;

	/**
	 * The setters check nothing. A missing certificate, key or policy set array makes createQuery
	 * fail with XACMLUtilsException, while a request left null by skipping createRequest is set as
	 * null.
	 */
	private final ArchiveLogMessage l;
	private X509Certificate cert;
	private PrivateKey key;
	private String destination;
	private Element[] policySets;
	private RequestType request;

	/**
	 * @param l
	 *            The logger
	 */
	public XACMLAuthorizationQueryCreator(ArchiveLogMessage l) {
		this.l = l;
	}

	/**
	 * @param cert
	 *            The certificate of the signing key
	 */
	public void setCertificate(X509Certificate cert) {
		this.cert = cert;
	}

	/**
	 * @param key
	 *            The signing key
	 */
	public void setPrivateKey(PrivateKey key) {
		this.key = key;
	}

	/**
	 * @param destination
	 *            The address of the decision point
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * @param policySets
	 *            The XACML 2.0 PolicySet elements to decide on
	 */
	public void setPolicySets(Element[] policySets) {
		this.policySets = policySets;
	}

	/**
	 * @param requestContext
	 *            The xacml-context:Request to decide on; it is copied
	 * @return The request
	 * @throws XACMLUtilsException
	 *             If it is no XACML 2.0 request
	 */
	public RequestType createRequest(Element requestContext) throws XACMLUtilsException {
		try {
			// Parsing a clone leaves the caller's element and its document untouched.
			request = (RequestType) SAML2Utils.fromElement((Element) requestContext.cloneNode(true));
		} catch (GeneralSAMLException e) {
			throw new XACMLUtilsException(e);
		}
		return request;
	}

	/**
	 * Creates the signed xacml-samlp:XACMLAuthzDecisionQuery of the request and the policy sets,
	 * and keeps its ID in {@link #queryId}
	 * 
	 * @return The query
	 * @throws XACMLUtilsException
	 *             If it can not be built or signed
	 */
	public Element createQuery() throws XACMLUtilsException {
		try {
			DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
			XACMLAuthzDecisionQueryType q = (XACMLAuthzDecisionQueryType) build(XACMLAuthzDecisionQueryType.DEFAULT_ELEMENT_NAME_XACML20);
			// SAML IDs must be XML names, which cannot start with a digit. A UUID may start with
			// one, so the underscore keeps the ID valid.
			q.setID("_" + UUID.randomUUID());
			q.setVersion(SAMLVersion.VERSION_20);
			q.setIssueInstant(new DateTime());
			q.setDestination(destination);
			Issuer issuer = (Issuer) build(Issuer.DEFAULT_ELEMENT_NAME);
			// The issuer is the subject name of the signing certificate, in the form getName
			// returns, marked as an X.509 subject name.
			issuer.setValue(cert.getSubjectX500Principal().getName());
			issuer.setFormat(Issuer.X509_SUBJECT);
			q.setIssuer(issuer);
			q.setRequest(request);
			// Each policy set is cloned before parsing, so the elements passed to setPolicySets
			// can be reused.
			for (Element p : policySets)
				q.getPolicySets().add((PolicySetType) SAML2Utils.fromElement((Element) p.cloneNode(true)));
			// The signature is attached to the query before signAndConvert, which receives both
			// the query and that signature.
			Signature s = signer.generateSignature(signer.generateKeyInfo(cert), cert, key);
			q.setSignature(s);
			Element query = signer.signAndConvert(q, s);
			// queryId changes only after signing succeeds. A failed call leaves the previous ID in
			// place.
			queryId = q.getID();
			if (l.shouldLogFinest())
				l.addFinest("Created the authorization query " + queryId + " to " + destination);
			return query;
		} catch (Exception e) {
			// Every failure, runtime exceptions included, leaves this method as
			// XACMLUtilsException.
			throw new XACMLUtilsException(e);
		}
	}

	/**
	 * OpenSAML's configuration must already be initialised, because this class never bootstraps
	 * it. A name without a registered builder fails here.
	 */
	private static Object build(QName name) {
		return Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}
}
