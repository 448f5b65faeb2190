package com.lanbelor.saml;

import com.lanbelor.saml.signer.GeneralSAMLException;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

/**
 * Static helpers for OpenSAML 2 objects: DOM conversion, XSPA attribute lookup and validation.
 */
public final class SAML2Utils {

	/** Attribute names: XSPA subject attributes and the XACML resource id */
	public static final String ROLE = "urn:oasis:names:tc:xacml:2.0:subject:role",
					ORGANIZATION = "urn:oasis:names:tc:xspa:1.0:subject:organization",
					ORGANIZATION_ID = "urn:oasis:names:tc:xspa:1.0:subject:organization-id",
					PURPOSE_OF_USE = "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse",
					RESOURCE_ID = "urn:oasis:names:tc:xacml:2.0:resource:resource-id";

	private SAML2Utils() {
	}

	/**
	 * Bootstraps OpenSAML unless it has already been done
	 * @throws GeneralSAMLException	When OpenSAML cannot be initialised
	 */
	public static synchronized void bootstrap() throws GeneralSAMLException {
		// Only a finished bootstrap registers the Assertion builder, so this also sees a bootstrap
		// done elsewhere; synchronized stops two threads bootstrapping at once.
		if (Configuration.getBuilderFactory().getBuilder(Assertion.DEFAULT_ELEMENT_NAME) == null) {
			try {
				DefaultBootstrap.bootstrap();
			} catch (ConfigurationException e) {
				throw new GeneralSAMLException("Unable to initialise OpenSAML", e);
			}
		}
	}

	/**
	 * Marshals an OpenSAML object (or returns its cached DOM)
	 * @param object	The object
	 * @return The DOM element of the object
	 * @throws GeneralSAMLException	When no marshaller is known or marshalling fails
	 */
	public static Element toElement(XMLObject object) throws GeneralSAMLException {
		// Every helper bootstraps first, since the marshaller, unmarshaller and validator
		// registries are empty until then.
		bootstrap();
		// An unregistered element type gives a null marshaller; this reports it instead of a
		// NullPointerException.
		Marshaller m = Configuration.getMarshallerFactory().getMarshaller(object);
		if (m == null) {
			throw new GeneralSAMLException("No marshaller for " + object.getElementQName());
		}
		try {
			return m.marshall(object);
		} catch (MarshallingException e) {
			throw new GeneralSAMLException(e);
		}
	}

	/**
	 * Unmarshals a namespace-aware DOM element
	 * @param element	The element
	 * @return The OpenSAML object, or null when no unmarshaller is known for the element
	 * @throws GeneralSAMLException	When unmarshalling fails
	 */
	public static XMLObject fromElement(Element element) throws GeneralSAMLException {
		bootstrap();
		// Here an unknown element is not an error: the caller receives null.
		Unmarshaller u = Configuration.getUnmarshallerFactory().getUnmarshaller(element);
		try {
			return u == null ? null : u.unmarshall(element);
		} catch (UnmarshallingException e) {
			throw new GeneralSAMLException(e);
		}
	}

	/**
	 * @return The value of the subject's NameID
	 */
	public static String getSubjectValue(Subject subject) {
		// Assumes a plain NameID; a subject without one throws NullPointerException.
		return subject.getNameID().getValue();
	}

	/**
	 * @return The XSPA role of the assertion, or null
	 */
	public static String getRole(Assertion assertion) {
		return getAttributeValue(assertion, ROLE);
	}

	/**
	 * @return The XSPA organization of the assertion, or null
	 */
	public static String getOrganization(Assertion assertion) {
		return getAttributeValue(assertion, ORGANIZATION);
	}

	/**
	 * @return The XSPA purpose of use of the assertion, or null
	 */
	public static String getPurposeOfUse(Assertion assertion) {
		return getAttributeValue(assertion, PURPOSE_OF_USE);
	}

	/**
	 * @return The XSPA organization id of the assertion, or null
	 */
	public static String getOrganizationID(Assertion assertion) {
		return getAttributeValue(assertion, ORGANIZATION_ID);
	}

	/**
	 * Validates the object with the OpenSAML SAML 2 schema validators
	 * @throws ValidationException	When the object breaks the schema
	 */
	public static void validateSchema(XMLObject object) throws ValidationException, GeneralSAMLException {
		bootstrap();
		// The suite ids are the ones the OpenSAML bootstrap registers.
		Configuration.getValidatorSuite("saml2-core-schema-validator").validate(object);
	}

	/**
	 * Validates the object with the OpenSAML SAML 2 specification validators
	 * @throws ValidationException	When the object breaks the specification
	 */
	public static void validateSpec(XMLObject object) throws ValidationException, GeneralSAMLException {
		bootstrap();
		Configuration.getValidatorSuite("saml2-core-spec-validator").validate(object);
	}

	/**
	 * @return The text of the first value of the first attribute with this name, or null
	 */
	private static String getAttributeValue(Assertion assertion, String name) {
		// Statements and attributes are searched in document order. The first attribute with
		// exactly this name and at least one value wins, and attributes without values are
		// skipped.
		for (AttributeStatement as : assertion.getAttributeStatements()) {
			for (Attribute a : as.getAttributes()) {
				if (name.equals(a.getName()) && !a.getAttributeValues().isEmpty()) {
					XMLObject v = a.getAttributeValues().get(0);
					// Only xs:string and xs:any values are read; any other type gives null without
					// searching further.
					return v instanceof XSString ? ((XSString) v).getValue() : v instanceof XSAny ? ((XSAny) v).getTextContent() : null;
				}
			}
		}
		return null;
	}
}
