/*
 * Covers the SOAP layer. SoapMessageCreator writes the WS-Addressing header and body, and
 * SoapManipulation matches an answer to its request by RelatesTo against the MessageID. SoapClient
 * posts to a local HttpServer that either echoes the request or returns a SOAP 1.2 fault with
 * status 500. The last test checks that asking the client XUA configuration for an unknown name
 * throws ConfigurationException.
 */
package com.lanbelor.soap;

import static org.junit.Assert.assertEquals;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.soap.exception.SoapAddressingException;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapManipulation;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;
import org.w3c.dom.Document;

public class SoapTest {
	private static final String WSA = "http://www.w3.org/2005/08/addressing";
	/**
	 * A SOAP 1.2 Receiver fault whose reason text becomes the exception message.
	 */
	private static final String FAULT = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body><e:Fault>"
					+ "<e:Code><e:Value>e:Receiver</e:Value></e:Code><e:Reason><e:Text xml:lang=\"en\">boom</e:Text></e:Reason>"
					+ "</e:Fault></e:Body></e:Envelope>";

	private static SOAPMessage message(String messageId, String altId, String relatesTo) throws Exception {
		Document body = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
		body.appendChild(body.createElementNS("urn:t", "t:Req"));
		// The last three arguments are the MessageID, altId and RelatesTo; the tests pass null for
		// those they do not set.
		SoapParameter p = new SoapParameter(new SoapEndpoint("http://127.0.0.1/x", "SOAP 1.2 Protocol"), "urn:act",
						messageId, altId, relatesTo);
		return new SoapMessageCreator().createSoap(p, body);
	}

	private static String wsa(SOAPMessage m, String name) throws Exception {
		// Returns the text of the first header element with that addressing name.
		return m.getSOAPHeader().getElementsByTagNameNS(WSA, name).item(0).getTextContent();
	}

	@Test
	public void createdMessageCarriesAddressingAndMatchesOnlyItsAnswer() throws Exception {
		SOAPMessage request = message("uuid:42", null, null);
		assertEquals("uuid:42", wsa(request, "MessageID"));
		assertEquals("urn:act", wsa(request, "Action"));
		assertEquals("t:Req", request.getSOAPBody().getFirstChild().getNodeName());
		// The answer's RelatesTo equals the request's MessageID, so matching passes; the next
		// call, with another RelatesTo, must throw SoapAddressingException.
		new SoapManipulation().matchRequestResponse(request, message(null, "answer", "uuid:42"));
		try {
			new SoapManipulation().matchRequestResponse(request, message(null, "answer", "uuid:other"));
			throw new AssertionError("mismatch accepted");
		} catch (SoapAddressingException expected) {
		}
	}

	@Test
	public void requestReturnsAnswerAndRaisesFault() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", x -> {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			try (InputStream is = x.getRequestBody()) {
				is.transferTo(in);
			}
			// Echoing the body means the answer carries the same MessageID that was sent.
			reply(x, 200, in.toByteArray());
		});
		server.createContext("/fault", x -> reply(x, 500, FAULT.getBytes("UTF-8")));
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// request is called with a URL here and with a String below.
			SOAPMessage answer = new SoapClient().request(message("uuid:7", null, null), new URL(base + "/echo"));
			assertEquals("uuid:7", wsa(answer, "MessageID"));
			try {
				new SoapClient().request(message("uuid:8", null, null), base + "/fault");
				throw new AssertionError("fault not raised");
			} catch (SoapFaultException expected) {
				assertEquals("boom", expected.getMessage());
			}
		} finally {
			// Stops the server whatever the outcome, freeing its port and threads.
			server.stop(0);
		}
	}

	private static void reply(com.sun.net.httpserver.HttpExchange x, int status, byte[] b) throws java.io.IOException {
		x.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		// The body length is given up front, so the response has a fixed Content-Length; the
		// exchange is closed after writing.
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@Test(expected = ConfigurationException.class)
	public void unknownClientConfigurationIsRefused() throws Exception {
		ClientXUAConfiguration.getInstance().getConfigurationFor("NO_SUCH");
	}
}
