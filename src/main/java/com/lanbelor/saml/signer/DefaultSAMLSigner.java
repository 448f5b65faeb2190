package com.lanbelor.saml.signer;

import com.lanbelor.saml.SAML2Utils;
import com.tmed.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.signature.Signer;
import org.w3c.dom.Element;

/**
 * Builds enveloped XML signatures (exclusive c14n, RSA-SHA1) for signable OpenSAML objects.
 * Usage: attach {@link #generateSignature} to the object, then {@link #signAndConvert}.
 */
public class DefaultSAMLSigner {

	private final ArchiveLogMessage l;

	/**
	 * @param l	The logger, may be null
	 * @throws GeneralSAMLException	When OpenSAML cannot be initialised
	 */
	public DefaultSAMLSigner(ArchiveLogMessage l) throws GeneralSAMLException {
		// Bootstraps here so the builders used by generateKeyInfo and generateSignature are
		// registered.
		SAML2Utils.bootstrap();
		this.l = l;
	}

	/**
	 * @return A ds:KeyInfo whose X509Data holds the certificate
	 */
	public KeyInfo generateKeyInfo(X509Certificate cert) throws CertificateEncodingException {
		KeyInfo keyInfo = (KeyInfo) Configuration.getBuilderFactory().getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME)
						.buildObject(KeyInfo.DEFAULT_ELEMENT_NAME);
		// Adds the certificate's encoded form, hence the CertificateEncodingException.
		KeyInfoHelper.addCertificate(keyInfo, cert);
		return keyInfo;
	}

	/**
	 * @return An unsigned signature with the key info and the signing credential of the key
	 */
	public Signature generateSignature(KeyInfo keyInfo, X509Certificate cert, PrivateKey key) {
		Signature signature = (Signature) Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME)
						.buildObject(Signature.DEFAULT_ELEMENT_NAME);
		signature.setKeyInfo(keyInfo);
		signature.setSigningCredential(SecurityHelper.getSimpleCredential(cert, key));
		// Exclusive canonicalisation without comments; the RSA-SHA1 algorithm needs an RSA key.
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
		return signature;
	}

	/**
	 * Marshals the object, which already carries the signature, and computes the signature
	 * @return The signed DOM element
	 * @throws GeneralSAMLException	When marshalling or signing fails
	 */
	public Element signAndConvert(SignableXMLObject object, Signature signature) throws GeneralSAMLException {
		// Marshalling must come first: signObject computes its values inside the Signature's DOM,
		// which exists only after the object is marshalled.
		Element element = SAML2Utils.toElement(object);
		try {
			Signer.signObject(signature);
		} catch (SignatureException e) {
			throw new GeneralSAMLException("Unable to sign " + object.getElementQName(), e);
		}
		if (l != null && l.shouldLogFinest()) {
			l.addFinest("Signed " + object.getElementQName());
		}
		// The same element, now holding the digest and signature values.
		return element;
	}
}
