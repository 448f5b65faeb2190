package com.lanbelor.security.certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Makes RSA key pairs and self-signed certificates
 */
public class X509CertificateCreator {

	// the certificates made read their public key through the Bouncy Castle provider
	static {
		// Registers Bouncy Castle only when no provider named "BC" is present, so loading this
		// class again keeps a single entry.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * @param bits
	 *            The key size
	 * @return A new RSA key pair
	 * @throws NoSuchAlgorithmException
	 */
	public static KeyPair generateRSAKeyPair(int bits) throws NoSuchAlgorithmException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// The key size in bits, e.g. 2048; a size the RSA generator does not support makes
		// initialize throw InvalidParameterException.
		g.initialize(bits);
		return g.generateKeyPair();
	}

	/**
	 * @param dn
	 *            Subject and issuer name
	 * @param notBefore
	 *            Start of validity
	 * @param notAfter
	 *            End of validity
	 * @param keyPair
	 *            The key certified, whose private key also signs
	 * @return The certificate
	 * @throws CertificateEncodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 */
	@SuppressWarnings("deprecation")
	public X509Certificate generateSelfSignedCertificate(String dn, Date notBefore, Date notAfter, KeyPair keyPair)
					throws CertificateEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		X500Principal name = new X500Principal(dn);
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// The serial is the current time in milliseconds.
		g.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		// Issuer and subject are the same name, which makes the certificate self-signed; the
		// private key of the same pair signs it.
		g.setIssuerDN(name);
		g.setSubjectDN(name);
		g.setNotBefore(notBefore);
		g.setNotAfter(notAfter);
		g.setPublicKey(keyPair.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		return g.generate(keyPair.getPrivate());
	}
}
