/*
 * Exercises four jobs against services at localhost:8888 started once by StandIns.start: an audit
 * query filtered by patient, user and time range; a run of the NHINInstance test class, which
 * needs its key stores and request body written to fixed paths first; a token service that must
 * refuse a signed request altered after signing; and a SOAP body that, once encrypted, the
 * WS-Security engine decrypts back to the original. The expected counts depend on the audit
 * records the started services hold.
 */
package com.lanbelor.arr.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.NHIN_TokenIssuer;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.components.crypto.Merlin;
import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import standin.StandIns;

public class AuditAndNhinJobsTest {
	/**
	 * Patient whose records the queries count: two with no begin time, one from the begin time
	 * used below.
	 */
	private static final String PATIENT = "A.13171788058901^^^&1.2.3.4.5.1.1000.990.1&ISO";
	private static final String ADMIN = "cn=Spirit Admin,ou=users,cn=IHE-ITI-PWP,o=spirit,c=at";
	/**
	 * Root of the fixed paths the NHINInstance run reads; files written under it are deleted after
	 * the run.
	 */
	private static final String NHIN = "/Users/user/Documents/";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	@BeforeClass
	public static void start() throws Exception {
		StandIns.start();
	}

	/**
	 * Builds a FindAuditEventsRemote query whose end is always the current time; a null begin is
	 * passed on as null, leaving the range open at the start.
	 */
	private static Element[] query(String patient, String user, String begin) throws Exception {
		FindAuditEventsRemote q = new FindAuditEventsRemote();
		q.setPatientId(patient);
		q.setUserId(user);
		DatatypeFactory df = DatatypeFactory.newInstance();
		q.setBeginDateTime(begin == null ? null : df.newXMLGregorianCalendar(begin));
		q.setEndDateTime(df.newXMLGregorianCalendar(new DateTime().toString()));
		return q.doQuery("http://localhost:8888/SpiritIdentityProvider2/ARR");
	}

	@Test
	public void auditQueryReturnsTheMatchingMessages() throws Exception {
		// The begin time lies before only one of the patient's two records, and its EventDateTime
		// is pinned.
		Element[] found = query(PATIENT, ADMIN, "2010-03-22T12:08:57+01:00");
		assertEquals(1, found.length);
		assertEquals("2010-04-12T09:30:00+02:00", ((Element) found[0].getElementsByTagName("EventIdentification").item(0))
						.getAttribute("EventDateTime"));
		assertEquals(0, query("Z.99^^^&1.2.3.4.5.1.1000.990.1&ISO", ADMIN, null).length);
	}

	@Test
	public void auditQueryFiltersOnTimeRangeAndUser() throws Exception {
		assertEquals(2, query(PATIENT, ADMIN, null).length);
		// A begin after both records gives none, and a different user gives none, so both filters
		// apply.
		assertEquals(0, query(PATIENT, ADMIN, "2011-01-01T00:00:00Z").length);
		assertEquals(0, query(PATIENT, "cn=Nurse,ou=users,cn=IHE-ITI-PWP,o=spirit,c=at", null).length);
	}

	/**
	 * Writes data to path and records in made every file and directory that did not exist yet,
	 * deepest first; for a/b/c.xml where only a exists, made gets c.xml then b. Prepending keeps
	 * the newest entries first, so the cleanup deletes files before their directories, as
	 * File.delete removes only empty ones.
	 */
	private static void put(List<File> made, String path, byte[] data) throws Exception {
		File f = new File(path);
		List<File> l = new ArrayList<File>();
		for (File d = f; !d.exists(); d = d.getParentFile())
			l.add(d);
		made.addAll(0, l);
		// Called after the walk, so the walk still sees which parents were missing.
		f.getParentFile().mkdirs();
		try (OutputStream o = new FileOutputStream(f)) {
			o.write(data);
		}
	}

	/**
	 * Loads a JKS from the /keystores classpath folder with the store password those resources
	 * share.
	 */
	private static KeyStore jks(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(AuditAndNhinJobsTest.class.getResourceAsStream("/keystores/" + name), "spirit".toCharArray());
		return ks;
	}

