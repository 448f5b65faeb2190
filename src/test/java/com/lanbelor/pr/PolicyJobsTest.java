/*
 * Runs the policy repository client end to end: writes (submit, update, discard) with a signed
 * identity token, reads and policy-set assembly, authorization decisions with a signed answer, the
 * two policy selectors, and two other test classes run through JUnitCore. The @BeforeClass method
 * builds one shared client and the repository configuration. It also makes two tokens, one signed
 * by the keystore key and one by a freshly generated self-signed certificate, and then stores one
 * policy set under SET and one policy under POL. The read, decision and selector tests rely on
 * those two ids being held, while the write test uses ids of its own so that its discard does not
 * remove them.
 */
package com.lanbelor.pr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLAuthorizationQueryCreator;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.ws.XACML.client.PolicySelectorTest;
import com.lanbelor.ws.XACML.client.PolicyUtilsTestClient;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.client.ClientPolicyRepositoryConfiguration;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.soap.SOAPMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.opensaml.xacml.ctx.DecisionType.DECISION;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

import standin.StandIns;

public class PolicyJobsTest {
	/**
	 * A single log message is shared by every call; its action and subject only name the audit
	 * logger and prefix its entries.
	 */
	private static final ArchiveLogMessage L = new ArchiveLogMessage(new Action("T"), "T");
	/**
	 * SET and POL are the ids the shared fixture is stored under; ALG is the permit-overrides
	 * policy-combining algorithm, used whenever a set is built from retrieved items.
	 */
	private static final String SET = "f.jobs.set", POL = "f.jobs.policy", ALG = "urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides";
	private static PolicyUtilsClient client;
	private static PolicyRepositoryConfigurationContainer conf;
	/**
	 * The two tokens differ only in who signed them: token uses the keystore entry, untrusted uses
	 * the generated key pair.
	 */
	private static Element token, untrusted;
	/**
	 * The generated certificate is kept so it can also serve as the only trusted certificate,
	 * making a genuine signature fail verification.
	 */
	private static X509Certificate other;

	@BeforeClass
	public static void start() throws Exception {
		// Must run first, since every later step in this method and every test talks to the
		// services it starts.
		StandIns.start();
		client = PolicyUtilsClient.getInstance(L, "SPIRIT_POLICY_REPOSITORY");
		conf = ClientPolicyRepositoryConfiguration.getInstance().getConfigurationFor("SPIRIT_POLICY_REPOSITORY");
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(PolicyJobsTest.class.getClassLoader().getResourceAsStream("testData/test_keystore_server1.jks"), "spirit".toCharArray());
		// The one keystore entry supplies both the certificate and the private key that sign the
		// trusted token.
		token = token((X509Certificate) ks.getCertificate("server1"), (PrivateKey) ks.getKey("server1", "spirit".toCharArray()));
		// A 1024-bit RSA key pair with a self-signed certificate valid from now for one hour
		// (3600000 ms), which the repository does not know.
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		other = new X509CertificateCreator().generateSelfSignedCertificate("CN=Other", new Date(), new Date(System.currentTimeMillis() + 3600000), kp);
		untrusted = token(other, kp.getPrivate());
		// Stores the permit file as set SET and the deny file as policy POL in one call; read()
		// rewrites the root ids, so the ids inside the files never matter.
		client.submitPolicies(new Element[] { read("polpermit", SET), read("poldeny", POL) }, token);
	}

	private static Element token(X509Certificate cert, PrivateKey key) throws Exception {
		// Issues a token valid for 800 seconds, for subject admin, with one audience, signed with
		// the given certificate and key.
		return new XUASignedTokenIssuer(L).createXUAToken("urn:tiani-spirit:sts", "admin", null, "urn:tiani-spirit", 800, cert, key,
						new String[] { "urn:tiani-spirit:polrep" });
	}

	/** testData/<name>.xml, its PolicySetId or PolicyId set to id */
	private static Element read(String name, String id) throws Exception {
		Element e = new XmlReader().read(PolicyJobsTest.class.getClassLoader().getResourceAsStream("testData/" + name + ".xml")).getDocumentElement();
		// The attribute name comes from the root's local name, so a Policy root gets PolicyId and
		// a PolicySet root gets PolicySetId.
		e.setAttributeNS(null, e.getLocalName() + "Id", id);
		return e;
	}

