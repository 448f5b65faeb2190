package com.lanbelor.wstrust13;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the WS-Trust 1.3 beans and elements. The elements declared here come back as
 * JAXBElement from a lax any list; other elements stay DOM elements.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * The declarations below match wst elements only while this equals the namespace in
	 * package-info.
	 */
	private static final String NS = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

	public RequestSecurityTokenType createRequestSecurityTokenType() {
		return new RequestSecurityTokenType();
	}

	public RequestSecurityTokenResponseCollectionType createRequestSecurityTokenResponseCollectionType() {
		return new RequestSecurityTokenResponseCollectionType();
	}

	public ValidateTargetType createValidateTargetType() {
		return new ValidateTargetType();
	}

	/**
	 * @return wst:RequestType
	 */
	@XmlElementDecl(namespace = NS, name = "RequestType")
	public JAXBElement<String> createRequestType(String value) {
		return new JAXBElement<String>(new QName(NS, "RequestType"), String.class, value);
	}

	/**
	 * @return wst:TokenType
	 */
	@XmlElementDecl(namespace = NS, name = "TokenType")
	public JAXBElement<String> createTokenType(String value) {
		return new JAXBElement<String>(new QName(NS, "TokenType"), String.class, value);
	}

	/**
	 * @return wst:Status
	 */
	@XmlElementDecl(namespace = NS, name = "Status")
	public JAXBElement<StatusType> createStatus(StatusType value) {
		// wst:Status comes back from a response's any list as a JAXBElement wrapping a StatusType,
		// so callers take the bean with getValue.
		return new JAXBElement<StatusType>(new QName(NS, "Status"), StatusType.class, value);
	}
}
