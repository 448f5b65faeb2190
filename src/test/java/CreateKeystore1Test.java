/*
 * Checks that CreateKeystore1.main, given a store path, a password, a DER PKCS#8 private key and a
 * DER certificate, writes a JKS store holding a key entry named "alias" whose chain starts with
 * that certificate. The key and its self-signed certificate are made by the openssl command inside
 * a temporary folder created for each test, so the test needs openssl on the path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateKeystore1Test {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Runs openssl with the given arguments in the temporary folder, sharing this process's
	 * console, and fails the test unless it exits with 0.
	 */
	private void openssl(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void storesTheKeyWithItsCertificate() throws Exception {
		openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out",
						"cert.der", "-outform", "DER", "-days", "2", "-subj", "/CN=keystore test");
		// The key is rewritten as unencrypted PKCS#8 DER because that file is what main receives
		// as its third argument.
		openssl("pkcs8", "-topk8", "-nocrypt", "-in", "key.pem", "-outform", "DER", "-out",
						"key.der");
		String store = new File(dir.getRoot(), "out.jks").getPath();

		CreateKeystore1.main(new String[] { store, "secret", dir.getRoot() + "/key.der",
						dir.getRoot() + "/cert.der" });

		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream(store), "secret".toCharArray());
		assertTrue(ks.isKeyEntry("alias"));
		X509Certificate cert = (X509Certificate) ks.getCertificateChain("alias")[0];
		assertEquals("CN=keystore test", cert.getSubjectX500Principal().getName());
		assertEquals(cert.getPublicKey(), ks.getCertificate("alias").getPublicKey());
		// Throws, failing the test, if the key cannot be recovered with the store password.
		ks.getKey("alias", "secret".toCharArray());
	}
}
