/*
 * Tests PolicyUtilsClient against a configured policy repository and against a SAML response built
 * and signed locally. The class setup bootstraps OpenSAML and log4j once. Each repository test
 * gets a client from getInstance, and each write test also issues a signed XUA token from a key
 * and certificate in a test keystore. The response tests build a SAML 2.0 Response whose assertion
 * carries an XACMLPolicyStatement with one policy set, sign that assertion with a newly generated
 * key, and wrap the Response in a SOAP message. That message is then fed to the client's static
 * parsing, extraction and signature-checking methods. All test inputs are XML or keystore files
 * read through getInputStream from the TestTools base class.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.junit.TestTools;
import com.lanbelor.pr.ConversationException;
import com.lanbelor.pr.PolicySelectorByPolicySetId;
import com.lanbelor.pr.PolicyUtilsClient;
import com.lanbelor.pr.PolicyUtilsException;
import com.lanbelor.pr.UnableToRetrievePolicyException;
import com.lanbelor.pr.XACMLPolicyException;
import com.lanbelor.pr.XACMLPolicyRetrieveException;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.BasicConfigurator;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.ResponseBuilder;
import org.opensaml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xacml.profile.saml.impl.XACMLPolicyStatementTypeImplBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.impl.KeyInfoBuilder;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.signature.impl.X509CertificateBuilder;
import org.opensaml.xml.signature.impl.X509DataBuilder;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Runs as a JUnit 4 class, and JUnit makes a new instance for each test method, so instance state
 * such as signerCert only lives within a single test.
 */
@SuppressWarnings("deprecation")
public class PolicyUtilsTestClient extends TestTools {
	
	/**
	 * Certificate of the key that sign() generated most recently. It is set only as a side effect
	 * of createResponse, so a test must build its response before reading this field, as
	 * testVerifySignature does.
	 */
	private X509Certificate signerCert;

	
	@BeforeClass
	public static void configure() throws ConfigurationException{
		// OpenSAML's builder, marshaller and unmarshaller factories used throughout are only
		// populated after this bootstrap, so it runs once before any test.
		DefaultBootstrap.bootstrap();
		// Sends log4j output to the console with a basic configuration, so the finest-level
		// messages added during the tests become visible.
		BasicConfigurator.configure();
	}
	
	@Test
	public void testPolicyUtils() throws PolicyUtilsException {
		// Each test makes its own log message and passes it to every client and issuer call it
		// makes.
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		// Only checks that the named implementation can be obtained; no repository call is made.
		PolicyUtilsClient policyUtils = PolicyUtilsClient.getInstance(log, "SPIRIT_POLICY_REPOSITORY");
		Assert.assertNotNull(policyUtils);
	}

	/**
	 * Expects PolicyUtilsException for an implementation that is not configured.
	 */
	@Test(expected=PolicyUtilsException.class)
	public void testNoImpl() throws PolicyUtilsException {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		// Uses the constructor directly instead of getInstance. With an unconfigured name the
		// constructor is expected to throw, so the assertion below is reached only when it does
		// not, and JUnit then fails the test for the missing exception.
		PolicyUtilsClient policyUtils = new PolicyUtilsClient(log,"NO_IMPL");
		Assert.assertNotNull(policyUtils);
	}

	@Test
	public void testRetrieveAndCreatePolicySetStringArrayStringString() throws PolicyUtilsException, ParserConfigurationException, XACMLPolicyRetrieveException, XACMLPolicyException, IOException, GeneralSAMLException, XACMLUtilsException, ConversationException {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		PolicyUtilsClient policyUtils = PolicyUtilsClient.getInstance(log,"SPIRIT_POLICY_REPOSITORY");
		// Passes two identical policy ids, the permit-overrides combining algorithm and the id for
		// the new combined set. Nothing is asserted, so the test passes unless an exception
		// escapes.
		policyUtils.retrievePoliciesAndCreatePolicySet(new String[]{"test","test"}, "urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides", "newPolicySetId");
	}

