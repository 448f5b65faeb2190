package com.lanbelor.xacml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.List;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Statement;
import org.opensaml.xacml.ctx.ResponseType;
import org.opensaml.xacml.profile.saml.XACMLAuthzDecisionStatementType;
import org.w3c.dom.Element;

/**
 * Reads the answer of a decision point to a XACML authorization decision query
 */
public class XACMLAuthorizationResponse {

	private final ArchiveLogMessage l;

	/**
	 * @param l
	 *            The logger
	 */
	public XACMLAuthorizationResponse(ArchiveLogMessage l) {
		this.l = l;
	}

	/**
	 * @return The assertions of the response
	 */
	public List<Assertion> getAssertionsList(Response response) {
		return response.getAssertions();
	}

	/**
	 * @return The xacml-context:Response of the assertion's XACMLAuthzDecisionStatement
	 * @throws XACMLUtilsException
	 *             If the assertion has no such statement
	 */
	public ResponseType getXACMLDecisionResponseObject(Assertion assertion) throws XACMLUtilsException {
		return getStatement(assertion).getResponse();
	}

	/**
	 * @return The XACMLAuthzDecisionStatement of the assertion as DOM
	 * @throws XACMLUtilsException
	 *             If the assertion has no such statement
	 * @throws GeneralSAMLException
	 *             If it can not be marshalled
	 */
	public Element getXACMLDecisionStatement(Assertion assertion) throws XACMLUtilsException, GeneralSAMLException {
		return SAML2Utils.toElement(getStatement(assertion));
	}

	/**
	 * Returns the first XACMLAuthzDecisionStatement in statement order and ignores any later ones.
	 */
	private XACMLAuthzDecisionStatementType getStatement(Assertion assertion) throws XACMLUtilsException {
		for (Statement s : assertion.getStatements())
			if (s instanceof XACMLAuthzDecisionStatementType)
				return (XACMLAuthzDecisionStatementType) s;
		// The error is recorded with the assertion ID before the exception is thrown, because the
		// exception's message leaves the ID out.
		l.addError("No XACMLAuthzDecisionStatement in the assertion " + assertion.getID());
		throw new XACMLUtilsException("No XACMLAuthzDecisionStatement found");
	}
}
