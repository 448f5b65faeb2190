/*
 * Client-side helper that manages XACML policies in a remote policy repository and asks a policy
 * decision point (PDP) for authorization decisions, using SAML-wrapped messages. The constructor
 * looks up the configuration container for the named implementation and registers an SSL handler
 * called "SAMLXACML" from its keystore and truststore. Every later call reads its certificate,
 * signing key, repository URI and PDP URI from that container. Each submit, discard, update and
 * retrieve call creates a new PolicyRepositoryClient from the factory, gives it the container and
 * logger, and runs one operation. requestAuthorization builds a query, sends it through
 * SOAPEnvelopeSAMLXACML, checks the reply with getResponseData and pulls out the decision.
 */
package com.lanbelor.pr;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.sign.validators.DefaultSignatureValidator;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.soap.util.SoapManipulation;
import com.lanbelor.ws.XUA.client.ClientImplLoaderException;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLAuthorizationQueryCreator;
import com.lanbelor.xacml.utils.XACMLAuthorizationResponse;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xua.configuration.client.ClientPolicyRepositoryConfiguration;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Statement;
import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.ctx.ResponseType;
import org.opensaml.xacml.ctx.ResultType;
import org.opensaml.xacml.ctx.StatusCodeType;
import org.opensaml.xacml.ctx.StatusType;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PolicyUtilsClient {

	/**
	 * Logger for every instance method, set once by the constructor, which rejects null.
	 */
	public ArchiveLogMessage l;
	/**
	 * Taken from OpenSAML's global configuration when the object is built; the constructor fails
	 * if it is null.
	 */
	private final XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
	/**
	 * Builds a new repository client for each repository operation; no client is kept between
	 * calls.
	 */
	private final PolicyRepositoryClientFactory factory = new PolicyRepositoryClientFactory();
	public boolean REQUIRE_RESPONSE_SIGNED = false;
	public boolean REQUIRE_ASSERTION_SIGNED = true;
	
	/**
	 * Global configuration source that the constructor queries for the implementation's container.
	 */
	private final ClientPolicyRepositoryConfiguration conf = ClientPolicyRepositoryConfiguration.getInstance();
	/**
	 * Set once in the constructor and read by every operation afterwards: certificate, signing
	 * key, repository URI, PDP URI and keystore data.
	 */
	private PolicyRepositoryConfigurationContainer container;
	/**
	 * Shared instance handed out by getInstance; it stays null until a construction succeeds.
	 */
	private static PolicyUtilsClient instance;
	
	/**
	 * Only the first successful call builds the instance, so later callers get it with the first
	 * caller's logger and implementation even if they pass different ones. If construction fails,
	 * the cause is printed and rethrown as IllegalStateException, and the field stays null so the
	 * next call tries again.
	 */
	public static synchronized PolicyUtilsClient getInstance(ArchiveLogMessage logger, String implementation) {
		if(instance == null) {
			synchronized (PolicyUtilsClient.class) {
				if(instance == null) {
					try {
						instance = new PolicyUtilsClient(logger, implementation);
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException("Unable to instantiate the PolicyUtilsClient: " + e.getMessage(), e);
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Requires a non-null logger and a container for the given implementation name. Any failure
	 * while reading the configuration or setting up SSL becomes PolicyUtilsException, including a
	 * NullPointerException from a null keystore or truststore password.
	 */
	public PolicyUtilsClient(ArchiveLogMessage logger, String implementation) throws PolicyUtilsException{
		if(logger == null){
			throw new PolicyUtilsException("A null logger was passed");
		}
		
		this.l = logger;
		if(builderFactory == null){
			throw new PolicyUtilsException("Unable to get a builder factory");
		}
		
		try{
		container = conf.getConfigurationFor(implementation);

		//set up the SSL handler from the configured keystore and truststore
		byte[] trustb = container.getTruststoreByteArray();
		byte[] keysb = container.getKeystoreByteArray();
		
		// The keystore supplies this client's own key for TLS, and the truststore decides which
		// server certificates are accepted.
		KeyManager[] km = HttpsSocketSetup.getInstance().getPrivateKeyManager(keysb, container.getKeystorePassword().toCharArray());
		TrustManager[] tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(trustb, container.getTruststorePassword().toCharArray());
		// Registers the handler under the name "SAMLXACML", which SOAPEnvelopeSAMLXACML.send later
		// looks up to connect. The system properties spirit.https.cipherSuites and
		// spirit.https.protocol override the cipher list and protocol; otherwise two ECDHE-RSA
		// AES-GCM suites and TLSv1.2 are used.
		ClientHTTPSSocket.initSSLHandler("SAMLXACML", km, tm, null, 
				System.getProperty("spirit.https.cipherSuites", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"), 
				System.getProperty("spirit.https.protocol", "TLSv1.2"));
		}catch (ConfigurationException e) {
			throw new PolicyUtilsException(e);
		}catch (Exception e) {
			throw new PolicyUtilsException(e);
		}

	}
	
	/**
	 * Returns the SAML Response only if the SOAP body holds exactly one protocol Response, it
	 * converts to an OpenSAML object, it passes validation when validation is on, its InResponseTo
	 * equals oldid, and its status is Success. A non-Success status raises
	 * UnableToRetrievePolicyException; every other problem raises XACMLPolicyException.
	 */
	public static Response getResponseData(SOAPMessage response, ArchiveLogMessage logger, String oldid) throws XACMLPolicyException, GeneralSAMLException, SOAPException, PolicyUtilsException, ParserConfigurationException, UnableToRetrievePolicyException {
		Iterator<?> iterator = response.getSOAPBody().getChildElements(new QName("urn:oasis:names:tc:SAML:2.0:protocol", "Response"));
		if(iterator != null && iterator.hasNext()){
			Element samlResponse = (Element) iterator.next();
			// A second next() must throw NoSuchElementException. If it returns an element instead,
			// the body holds more than one Response and is rejected.
			try{
				iterator.next();
				throw new XACMLPolicyException("Invalid SOAP body");
			}catch (NoSuchElementException e) {
				//exactly one Response element is expected
			}
			
			if(samlResponse == null){
				throw new XACMLPolicyException("No SAML Response given");
			}

			Document newresponse;
			try {
				// The element is read again into a new Document through XmlReader and passed
				// through PolicyUtils.workaround before it is converted to an OpenSAML object.
				newresponse = PolicyUtils.workaround(new XmlReader().read(samlResponse));
			} catch (XACMLUtilsException e1) {
				throw new XACMLPolicyException(e1);
			}
			Response osResponse = (Response) SAML2Utils.fromElement(newresponse.getDocumentElement());

			if(osResponse == null){
				throw new XACMLPolicyException("Unable to marhsall a reponse");
			}
			
			try {
				// When the server configuration allows bad assertions, schema and spec checks are
				// skipped and only a finest log line is written. Otherwise any validation failure
				// is wrapped in XACMLPolicyException.
				if(ServerXUAConfiguration.getInstance().allowBadAssertions()) {
						logger.addFinest("assertions schemas are not checked we allow bad assertions");
				}else {
					SAML2Utils.validateSchema(osResponse);
					SAML2Utils.validateSpec(osResponse);
				}
			} catch (Exception e1) {
					throw new XACMLPolicyException(e1);
			}
			
			// Ties the reply to the request. For example, a query sent with ID "_q1" whose reply
			// carries InResponseTo "_q2" is rejected, and both IDs appear in the message.
			if(!osResponse.getInResponseTo().equals(oldid)){
				throw new XACMLPolicyException("Request/response mismatch. Oldid is: " + oldid + " newid is: " + osResponse.getInResponseTo());
			}

			if(osResponse.getStatus() == null){
				throw new XACMLPolicyException("Status is missing in response");
			}
			
			if(osResponse.getStatus().getStatusCode() == null){
				throw new XACMLPolicyException("Status code is missing in response");
			}
			
			// Exact string match on the SAML 2.0 Success URN. Any other code builds the error text
			// "SAML Error while retrieving the policy. Code: <code>", adding " Message is <text>"
			// when a status message is present.
			if(osResponse.getStatus().getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:Success")){
				return osResponse;
			}else{
				String statusCode = "SAML Error while retrieving the policy. Code: " + osResponse.getStatus().getStatusCode().getValue();
				if(osResponse.getStatus().getStatusMessage() != null){
					statusCode += " Message is " + osResponse.getStatus().getStatusMessage().getMessage(); 
				}
				throw new UnableToRetrievePolicyException(statusCode);
			}
			
		}else{
			throw new XACMLPolicyException("No saml response found");
		}
	}
	
	/**
	 * Passes the signature and candidate signing certificates to DefaultSignatureValidator. There
	 * is no return value: a bad signature shows up only as the ValidationException thrown.
	 */
	public static void verifySignature(Signature s, ArchiveLogMessage logger, X509Certificate[] signing_certs) throws ValidationException{
		DefaultSignatureValidator signatureValidator = new DefaultSignatureValidator(logger);
		signatureValidator.validate(s, signing_certs);
	}

	/**
	 * Looks only at the first assertion and its first statement. That statement must be an
	 * XACMLPolicyStatementType; any other statement type raises XACMLPolicyException through the
	 * caught ClassCastException.
	 */
	public static Element[] getPoliciesFromResponse(Response response, PolicyUtils.IDENTIFIER_TYPE type, ArchiveLogMessage logger) throws XACMLPolicyException, GeneralSAMLException {
		
		List<Assertion> li = response.getAssertions();

		if(li == null || li.size() == 0){
			throw new XACMLPolicyException("No assertions found in the response");
		}

		Assertion assertion = li.get(0);
		List<Statement> statements = assertion.getStatements();
		
		XACMLPolicyStatementType policyStatement = null;
		try{
			policyStatement = (XACMLPolicyStatementType)statements.get(0);
		}catch (ClassCastException e) {
			throw new XACMLPolicyException("No XACMLPolicyStatement found", e);
		}
		
		if(policyStatement == null){
			throw new XACMLPolicyException("No policystatement found");
		}

		try {
			// The policy elements are extracted by PolicyUtils.getPolicies using the requested
			// identifier type, and its failures are wrapped in XACMLPolicyException.
			return PolicyUtils.getPolicies(policyStatement, type);
		} catch (XACMLUtilsException e) {
			throw new XACMLPolicyException(e);
		}

	}
	
	/**
	 * Gets a policy-set-ID selector from PolicySelectorFactory and loads it with the container's
	 * certificate and signing key, the fixed issuer format "uri:format" and the requested IDs. It
	 * then calls prepare and returns the selector to the caller. The cast depends on the factory
	 * returning that selector class for SELECT_BY_POLICY_SET_ID.
	 */
	public PolicySelectorByPolicySetId prepareRetrieveAndCreatePolicySet(String[] policySetId) throws ParserConfigurationException, XACMLPolicyRetrieveException, XACMLPolicyException, IOException, PolicyUtilsException, GeneralSAMLException {
		if(l.shouldLogFinest()) {
			l.addFinest("Preparing to retrieve a policy SET");
		}
		
		PolicySelectorByPolicySetId selector = (PolicySelectorByPolicySetId) PolicySelectorFactory.getSelector(PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_SET_ID, l);

		// Logs the certificate and one line per requested ID with the repository URI, only when
		// finest logging is on.
		if(l.shouldLogFinest()) {
			l.addFinest("Using certificate: " + container.getCertificate());
			for(int i = 0; i < policySetId.length; i++)
			{
				l.addFinest("Searching for policy sets: " + policySetId[i] + " to " + container.getUri());
			}
		}
		selector.setCertificate(container.getCertificate());

		selector.setPrivateKey(container.getSigning_key());
		selector.setIssuerFormat("uri:format");
		selector.setPolicyId(policySetId);

		selector.prepare("PolicySelector", "PolicyUtils");

		return selector;
	}
	
	/**
	 * Wraps one policy into a one-element array for submitPolicies. A null policy or assertion
	 * fails before any client is created.
	 */
	public void submitPolicy(Element policy, Element samlAssertion) throws GeneralSAMLException, SignatureException, XACMLUtilsException{
		if(policy != null && samlAssertion != null){
			Element[] policies = new Element[1];
			policies[0] = policy;
			submitPolicies(policies, samlAssertion);
		}else{
			throw new XACMLUtilsException("Parameter mismatch: no policy or samlAssertion passed");
		}
	}
	
	/**
	 * Single-policy form of discardPolicies, with the same null check as submitPolicy.
	 */
	public void discardPolicy(Element policy, Element samlAssertion) throws XACMLUtilsException{
		if(policy != null && samlAssertion != null){
			Element[] policies = new Element[1];
			policies[0] = policy;
			discardPolicies(policies, samlAssertion);
		}else{
			throw new XACMLUtilsException("Parameter mismatch: no policy or samlAssertion passed");
		}
	}
	
	/**
	 * Creates a new client and sets the container and logger on it before the operation. A
	 * client-loading failure or a ConversationException becomes XACMLUtilsException.
	 */
	public void discardPolicies(Element[] policy, Element samlAssertion) throws XACMLUtilsException {
		PolicyRepositoryClient client = null;
		try {
			if(l.shouldLogFinest()){
				l.addFinest("Instantiating the client");
			}
			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException e) {
			throw new XACMLUtilsException(e);
		}

		try {
			client.setContainer(container);
			client.setLogger(l);
			client.discardPolicy(policy, new Element[]{samlAssertion});
		}catch (ConversationException e) {
			throw new XACMLUtilsException(e);
		}
		
	}

	/**
	 * 
	 * @param policy the policies that you want to submit
	 * @param samlAssertion the saml assertion that authorizes the submission of the policies 
	 * @throws XACMLUtilsException
	 * @throws GeneralSAMLException
	 * @throws SignatureException
	 */
	public void submitPolicies(Element[] policy, Element samlAssertion) throws XACMLUtilsException, GeneralSAMLException, SignatureException{
		PolicyRepositoryClient client = null;
		try {
			if(l.shouldLogFinest()){
				l.addFinest("Instantiating the client");
			}
			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException e) {
			throw new XACMLUtilsException(e);
		}

		try {
			client.setContainer(container);
			client.setLogger(l);
			// The one authorizing assertion is passed as a one-element assertion array.
			client.submit(policy, new Element[]{samlAssertion});
		}catch (ConversationException e) {
			throw new XACMLUtilsException(e);
		}

	}

	/**
	 * Fetches the policies by ID and wraps them in a new policy set with the given ID and
	 * combining algorithm. A ConversationException from the retrieval is not wrapped here and
	 * reaches the caller as is.
	 */
	public Document retrievePoliciesAndCreatePolicySet(String[] policiesId, String policyCombiningAlgorithm, String newPolicySetId) throws XACMLUtilsException, ConversationException, ParserConfigurationException, GeneralSAMLException {

		Element[] policies = retrievePolicies(policiesId);

		PolicyUtils utils = new PolicyUtils(l);

		return utils.createPolicySet(policies, newPolicySetId, policyCombiningAlgorithm);
	}

	/**
	 * Only a client-loading failure is wrapped; a ConversationException from retrievePolicies
	 * reaches the caller unchanged.
	 */
	public Element[] retrievePolicies(String[] policiesId) throws XACMLUtilsException, ConversationException {
		PolicyRepositoryClient client = null;
		try {
			if(l.shouldLogFinest()){
				l.addFinest("Instantiating the client");
			}
			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException e) {
			throw new XACMLUtilsException(e);
		}

		client.setContainer(container);
		client.setLogger(l);

		return client.retrievePolicies(policiesId);
	}
	
	/**
	 * Synchronized on the instance, so with the shared instance only one policy-set retrieval runs
	 * at a time; retrievePolicies has no such lock.
	 */
	public synchronized Element[] retrievePolicySets(String[] policySetsId) throws XACMLUtilsException, ConversationException, UnableToRetrievePolicyException {
		PolicyRepositoryClient client = null;
		try {
			if(l.shouldLogFinest()){
				l.addFinest("Instantiating the client");
			}
			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException e) {
			throw new XACMLUtilsException(e);
		}

		client.setContainer(container);
		client.setLogger(l);
		
		return client.retrievePolicySets(policySetsId);
	}
	
	/**
	 * Same as retrievePoliciesAndCreatePolicySet but for policy sets. Java monitors are reentrant,
	 * so calling the synchronized retrievePolicySets while holding the lock does not block.
	 */
	public synchronized Document retrievePolicySetsAndCreatePolicySet(String[] policySetsId, String policyCombAlgoID, String newPolicyId) throws ParserConfigurationException, GeneralSAMLException, XACMLUtilsException, ConversationException, UnableToRetrievePolicyException{
		Element[] policies = retrievePolicySets(policySetsId);

		PolicyUtils utils = new PolicyUtils(l);

		return utils.createPolicySet(policies, newPolicyId, policyCombAlgoID);
	}

	public DecisionType.DECISION requestAuthorization(Element policySet, Element requestContext) throws XACMLPolicyException{

		if(requestContext == null){
			throw new XACMLPolicyException("No request context was passed");
		}
		
		XACMLAuthorizationQueryCreator creator;
		Element returned;
		
		// The query uses the container's certificate and signing key and is addressed to the PDP
		// URI. The request context is turned into the request first, then the query is built from
		// it.
		try {
			creator = new XACMLAuthorizationQueryCreator(l);
			creator.setCertificate(container.getCertificate());
			creator.setPrivateKey(container.getSigning_key());
			creator.setDestination(container.getPdpURI());

			creator.setPolicySets(new Element[]{policySet});

			creator.createRequest(requestContext);
			returned = creator.createQuery();
		} catch (XACMLUtilsException e) {
			throw new XACMLPolicyException(e);
		}

		// send leaves the outgoing message in envelope.newMsg, which is matched against the answer
		// here; any mismatch or error becomes XACMLPolicyException.
		SOAPEnvelopeSAMLXACML envelope = new SOAPEnvelopeSAMLXACML();
		SOAPMessage answer = envelope.send(container.getPdpURI(), returned, l);
		
		SoapManipulation man = new SoapManipulation();
		try {
			man.matchRequestResponse(envelope.newMsg, answer);
		} catch (Exception e) {
			throw new XACMLPolicyException(e);
		}

		try {
			// creator.queryId is the ID of the query just sent, which the reply's InResponseTo
			// must equal.
			Response response = getResponseData(answer, l, creator.queryId);

			//now we have to match against the XACML structures to get what was requested
			XACMLAuthorizationResponse responseMatcher = new XACMLAuthorizationResponse(l);

			List<Assertion> li = responseMatcher.getAssertionsList(response);

			// Exactly one assertion is required. The code then walks result, status, status code
			// and value, and returns the decision only for the XACML "ok" status. A missing level
			// throws a plain Exception, and the catch below wraps it. A non-ok status is also
			// caught there, so its XACMLPolicyException ends up wrapped inside another one.
			if(li != null && li.size() == 1){
						ResponseType responseObject = responseMatcher.getXACMLDecisionResponseObject(li.get(0));

						if(responseObject != null){
							ResultType rt = responseObject.getResult();
							
							if(rt != null){
								StatusType st = rt.getStatus();
								
								if(st != null){
									StatusCodeType sc = st.getStatusCode();
									
									if(sc != null){
										String val = sc.getValue();
										
										if(val != null){
											if(val.equals("urn:oasis:names:tc:xacml:1.0:status:ok")){
												DecisionType dt = rt.getDecision();

												return dt.getDecision();

											}else{
												throw new XACMLPolicyException("Error status code received: " + val);
											}
										}else{
											throw new Exception("No value found");
										}
									}else{
										throw new Exception("No status code found");
									}
								}else{
									throw new Exception("No status found");
								}
							}else{
								throw new Exception("No result found");
							}
						}else{
							throw new Exception("No response object found");
						}
			}else{
				throw new Exception("no assertions found in the response, or wrong assertion count");
			}
		}catch (Exception e) {
			throw new XACMLPolicyException(e);
		}

	}

	/**
	 * Converts the element to a SAML Response; an element that is not a Response raises
	 * XACMLUtilsException. The reply must carry InResponseTo equal to oldRequestId, or
	 * GeneralSAMLException is thrown. It returns a one-element array holding the decision
	 * statement of the first assertion.
	 */
	public Element[] parseResponse(Element reponse, String oldRequestId) throws GeneralSAMLException, XACMLUtilsException {
		
		XACMLAuthorizationResponse parser = new XACMLAuthorizationResponse(l);

		Response samlResponse = null;
		
		try{
			samlResponse = (Response) SAML2Utils.fromElement(reponse);
		}catch (ClassCastException e) {
			throw new XACMLUtilsException("Unable to understand the response given");
		}
		
		String newId = samlResponse.getInResponseTo();
		//compare oldId and newId
		if(!newId.equals(oldRequestId)){
			throw new GeneralSAMLException("Request/response mismatch");
		}

		return new Element[]{parser.getXACMLDecisionStatement(samlResponse.getAssertions().get(0))};

	}

	/**
	 * Single-policy form of updatePolicies. Null arguments raise XACMLPolicyException here, unlike
	 * XACMLUtilsException in submitPolicy and discardPolicy.
	 */
	public void updatePolicy(Element policy, Element samlAssertion) throws XACMLPolicyException, XACMLUtilsException, GeneralSAMLException {
		if(policy != null && samlAssertion != null){
			Element[] policies = new Element[1];
			policies[0] = policy;
			updatePolicies(policies, samlAssertion);

		}else{
			throw new XACMLPolicyException("Parameter mismatch");
		}

	}
	
	/**
	 * Sends the repository client one update that holds the authorizing assertion and the given
	 * elements, sorted into policies and policy sets.
	 */
	public void updatePolicies(Element[] policies, Element samlAssertion) throws XACMLUtilsException, GeneralSAMLException {

		PolicyRepositoryClient client = null;
		try {
			if(l.shouldLogFinest()){
				l.addFinest("Instantiating the client");
			}
			client = factory.createClient(container, l);
		} catch (ClientImplLoaderException e) {
			throw new XACMLUtilsException(e);
		}

		try {
			client.setContainer(container);
			client.setLogger(l);
			
			UpdatablePolicies upd = new UpdatablePolicies();
			upd.setAssertion(samlAssertion);

			HashMap<String, PolicyType> policy_map = new HashMap<>();
			HashMap<String, PolicySetType> policy_set_map = new HashMap<>();
			// Elements are sorted only by local name, and the namespace is not checked. "Policy"
			// goes into the policy map by PolicyId, "PolicySet" into the set map by PolicySetId,
			// and any other name is skipped. Duplicate IDs keep the last one: two Policy elements
			// both with PolicyId "p1" leave only the second in the map.
			for(int i = 0; i != policies.length; i++){
				if(policies[i].getLocalName().equals("Policy")){
					PolicyType p = (PolicyType) SAML2Utils.fromElement(policies[i]);
					policy_map.put(p.getPolicyId(), p);
				}

				if(policies[i].getLocalName().equals("PolicySet")){
					PolicySetType p = (PolicySetType) SAML2Utils.fromElement(policies[i]);
					policy_set_map.put(p.getPolicySetId(), p);
				}

			}

			upd.setPolicyMap(policy_map);
			upd.setPolicySetMap(policy_set_map);

			client.update(upd);

		} catch (ConversationException e) {
			throw new XACMLUtilsException(e);
		}

	}

}