	private static Element first(Element e, String local) {
		// Matches the local name in any namespace and returns the first match in document order,
		// or null when there is none.
		return (Element) e.getElementsByTagNameNS("*", local).item(0);
	}

	@Test
	public void writesChangeTheRepositoryOnlyWithATrustedToken() throws Exception {
		// Own ids keep this test's discard away from the shared SET and POL.
		String set = "f.write.set", pol = "f.write.policy";
		client.submitPolicy(read("polpermit", set), token);
		assertEquals(set, client.retrievePolicySets(new String[] { set })[0].getAttribute("PolicySetId"));
		Element deny = read("poldeny", pol);
		client.submitPolicies(new Element[] { deny }, token);
		assertEquals("Deny", first(client.retrievePolicies(new String[] { pol })[0], "Rule").getAttribute("Effect"));
		// Edits the same DOM element that was submitted, so updatePolicies sends the changed rule
		// and the next read shows Permit.
		first(deny, "Rule").setAttribute("Effect", "Permit");
		client.updatePolicies(new Element[] { deny }, token);
		assertEquals("Permit", first(client.retrievePolicies(new String[] { pol })[0], "Rule").getAttribute("Effect"));
		client.discardPolicy(deny, token);
		// Once discarded, reading the id fails with ConversationException.
		assertThrows(ConversationException.class, () -> client.retrievePolicies(new String[] { pol }));
		// A token from the unknown certificate is refused with XACMLUtilsException; the read that
		// follows shows nothing was stored.
		assertThrows(XACMLUtilsException.class, () -> client.submitPolicy(read("poldeny", pol), untrusted));
		assertThrows(ConversationException.class, () -> client.retrievePolicies(new String[] { pol }));
	}

	@Test
	public void readsReturnWhatIsHeldAndRefuseUnknownIds() throws Exception {
		Element[] p = client.retrievePolicies(new String[] { POL });
		assertEquals(1, p.length);
		assertEquals(POL, p[0].getAttribute("PolicyId"));
		Element[] s = client.retrievePolicySets(new String[] { SET });
		assertEquals(1, s.length);
		assertEquals(SET, s[0].getAttribute("PolicySetId"));
		// Wraps the retrieved policy in a new set named f.made combined by ALG; the policy then
		// appears as a descendant of that set.
		Element made = client.retrievePoliciesAndCreatePolicySet(new String[] { POL }, ALG, "f.made").getDocumentElement();
		assertEquals("f.made", made.getAttribute("PolicySetId"));
		assertEquals(POL, first(made, "Policy").getAttribute("PolicyId"));
		made = client.retrievePolicySetsAndCreatePolicySet(new String[] { SET }, ALG, "f.made2").getDocumentElement();
		assertEquals(ALG, made.getAttribute("PolicyCombiningAlgId"));
		assertEquals(SET, first(made, "PolicySet").getAttribute("PolicySetId"));
		// One unknown id among known ones fails the whole read rather than returning the known
		// part, while a set read of only unknown ids raises UnableToRetrievePolicyException.
		assertThrows(ConversationException.class, () -> client.retrievePolicies(new String[] { POL, "f.unknown" }));
		assertThrows(UnableToRetrievePolicyException.class, () -> client.retrievePolicySets(new String[] { "f.unknown" }));
		// Only builds the query, unsent, with the requested set id as its PolicySetIdReference
		// text.
		Element query = client.prepareRetrieveAndCreatePolicySet(new String[] { SET }).getPolicy();
		assertEquals("XACMLPolicyQuery", query.getLocalName());
		assertEquals(SET, first(query, "PolicySetIdReference").getTextContent());
	}

