package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;

import java.util.UUID;

import org.opensaml.common.SAMLVersion;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xml.Configuration;

/**
 * Creates XACML policy queries
 */
public class XACMLPolicyQuery {

	/**
	 * @return A new, empty xacml-samlp:XACMLPolicyQuery of SAML version 2.0 with a random ID
	 * @throws GeneralSAMLException
	 *             If OpenSAML can not be initialised
	 */
	public XACMLPolicyQueryType createPolicyQuery() throws GeneralSAMLException {
		// Bootstrapping comes first because the builder lookup below needs OpenSAML's registry
		// filled.
		SAML2Utils.bootstrap();
		XACMLPolicyQueryType q = (XACMLPolicyQueryType) Configuration.getBuilderFactory()
						.getBuilder(XACMLPolicyQueryType.DEFAULT_ELEMENT_NAME_XACML20)
						.buildObject(XACMLPolicyQueryType.DEFAULT_ELEMENT_NAME_XACML20);
		// The underscore keeps the ID a valid XML name when the UUID starts with a digit.
		q.setID("_" + UUID.randomUUID());
		q.setVersion(SAMLVersion.VERSION_20);
		return q;
	}
}
