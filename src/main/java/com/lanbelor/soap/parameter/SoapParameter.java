package com.lanbelor.soap.parameter;

import com.lanbelor.soap.io.SoapEndpoint;

import java.util.UUID;

/**
 * Endpoint and WS-Addressing values of a SOAP message
 */
public class SoapParameter {
	private final SoapEndpoint endpoint;
	private final String action;
	private final String messageId;
	private final String relatesTo;

	/**
	 * A message with a generated message id
	 * 
	 * @param endpoint
	 *            Where the message goes
	 * @param action
	 *            The wsa:Action
	 */
	public SoapParameter(SoapEndpoint endpoint, String action) {
		// No message ID is given, so a "urn:uuid:" one is generated, and there is no RelatesTo.
		this(endpoint, action, null, null, null, null);
	}

	/**
	 * @see #SoapParameter(SoapEndpoint, String, String, String, String, Object)
	 */
	public SoapParameter(SoapEndpoint endpoint, String action, String messageId, String altMessageId,
					String relatesTo) {
		this(endpoint, action, messageId, altMessageId, relatesTo, null);
	}

	/**
	 * @param endpoint
	 *            Where the message goes
	 * @param action
	 *            The wsa:Action
	 * @param messageId
	 *            The wsa:MessageID, sent as it is
	 * @param altMessageId
	 *            The wsa:MessageID used when messageId is null; if both are null one is generated
	 * @param relatesTo
	 *            The wsa:RelatesTo, or null for none
	 * @param unused
	 *            Not used
	 */
	public SoapParameter(SoapEndpoint endpoint, String action, String messageId, String altMessageId,
					String relatesTo, Object unused) {
		this.endpoint = endpoint;
		this.action = action;
		// The first non-null of messageId and altMessageId, or else "urn:uuid:" followed by a
		// random UUID, so getMessageId never returns null.
		this.messageId = messageId != null ? messageId : altMessageId != null ? altMessageId : "urn:uuid:"
						+ UUID.randomUUID();
		this.relatesTo = relatesTo;
	}

	/**
	 * @return Where the message goes
	 */
	public SoapEndpoint getEndpoint() {
		return endpoint;
	}

	/**
	 * @return The wsa:Action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @return The wsa:MessageID
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * @return The wsa:RelatesTo, or null
	 */
	public String getRelatesTo() {
		return relatesTo;
	}
}