	@Test
	public void testRetrievePolicySetsAndCreatePolicySetStringArrayStringString() throws PolicyUtilsException, ParserConfigurationException, GeneralSAMLException, XACMLUtilsException, ConversationException, UnableToRetrievePolicyException {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		PolicyUtilsClient policyUtils = PolicyUtilsClient.getInstance(log,"SPIRIT_POLICY_REPOSITORY");
		// Same arguments as the previous test, sent through the policy-set variant of the call; it
		// too passes unless an exception escapes.
		policyUtils.retrievePolicySetsAndCreatePolicySet(new String[]{"test","test"}, "urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:permit-overrides", "newPolicySetId");
	}

	
	@Test
	public void testSubmitPolicy() throws PolicyUtilsException, XACMLUtilsException, GeneralSAMLException, SignatureException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, ParserConfigurationException {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		PolicyUtilsClient policyUtils = PolicyUtilsClient.getInstance(log,"SPIRIT_POLICY_REPOSITORY");

		
		XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log); 
		// Signs the token with the private key and certificate stored under one keystore alias, so
		// both come from the same key pair. The remaining arguments are passed as they stand.
		Element token = tokenIssuer.createXUAToken("urn:tiani-spirit:sts", "admin", null, "urn:tiani-spirit", 800, getCert(), getKey(), new String[]{"urn:tiani-spirit:polrep"}); 
		// Submits only index 0 of createPolicySet, the permit policy.
		policyUtils.submitPolicy(createPolicySet()[0], token);
	}

	@Test
	public void testDiscardPolicy() throws Throwable {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		PolicyUtilsClient policyUtils = PolicyUtilsClient.getInstance(log,"SPIRIT_POLICY_REPOSITORY");

		
		XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log); 
		Element token = tokenIssuer.createXUAToken("urn:tiani-spirit:sts", "admin", null, "urn:tiani-spirit", 800, getCert(), getKey(), new String[]{"urn:tiani-spirit:polrep"});
		// Targets the same permit element that testSubmitPolicy submits.
		policyUtils.discardPolicy(createPolicySet()[0], token);
	}

	@Test
	public void testSubmitPolicies() throws Exception {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		PolicyUtilsClient policyUtils = PolicyUtilsClient.getInstance(log,"SPIRIT_POLICY_REPOSITORY");

		
		XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log); 
		Element token = tokenIssuer.createXUAToken("urn:tiani-spirit:sts", "admin", null, "urn:tiani-spirit", 800, getCert(), getKey(), new String[]{"urn:tiani-spirit:polrep"});
		// Sends both the permit and the deny element in a single call.
		policyUtils.submitPolicies(createPolicySet(), token);
	}

	@Test
	public void testUpdatePolicies() throws PolicyUtilsException, GeneralSAMLException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, SignatureException, IOException, XACMLUtilsException, ParserConfigurationException {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		PolicyUtilsClient policyUtils = PolicyUtilsClient.getInstance(log,"SPIRIT_POLICY_REPOSITORY");
		
		XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log); 
		Element token = tokenIssuer.createXUAToken("urn:tiani-spirit:sts", "admin", null, "urn:tiani-spirit", 800, getCert(), getKey(), new String[]{"urn:tiani-spirit:polrep"});
		// Same two-element array as testSubmitPolicies, sent through the update call instead.
		policyUtils.updatePolicies(createPolicySet(), token);
	}

	@Test
	public void testGetResponseData() throws XACMLPolicyException, GeneralSAMLException, SOAPException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, java.security.SignatureException, IllegalStateException, ConfigurationException, SignatureException, IOException, MarshallingException, UnmarshallingException, ParserConfigurationException, PolicyUtilsException, UnableToRetrievePolicyException {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		// Parses the SOAP message built by createResponse. "OLDID" matches the ID and InResponseTo
		// that createBody sets on the Response.
		Response res =  PolicyUtilsClient.getResponseData(createResponse(), log, "OLDID");
		Assert.assertEquals(1, res.getAssertions().size());
		
	}

	@Test
	public void testVerifySignature() throws InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, java.security.SignatureException, IllegalStateException, XACMLPolicyException, GeneralSAMLException, SOAPException, ConfigurationException, SignatureException, IOException, MarshallingException, UnmarshallingException, ParserConfigurationException, ValidationException, PolicyUtilsException, UnableToRetrievePolicyException {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		Response res =  PolicyUtilsClient.getResponseData(createResponse(), log, "OLDID");
		Assert.assertEquals(1, res.getAssertions().size());
		// signerCert was set by sign() while createResponse ran in this same test, so the check
		// uses the certificate of the key that signed this assertion.
		PolicyUtilsClient.verifySignature(res.getAssertions().get(0).getSignature(), log, new X509Certificate[] {signerCert});
	}

	@Test
	public void testGetPoliciesFromResponse() throws InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, java.security.SignatureException, IllegalStateException, XACMLPolicyException, GeneralSAMLException, SOAPException, ConfigurationException, SignatureException, IOException, MarshallingException, UnmarshallingException, ParserConfigurationException, PolicyUtilsException, UnableToRetrievePolicyException {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		Response res =  PolicyUtilsClient.getResponseData(createResponse(), log, "OLDID");
		// Before extraction, confirms that the unmarshalled statement is an XACMLPolicyStatement
		// carrying the single policy set that createBody added.
		Assert.assertNotNull((res.getAssertions().get(0).getStatements().get(0)));
		Assert.assertEquals(1, ((XACMLPolicyStatementType) (res.getAssertions().get(0).getStatements().get(0))).getPolicySets().size());
		// Pulls the statement's contents out as DOM elements, selecting policy sets rather than
		// policies, and expects the one set added.
		Element[] policies = PolicyUtilsClient.getPoliciesFromResponse(res, PolicyUtils.IDENTIFIER_TYPE.POLICY_SET, log);
		Assert.assertEquals(1, policies.length);
	}

	
	@Test
	public void testRetrieveAndCreatePolicySetStringArrayStringStringString() throws PolicyUtilsException, ParserConfigurationException, XACMLPolicyRetrieveException, XACMLPolicyException, IOException, GeneralSAMLException {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		PolicyUtilsClient policyUtils = PolicyUtilsClient.getInstance(log,"SPIRIT_POLICY_REPOSITORY");
		// Only prepares the selector for the given id; no policy set is created or stored here.
		PolicySelectorByPolicySetId pid = policyUtils.prepareRetrieveAndCreatePolicySet(new String[]{"fake"});
		Assert.assertNotNull(pid);
	}

	@Test
	public void testRequestAuthzDecision() throws PolicyUtilsException, XACMLPolicyException, ParserConfigurationException, SAXException, IOException {
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");
		PolicyUtilsClient policyUtils = PolicyUtilsClient.getInstance(log,"SPIRIT_POLICY_REPOSITORY");
		// Evaluates the request context from request.xml against the permit policy.
		DecisionType.DECISION value = policyUtils.requestAuthorization(createPolicySet()[0], createRequestContext());
		// Prints only on Permit. Nothing is asserted, so any other decision still lets the test
		// pass.
		if (value.equals(DecisionType.DECISION.Permit)) { 
			System.out.println("OK! ");
		}
	}

	/**
	 * Loads the XACML request context from the test data and returns its root element.
	 */
	private Element createRequestContext() throws ParserConfigurationException, SAXException, IOException {
		Document request = (new XmlReader()).read(getInputStream("testData/request.xml"));
		return request.getDocumentElement();	
	}
	
	/**
	 * Loads the JKS test keystore and returns the certificate under alias server1. getKey loads
	 * the same store again to read the private key of that alias.
	 */
	private X509Certificate getCert() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = KeyStore.getInstance("JKS");
		// Try-with-resources closes the stream even when load throws on a bad password or a
		// corrupt file.
		try (InputStream in = getInputStream("testData/test_keystore_server1.jks")) {
			ks.load(in, "spirit".toCharArray());
		}
		// getCertificate returns null for an unknown alias, and the cast passes that null through.
		return (X509Certificate) ks.getCertificate("server1");

	}

	private PrivateKey getKey() throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = getInputStream("testData/test_keystore_server1.jks")) {
			ks.load(in, "spirit".toCharArray());
		}
		// The key entry uses the same password as the store; a mismatch raises
		// UnrecoverableKeyException.
		return (PrivateKey) ks.getKey("server1", "spirit".toCharArray());
	}
	
	/**
	 * Wraps the signed Response from createBody in a SOAP message, using a random message id plus
	 * the same OLDID that the Response carries.
	 */
	private SOAPMessage createResponse() throws SOAPException, ConfigurationException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, java.security.SignatureException, IllegalStateException, GeneralSAMLException, SignatureException, IOException, MarshallingException, UnmarshallingException, ParserConfigurationException{
		
		UUID msg_id = UUID.randomUUID();
		SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint("fake","SOAP 1.2 Protocol"), "http://www.oasis-open.org/committees/security", null, msg_id.toString(), "OLDID", null);
		
		Element body = createBody();
		// createSoap receives the DOM document that owns the marshalled Response, not just the
		// element.
		SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, body.getOwnerDocument());
		return soapMsg;
	}

	/**
	 * Reads the permit and deny test policies into a two-element array, with permit at index 0 and
	 * deny at index 1, which the tests rely on.
	 */
	private Element[] createPolicySet() throws ParserConfigurationException {
		Element permitElement=null;
		// A parse or read failure is printed and leaves that slot null instead of failing here.
		// The caller then passes the null on to the client.
		try {
			permitElement = (new XmlReader()).read(getInputStream("testData/polpermit.xml")).getDocumentElement();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Element denyElement=null;
		try {
			denyElement = (new XmlReader()).read(getInputStream("testData/poldeny.xml")).getDocumentElement();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Element[] els = new Element[2];
		els[0] = permitElement;
		els[1] = denyElement;
		
		return els;
	}
	

	/**
	 * Builds a SAML 2.0 Response holding one assertion whose XACMLPolicyStatement carries the
	 * permit policy set. It marshals the Response, signs the assertion and returns the Response's
	 * DOM element.
	 */
	private Element createBody() throws ConfigurationException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, SecurityException, java.security.SignatureException, IllegalStateException, GeneralSAMLException, SignatureException, MarshallingException, UnmarshallingException, ParserConfigurationException {
        // Repeats the OpenSAML bootstrap before the builder factory is read below.
        DefaultBootstrap.bootstrap();
				
		ArchiveLogMessage log = new ArchiveLogMessage(new com.tmed.log.base.Action("A"), "A");

		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		
		// Create the policy statement
		XACMLPolicyStatementTypeImplBuilder stmtBuilder = (XACMLPolicyStatementTypeImplBuilder)builderFactory.getBuilder(XACMLPolicyStatementType.DEFAULT_ELEMENT_NAME_XACML20);
		
		// The statement is built with the XACML 2.0 SAML profile namespace, the local name and the
		// xacml-saml prefix all given explicitly.
		XACMLPolicyStatementType stmt = stmtBuilder.buildObject("urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion", "XACMLPolicyStatement", "xacml-saml");

		Element el=null;
		try {
			// A read failure leaves el null, and the unmarshal below then receives that null.
			el = (new XmlReader()).read(getInputStream("testData/polpermit.xml")).getDocumentElement();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
		Unmarshaller policySetUnmarshaller = unmarshallerFactory.getUnmarshaller(PolicySetType.DEFAULT_ELEMENT_NAME);
		// Turns the parsed policy DOM into a PolicySetType so it can join the statement's
		// policy-set list.
		PolicySetType policySet = (PolicySetType) policySetUnmarshaller.unmarshall(el);

        stmt.getPolicySets().add(policySet);
        
		// Create the response
		log.addFinest("Creating the response");
		ResponseBuilder responseBuilder = (ResponseBuilder) builderFactory.getBuilder(Response.DEFAULT_ELEMENT_NAME);
		Response response = responseBuilder.buildObject();
		response.setVersion(SAMLVersion.VERSION_20);
		// ID and InResponseTo both use the value that the tests later pass to getResponseData.
		response.setID("OLDID");
		response.setInResponseTo("OLDID");
		response.setIssueInstant(new DateTime());
		
		// Create the response issuer
		IssuerBuilder issuerBuilder = (IssuerBuilder) Configuration.getBuilderFactory().getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer issuer = issuerBuilder.buildObject();
		issuer.setValue("http://issuer.example");
		response.setIssuer(issuer);

		AssertionBuilder assertionBuilder = (AssertionBuilder) builderFactory.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		Assertion assertion = assertionBuilder.buildObject();

		// The assertion gets a random UUID as its ID, so each built response differs.
		assertion.setID(UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());

		// Set assertion issuer
		IssuerBuilder issuerBuilder1 = (IssuerBuilder) Configuration.getBuilderFactory().getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer issuer1 = issuerBuilder1.buildObject();
		issuer1.setValue("http://issuer.example");
		assertion.setIssuer(issuer1);
		
		assertion.getStatements().add(stmt);
		
		response.getAssertions().add(assertion);

		StatusBuilder statusBuilder = (StatusBuilder) builderFactory.getBuilder(Status.DEFAULT_ELEMENT_NAME);
		Status status = statusBuilder.buildObject();
		// Add status code
		StatusCodeBuilder scb = (StatusCodeBuilder) builderFactory.getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
		StatusCode sc = scb.buildObject();
		// Marks the response status as success.
		sc.setValue(StatusCode.SUCCESS_URI );
		status.setStatusCode(sc);
		response.setStatus(status);

		response.getAssertions().add(assertion);

		// The Signature object must be attached to the assertion before marshalling, so that the
		// marshaller places its element inside the assertion.
		Signature signature = sign();
		assertion.setSignature(signature);
		
		MarshallerFactory responseMF = Configuration.getMarshallerFactory();
		Marshaller marshaller = responseMF.getMarshaller(Response.DEFAULT_ELEMENT_NAME);
		// Marshalling builds the DOM, including a signature element that has no value yet.
		// Signer.signObject afterwards computes the value over the marshalled assertion; signing
		// before marshalling would find no DOM to sign.
		Element responseElement = marshaller.marshall(response);
		
		 // Sign the response assertion
        Signer.signObject(signature);
		// Runs after signObject, so the printed XML shows the computed signature value. A print
		// failure is only written to stderr.
		try {
			(new XmlSerializer()).serialize(responseElement, System.out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseElement;
	}

	/**
	 * Builds a Signature object that is not yet computed. Its KeyInfo carries a new self-signed
	 * certificate, and its credential holds the matching key pair for Signer to use later.
	 */
	private Signature sign() throws CertificateEncodingException, InvalidKeyException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, java.security.SignatureException, IllegalStateException {
       // Build the signature for the response assertion
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
        
		// A new 1024-bit RSA key pair is made on every call, so each built response has a
		// different signer.
		KeyPair key = X509CertificateCreator.generateRSAKeyPair(1024);
        X509CertificateCreator certCreator = new X509CertificateCreator();
		X509Certificate cert = certCreator.generateSelfSignedCertificate("CN=Sample Signer", new Date(), new Date(), key);
		// Keeps the certificate for testVerifySignature; a later call to sign() replaces it.
		this.signerCert = cert;
		
	 	PublicKey pk = key.getPublic();
		PrivateKey sk = key.getPrivate();
        
        KeyInfoBuilder keyInfoBuilder = (KeyInfoBuilder) builderFactory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
        KeyInfo keyInfo = keyInfoBuilder.buildObject();
        
        X509DataBuilder x509databuilder = (X509DataBuilder)builderFactory.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);
        X509Data x509Data = x509databuilder.buildObject();
 
        X509CertificateBuilder x509CertificateBuilder = (X509CertificateBuilder)builderFactory.getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
        org.opensaml.xml.signature.X509Certificate certXMLAssertion = x509CertificateBuilder.buildObject();

        
        // The certificate's DER encoding goes in Base64 into the element text, nested as KeyInfo,
        // then X509Data, then X509Certificate.
        certXMLAssertion.setValue(Base64.encodeBytes(cert.getEncoded()));
        x509Data.getX509Certificates().add(certXMLAssertion);
        keyInfo.getX509Datas().add(x509Data);
		
        SignatureBuilder signatureBuilder = (SignatureBuilder) builderFactory.getBuilder(Signature.DEFAULT_ELEMENT_NAME);
        Signature assertionSignature = signatureBuilder.buildObject();
        assertionSignature.setKeyInfo(keyInfo);

	    // The credential pairs the public and the private key; Signer uses the private key when
	    // signObject runs.
	    BasicCredential credential = SecurityHelper.getSimpleCredential(pk, sk);
	    assertionSignature.setSigningCredential(credential);

        // Exclusive canonicalization and RSA-SHA1 are recorded here and read by Signer when it
        // computes the value.
        assertionSignature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
        assertionSignature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        
       return assertionSignature;
	}

}
