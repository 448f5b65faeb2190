/*
 * Sends a WS-Trust security token request as a JUnit test. It loads the client XUA configuration,
 * takes the container registered for SPIRIT_IDP, builds a client through the factory and sends a
 * request with three string arguments.
 */
package test.com.spirit.ws.trust.client;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ws.XUA.client.ClientImplLoaderException;
import com.lanbelor.ws.XUA.client.RequestSecurityTokenClient;
import com.lanbelor.ws.XUA.client.RequestSecurityTokenFactory;
import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import org.junit.Test;

public class TestRequestSecurityToken {
    @Test
    public void testRST() throws ConfigurationException, ClientImplLoaderException, RequestSecurityTokenException {
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("TEST"), "Subject");
        ClientXUAConfiguration configuration = ClientXUAConfiguration.getInstance();
        WSTrustConfigurationContainer configuration_container = configuration.getConfigurationFor("SPIRIT_IDP");
        RequestSecurityTokenFactory factory = RequestSecurityTokenFactory.getInstance();
        RequestSecurityTokenClient requestSecurityToken = factory.createClient(configuration_container, log);
        // The logger and container that createClient already received are passed again, so the
        // client holds these exact objects before sendRequest runs.
        requestSecurityToken.setLogger(log);
        requestSecurityToken.setContainer(configuration_container);
        requestSecurityToken.sendRequest("admin", "a", "TREATMENT");
    }
}
