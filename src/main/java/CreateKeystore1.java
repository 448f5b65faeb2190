/*
 * Builds a JKS keystore file from command-line arguments: keystore path, password, a PKCS#8 RSA
 * private key file, then certificate files in chain order. main reads each certificate with
 * readX509 and joins their DER encodings. It parses them back into a chain through a
 * CertificateFactory. It then creates an empty keystore, writes and reloads it, adds the private
 * key with the chain under one fixed alias, and writes the file again. validate separately checks
 * a certificate list against a single trust anchor with PKIX and no revocation checks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CreateKeystore1 {


	/**
	 * Parses one certificate and closes the stream, so each call needs its own fresh stream; a
	 * certificate that is not X.509 fails the cast with ClassCastException.
	 */
	public static X509Certificate readX509(InputStream certificate_stream)
			throws CertificateException, IOException {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
		X509Certificate certificate = (X509Certificate) certificateFactory
				.generateCertificate(certificate_stream);
		certificate_stream.close();
		return certificate;
	}

	/**
	 * Builds a CertPath from certlist in the given order and validates it against ta as the only
	 * trust anchor; ks is not read, failure is thrown as CertPathValidatorException, and success
	 * only prints the result.
	 */
	public static void validate(List<Certificate> certlist, KeyStore ks,
			X509Certificate ta) throws InvalidAlgorithmParameterException,
			KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, CertificateException,
			CertPathValidatorException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		CertPath cp = cf.generateCertPath(certlist);

		// Validating the CertPath with respect to the trust anchor

		int caPathDepth = cp.getCertificates().size();

		System
				.out.println("Calling certPathvalidator. CA Path depth is "
						+ caPathDepth);

		CertPathValidator cpv = CertPathValidator.getInstance("PKIX");

		System.out
				.println("Creating the TrustAnchor (topmost trusted CA)");

		// Passing null as name constraints means the anchor places no name restrictions on the
		// path.
		TrustAnchor anchor = new TrustAnchor(ta, null);

		X509Certificate trustedCertificate = anchor.getTrustedCert();
		System.out.println("TopMost certificate authority calculated is: "
				+ trustedCertificate.getSubjectDN());

		PKIXParameters params = new PKIXParameters(Collections.singleton(anchor));

		// With revocation disabled no CRL or OCSP data is consulted, so the result rests only on
		// signatures, validity periods and chaining to the anchor.
		params.setRevocationEnabled(false);

		PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) cpv
				.validate(cp, params);

		System.out.println("Certificates are valid: " + result.toString());
	}

	/**
	 * Sizes the buffer from available() and reads once, then decodes the bytes as a DER PKCS#8 RSA
	 * key; PEM text or a non-RSA key fails in generatePrivate with a GeneralSecurityException
	 * subtype.
	 */
	public static PrivateKey readPrivateKey(InputStream key_stream)
			throws IOException, GeneralSecurityException {

		byte[] privateKeyBytes = new byte[key_stream.available()];

		key_stream.read(privateKeyBytes);

		key_stream.close();

		KeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		PrivateKey servicePrivateKey = keyFactory.generatePrivate(spec);

		key_stream.close();

		return servicePrivateKey;
	}

	public static void main(String[] args) throws FileNotFoundException,
			IOException, GeneralSecurityException {
		String keystorename = args[0];

		String keypass = args[1];

		String keyfile = args[2];

		System.out.println("argslen: " + args.length);

		// Everything after the first three arguments is a certificate file, e.g. "ks.jks pw
		// key.der leaf.pem ca.pem" gives 5 - 3 = 2 certificates; fewer than three arguments throws
		// ArrayIndexOutOfBoundsException earlier.
		X509Certificate[] certs = new X509Certificate[args.length - 3];

		System.out.println("certslen: " + certs.length);

		for (int i = 3; i < args.length; i++) {
			System.out.println("reading " + args[i]);
			certs[i - 3] = readX509(new FileInputStream(args[i]));
		}
		/* Get the byte encoded certificates */

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		System.out.println("Writing to the byte[]");

		for (int i = 0; i < certs.length; i++) {
			// Concatenated DER encodings let one generateCertificates call read them back as a
			// sequence in command-line order.
			baos.write(certs[i].getEncoded());
		}
		byte[] certbytes = baos.toByteArray();
		ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);

		/**
		 * Parse the byte[] into a certificate collection.
		 */

		System.out.println("Instantiating the CF");

		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		// The collection follows the byte order, so the chain starts with the first certificate
		// file, which setKeyEntry treats as the certificate for the private key.
		Collection c = cf.generateCertificates(bais);

		Certificate[] parsedCerts = new Certificate[c.toArray().length];

		List<Certificate> li = new LinkedList<Certificate>();

		for (int i = 0; i < c.toArray().length; i++) {
			parsedCerts[i] = (Certificate) c.toArray()[i];

			li.add(parsedCerts[i]);
		}

		System.out.println("Adding: ");

		for (int i = 0; i < parsedCerts.length; i++) {
			System.out.println(((X509Certificate) parsedCerts[i])
					.getSubjectDN());
		}

		System.out.println("Certificate chain: " + parsedCerts.length);

		/* Store the keystore */
		KeyStore ks = KeyStore.getInstance("JKS", "SUN");

		// A null stream initializes an empty keystore; the store and reload that follow create or
		// overwrite the file at keystorename before any key is added.
		ks.load(null, keypass.toCharArray());
		System.out.println("Using keystore-file : " + keystorename);

		try (FileOutputStream out = new FileOutputStream(keystorename)) {
			ks.store(out, keypass.toCharArray());
		}

		try (FileInputStream in = new FileInputStream(keystorename)) {
			ks.load(in, keypass.toCharArray());
		}

		PrivateKey key = readPrivateKey(new FileInputStream(keyfile));

		System.out.println("Read private key");

		if (key != null && keypass != null && parsedCerts != null
				&& ks != null) {

			// Stores the key under the fixed alias "alias", using the keystore password as the key
			// password as well.
			ks.setKeyEntry("alias", key, keypass.toCharArray(), parsedCerts);

			System.out.println("Stored key entry");

			// Overwrites the empty keystore file written earlier with the version holding the key
			// entry.
			try (FileOutputStream out = new FileOutputStream(keystorename)) {
				ks.store(out, keypass.toCharArray());
			}
		} else {
			throw new GeneralSecurityException("Something is null");
		}
	}

}
