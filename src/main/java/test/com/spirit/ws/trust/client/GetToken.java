/*
 * Runs an XUA login end to end as a JUnit test. It obtains a SAML assertion from the configured
 * identity provider, turns it into a DOM element and parses it back, and prints the subject's name
 * ID. It then validates the parsed copy against the server's trusted certificates and the original
 * through the client. A failing step ends the test with one of its declared exceptions.
 */
package test.com.spirit.ws.trust.client;

import com.lanbelor.authentication.AuthenticationUtilsClient;
import com.lanbelor.authentication.AuthenticationUtilsException;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.validators.DefaultSAMLAssertionValidator;
import com.lanbelor.saml.validators.SamlValidationException;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Element;

public class GetToken {

    @BeforeClass
    public static void setUpClass() throws ConfigurationException {
        // OpenSAML has to be bootstrapped before any assertion is built, marshalled or
        // unmarshalled, so this runs once before the test; BasicConfigurator sends log4j output to
        // the console.
        DefaultBootstrap.bootstrap();
        BasicConfigurator.configure();
    }
    
    @Test
    public void testGetTokenUserRole_PoU_ElementArray() throws AuthenticationUtilsException, GeneralSAMLException, SamlValidationException {
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("A"), "A");
        AuthenticationUtilsClient auc = new AuthenticationUtilsClient(log, "SPIRIT_IDP");
        Assertion xuaAssertion = auc.obtainXUAAssertion("admin", "a", true);
        Element element = SAML2Utils.toElement(xuaAssertion);
        
        // round-trip the assertion through DOM before validating it
        Assertion assertion = (Assertion) SAML2Utils.fromElement(element);
        System.out.println(assertion.getSubject().getNameID().getValue());
        DefaultSAMLAssertionValidator validator = new DefaultSAMLAssertionValidator(log);
        ServerXUAConfiguration config = ServerXUAConfiguration.getInstance();
        // The parsed copy is checked here, so the check covers what survives the DOM round trip.
        validator.validate(assertion, config.getTrusted_certs());
        auc.validate(xuaAssertion); 
    }
}
