/*
 * Exercises two policy selectors from the factory against the repository configured under
 * SPIRIT_POLICY_REPOSITORY. Each test bootstraps OpenSAML and log4j and gets a selector for its
 * selection type, cast to the concrete class. It copies the certificate, signing key and trusted
 * certificates from the repository configuration onto the selector and sets an issuer format and
 * one identifier. It then calls prepare and fire before reading the results as DOM elements. The
 * first test only prints how many elements came back; the second asserts exactly one and
 * serializes it to standard output.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.pr.PolicySelectorByPolicyId;
import com.lanbelor.pr.PolicySelectorByPolicySetId;
import com.lanbelor.pr.PolicySelectorFactory;
import com.lanbelor.pr.UnableToRetrievePolicyException;
import com.lanbelor.pr.XACMLPolicyException;
import com.lanbelor.pr.XACMLPolicyRetrieveException;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.client.ClientPolicyRepositoryConfiguration;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import junit.framework.Assert;

import org.apache.log4j.BasicConfigurator;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Element;

public class PolicySelectorTest {
	
	@Test
	public void testByPolicyID() throws IOException, ConfigurationException, XACMLPolicyRetrieveException, TransformerException, XACMLPolicyException, com.lanbelor.configuration.exception.ConfigurationException {
		// OpenSAML must be bootstrapped before any of its XML objects are built or unmarshalled,
		// and log4j's basic configuration sends log output to the console.
		DefaultBootstrap.bootstrap();
		BasicConfigurator.configure();
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Test"), "Test");
		// The cast holds only if the factory returns this class for SELECT_BY_POLICY_ID; otherwise
		// a ClassCastException fails the test.
		PolicySelectorByPolicyId selector = (PolicySelectorByPolicyId) PolicySelectorFactory.getSelector(PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_ID, l);
		ClientPolicyRepositoryConfiguration conf_polrep = ClientPolicyRepositoryConfiguration.getInstance();
		PolicyRepositoryConfigurationContainer xua_conf = conf_polrep.getConfigurationFor("SPIRIT_POLICY_REPOSITORY");
		
		selector.setCertificate(xua_conf.getCertificate());
		selector.setPrivateKey(xua_conf.getSigning_key());
		selector.setIssuerFormat("uri:format");
		selector.setPolicyId(new String[]{"TST.12670546454641-GLOB.OID.TESTUSER_ENV.LOCAL.OS.2.PI-DOM-remote"});
		
		
		selector.setTrustedCertificates(xua_conf.getTrusted_certs());
		selector.prepare(PolicySelectorByPolicyId.class.getName(), xua_conf.getUri());
		selector.fire(xua_conf.getUri());
		// Printing the count instead of asserting it means this test passes whatever number of
		// elements comes back, as long as nothing throws.
		Element[] nl = selector.getResultAsElement();
		System.out.println(nl.length);
		
		
   }
	
	
	@Test
	public void testByPolicySetID() throws ConfigurationException, IOException, XACMLPolicyRetrieveException, TransformerException, XACMLPolicyException, ParserConfigurationException, com.lanbelor.configuration.exception.ConfigurationException, UnableToRetrievePolicyException  {
		DefaultBootstrap.bootstrap();
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Test"), "Test");
		
		BasicConfigurator.configure();
		PolicySelectorByPolicySetId selector = (PolicySelectorByPolicySetId) PolicySelectorFactory.getSelector(PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_SET_ID, l);
		ClientPolicyRepositoryConfiguration conf_polrep = ClientPolicyRepositoryConfiguration.getInstance();
		PolicyRepositoryConfigurationContainer xua_conf = conf_polrep.getConfigurationFor("SPIRIT_POLICY_REPOSITORY");
		selector.setCertificate(xua_conf.getCertificate());
		selector.setPrivateKey(xua_conf.getSigning_key());
		selector.setTrustedCertificates(xua_conf.getTrusted_certs());
		selector.setIssuerFormat("uri:format");
		
		
		selector.setPolicyId(new String[]{"TST.12670546454641-GLOB.OID.TESTUSER_ENV.LOCAL.OS.2.PI-DOM-remote"});
		selector.prepare(PolicySelectorByPolicySetId.class.getName(), "http://policyrepo.example:41081/SpiritIdentityProvider/services/PolicyRepository");
		
		selector.fire("http://localhost:8088/SpiritIdentityProvider2/PolicyRepository");
		Element[] nl = selector.getResultAsElement();
		Assert.assertEquals(nl.length, 1);
		// Indexing nl[0] relies on the assertion above having passed.
		new XmlSerializer().serialize(nl[0], System.out);
   }
}