	@Test
	public void nhinInstanceSendsSignedQueryAndPrintsTheAnswer() throws Exception {
		List<File> made = new ArrayList<File>();
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Re-stores client.jks and truststore.jks with the password "keystore-password" as
			// ehr_keystore.jks and ehr_truststore.jks under the fixed root.
			for (String s : new String[] { "keystore", "truststore" }) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				jks(s.equals("keystore") ? "client.jks" : "truststore.jks").store(b, "keystore-password".toCharArray());
				put(made, NHIN + "Connectathons/CAT 2011/EHR_Vendor_0/ehr_" + s + ".jks", b.toByteArray());
			}
			put(made, NHIN + "workspace_epSOS/SpiritSecurity/test/testData/bodyNhin.xml", getClass()
							.getResourceAsStream("/testData/bodyNhin.xml").readAllBytes());
			// Tees System.out so everything NHINInstance prints reaches the console and is also
			// captured in out for the check after the run; autoflush is on.
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int c) {
					old.write(c);
					out.write(c);
				}
			}, true));
			// NHINInstance is loaded by name from the default package and run as a JUnit class;
			// any failure in it fails this test.
			assertTrue(JUnitCore.runClasses(Class.forName("NHINInstance")).wasSuccessful());
		} finally {
			// Restoring System.out and deleting the written files happen even when the run fails.
			System.setOut(old);
			for (File f : made)
				f.delete();
		}
		String answer = out.toString("UTF-8");
		// Keeps only text from the response marker on, so the ids must appear in the printed
		// answer; a missing marker makes indexOf return -1 and substring throw.
		answer = answer.substring(answer.indexOf("---- response ----"));
		assertTrue(answer.contains("PRPA_IN201306UV02") && answer.contains("XCPD-Q-4711") && answer.contains("XCPD-QID-4711"));
	}

	/**
	 * Parsed anew on each call because the returned document is embedded into an envelope.
	 */
	private static Document body() throws Exception {
		return new XmlReader().read(AuditAndNhinJobsTest.class.getResourceAsStream("/testData/bodyNhin.xml"));
	}

	@Test
	public void tamperedNhinRequestIsRefused() throws Exception {
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
		// For each part, a fresh request is built, signed, then one signed value is changed: the
		// timestamp's Expires moved five hours ahead, or the assertion's NameID replaced.
		for (String part : new String[] { "Expires", "NameID" }) {
			SoapSecurity sec = new SoapSecurity();
			Document env = SoapSecurity.toDocument(new SoapMessageCreator().createSoap(new SoapParameter(new SoapEndpoint(
							"http://localhost:8888/SpiritIdentityProvider2/sts", "SOAP 1.2 Protocol"),
							"urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery"), body()));
			Assertion a = (Assertion) SAML2Utils.fromElement(new NHIN_TokenIssuer(null).issueNHIN("CN=Alex G. Bell,O=1.22.333.4444,UID=abell",
							"Walter H.Brattain IV", "Administrator", "Family Medical Clinic", "http://familymedicalclinic.org",
							"TREATMENT", "urn:oid:1.2.3.4", null, conf.getIssuer_certificate(), "http://www.wsaTo.org", "Execute"));
			// Order matters: the timestamp is added first so the signature can reference it by its
			// Timestamp element in the WSU namespace, and the SAML token is added after signing.
			env = sec.addTimestamp(env, 600);
			env = sec.addSamlToken(sec.signSoapNHIN(env, a, conf.getIssuer_certificate(), conf.getIssuer_signing_key(),
							"Timestamp", WSU), a);
			// The "*" namespace matches the first element with that local name in any namespace.
			env.getElementsByTagNameNS("*", part).item(0).setTextContent(part.equals("NameID") ? "CN=Mallory"
							: new DateTime().plusHours(5).toString());
			try {
				new SoapClient("NHIN").request(SoapSecurity.toSoap(env), "http://localhost:8888/SpiritIdentityProvider2/sts");
				fail(part + " altered but accepted");
			} catch (SoapFaultException e) {
				// Requiring "signature" in the fault shows the request was refused for its
				// signature and not for another reason.
				assertTrue(e.getMessage(), e.getMessage().contains("signature"));
			}
		}
	}

	/**
	 * Encrypts the body for the client certificate, checks the plain content is gone and one
	 * EncryptedData stands in its place, then decrypts with the private key from the same store
	 * and compares with a freshly parsed body.
	 */
	@Test
	public void encryptedBodyDecryptsToTheOriginal() throws Exception {
		KeyStore ks = jks("client.jks");
		Document env = SoapSecurity.toDocument(new SoapMessageCreator().createSoap(new SoapParameter(new SoapEndpoint(
						"http://localhost/x", "SOAP 1.2 Protocol"), "urn:x"), body()));
		env = new SoapSecurity().encryptSoapBody(env, (X509Certificate) ks.getCertificate("client"));
		assertEquals(0, env.getElementsByTagNameNS("urn:hl7-org:v3", "queryId").getLength());
		assertEquals(1, env.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData").getLength());
		Merlin crypto = new Merlin();
		crypto.setKeyStore(ks);
		// The callback sets the key password only on the first callback it is handed.
		new WSSecurityEngine().processSecurityHeader(env, null, cbs -> ((WSPasswordCallback) cbs[0]).setPassword("spirit"),
						crypto);
		assertTrue(body().getDocumentElement().isEqualNode(env.getElementsByTagNameNS("urn:hl7-org:v3", "PRPA_IN201305UV02").item(0)));
	}
}
