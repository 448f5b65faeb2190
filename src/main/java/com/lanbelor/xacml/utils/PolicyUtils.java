package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helpers for XACML 2.0 policies held as DOM
 */
public class PolicyUtils {

	/**
	 * Namespace of the XACML 2.0 policy schema. PolicySet and its Target are created in it.
	 */
	private static final String XACML20 = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";

	/**
	 * What a policy id names
	 */
	public enum IDENTIFIER_TYPE {
		POLICY, POLICY_SET
	}

	private final ArchiveLogMessage l;

	/**
	 * @param l
	 *            The logger
	 */
	public PolicyUtils(ArchiveLogMessage l) {
		this.l = l;
	}

	/**
	 * Writes the document out and parses it again, which gives a clean copy
	 * 
	 * @param doc
	 *            The document
	 * @return The new document
	 * @throws XACMLUtilsException
	 *             If it can not be written or parsed
	 */
	public static Document workaround(Document doc) throws XACMLUtilsException {
		// Only the SoapSecurityException is rewrapped, so callers of these helpers catch a single
		// exception type.
		try {
			return SoapSecurity.workaround(doc);
		} catch (SoapSecurityException e) {
			throw new XACMLUtilsException(e);
		}
	}

	/**
	 * @param stmt
	 *            A XACML policy statement
	 * @param type
	 *            Whether to return its policies or its policy sets
	 * @return The policies or policy sets of the statement as DOM
	 * @throws XACMLUtilsException
	 *             If one can not be marshalled
	 */
	public static Element[] getPolicies(XACMLPolicyStatementType stmt, IDENTIFIER_TYPE type) throws XACMLUtilsException {
		// Any type other than POLICY, null included, selects the policy sets.
		List<? extends XMLObject> policies = type == IDENTIFIER_TYPE.POLICY ? stmt.getPolicies() : stmt.getPolicySets();
		Element[] els = new Element[policies.size()];
		// The first element that fails to marshal aborts the whole call, so no partial array is
		// returned. An empty statement gives an empty array.
		try {
			for (int i = 0; i < els.length; i++)
				els[i] = SAML2Utils.toElement(policies.get(i));
		} catch (GeneralSAMLException e) {
			throw new XACMLUtilsException(e);
		}
		return els;
	}

	/**
	 * Creates a XACML 2.0 PolicySet with an empty Target that holds copies of the policies
	 * 
	 * @param policies
	 *            Policy or PolicySet elements
	 * @param newPolicySetId
	 *            The PolicySetId
	 * @param policyCombiningAlgId
	 *            The PolicyCombiningAlgId
	 * @return A new document whose root is the PolicySet
	 * @throws XACMLUtilsException
	 *             If no document can be created
	 */
	public Document createPolicySet(Element[] policies, String newPolicySetId, String policyCombiningAlgId) throws XACMLUtilsException {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new XACMLUtilsException(e);
		}
		Element set = doc.createElementNS(XACML20, "PolicySet");
		// Declares XACML20 as the default namespace on the element itself, so the unprefixed
		// PolicySet and its Target serialise in that namespace.
		set.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", XACML20);
		set.setAttributeNS(null, "PolicySetId", newPolicySetId);
		set.setAttributeNS(null, "PolicyCombiningAlgId", policyCombiningAlgId);
		// Target comes first, ahead of the copied policies, because the XACML schema puts it
		// before a PolicySet's policies.
		set.appendChild(doc.createElementNS(XACML20, "Target"));
		// importNode copies deeply, so the given elements stay in their own documents.
		for (Element p : policies)
			set.appendChild(doc.importNode(p, true));
		doc.appendChild(set);
		// The check comes first so the message is built only when shouldLogFinest is true.
		if (l.shouldLogFinest())
			l.addFinest("Created the policy set " + newPolicySetId + " of " + policies.length + " policies");
		return doc;
	}
}