	@Test
	public void decisionPointDecidesOnThePoliciesAndSignsItsAnswer() throws Exception {
		Element request = new XmlReader().read(PolicyJobsTest.class.getClassLoader().getResourceAsStream("testData/request.xml")).getDocumentElement();
		Element permit = read("polpermit", SET);
		// For the request in request.xml, the permit set yields Permit and a set holding only the
		// deny policy yields Deny.
		assertEquals(DECISION.Permit, client.requestAuthorization(permit, request));
		Element deny = new PolicyUtils(L).createPolicySet(new Element[] { read("poldeny", POL) }, "f.deny.set", ALG).getDocumentElement();
		assertEquals(DECISION.Deny, client.requestAuthorization(deny, request));
		// Builds the same kind of query by hand: it is signed with the configured certificate and
		// key, addressed to the decision point and carries the permit set. createRequest must come
		// before createQuery so that the query holds the request.
		XACMLAuthorizationQueryCreator q = new XACMLAuthorizationQueryCreator(L);
		q.setCertificate(conf.getCertificate());
		q.setPrivateKey(conf.getSigning_key());
		q.setDestination(conf.getPdpURI());
		q.setPolicySets(new Element[] { permit });
		q.createRequest(request);
		SOAPMessage answer = new PDPClient(L).doAuthorization(q.createQuery(), conf.getPdpURI());
		// The Response element is found in the SOAP body and re-read into a document of its own
		// before it is parsed.
		Element response = new XmlReader().read(first(answer.getSOAPBody(), "Response")).getDocumentElement();
		// parseResponse checks the answer against queryId, so the same response checked against
		// "_other" is refused with GeneralSAMLException.
		Element[] st = client.parseResponse(response, q.queryId);
		assertEquals("XACMLAuthzDecisionStatement", st[0].getLocalName());
		assertEquals("Permit", first(st[0], "Decision").getTextContent());
		assertThrows(GeneralSAMLException.class, () -> client.parseResponse(response, "_other"));
		Signature sig = PolicyUtilsClient.getResponseData(answer, L, q.queryId).getAssertions().get(0).getSignature();
		// The assertion signature verifies against the configured trusted certificates and fails
		// with ValidationException when only the generated certificate is trusted.
		PolicyUtilsClient.verifySignature(sig, L, conf.getTrusted_certs());
		assertThrows(ValidationException.class, () -> PolicyUtilsClient.verifySignature(sig, L, new X509Certificate[] { other }));
	}

	@Test
	public void selectorsFetchByPolicyIdAndByPolicySetId() throws Exception {
		// Each selector comes from the factory by type and is cast to its class. It is given the
		// signing pair, the trust list, the issuer format and the ids, must be prepared before
		// fire, and after fire getResultAsElement holds what was found.
		PolicySelectorByPolicyId byPolicy = (PolicySelectorByPolicyId) PolicySelectorFactory.getSelector(
						PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_ID, L);
		byPolicy.setCertificate(conf.getCertificate());
		byPolicy.setPrivateKey(conf.getSigning_key());
		byPolicy.setTrustedCertificates(conf.getTrusted_certs());
		byPolicy.setIssuerFormat("uri:format");
		byPolicy.setPolicyId(new String[] { POL });
		byPolicy.prepare(PolicySelectorByPolicyId.class.getName(), conf.getUri());
		byPolicy.fire(conf.getUri());
		assertEquals(1, byPolicy.getResultAsElement().length);
		assertEquals(POL, byPolicy.getResultAsElement()[0].getAttribute("PolicyId"));
		PolicySelectorByPolicySetId bySet = (PolicySelectorByPolicySetId) PolicySelectorFactory.getSelector(
						PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_SET_ID, L);
		bySet.setCertificate(conf.getCertificate());
		bySet.setPrivateKey(conf.getSigning_key());
		bySet.setTrustedCertificates(conf.getTrusted_certs());
		bySet.setIssuerFormat("uri:format");
		// setPolicyId also carries the set id; the selector type decides that it is matched as a
		// PolicySetId.
		bySet.setPolicyId(new String[] { SET });
		bySet.prepare(PolicySelectorByPolicySetId.class.getName(), conf.getUri());
		bySet.fire(conf.getUri());
		assertEquals(1, bySet.getResultAsElement().length);
		assertEquals(SET, bySet.getResultAsElement()[0].getAttribute("PolicySetId"));
	}

	@Test
	public void firstCommitPolicySelectorTestPasses() {
		// Runs the whole other class in a nested JUnit run and uses its failure list as the
		// message, so a failure shows which of its tests broke.
		Result r = JUnitCore.runClasses(PolicySelectorTest.class);
		assertTrue(r.getFailures().toString(), r.wasSuccessful());
	}

	@Test
	public void firstCommitPolicyUtilsTestClientPasses() {
		Result r = JUnitCore.runClasses(PolicyUtilsTestClient.class);
		assertTrue(r.getFailures().toString(), r.wasSuccessful());
	}
}
