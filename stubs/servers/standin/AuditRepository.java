/*
 * Stand-in for the NHIN audit record repository's FindAuditEvents service
 * (SpiritIdentityProvider2/ARR): answers with the audit messages of audit-messages.xml that match
 * the patient, the user and the time range of the query.
 */
package standin;

import javax.xml.bind.DatatypeConverter;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The audit record repository: FindAuditEvents over the audit messages it holds
 */
class AuditRepository extends StandIn {
	private static final String NS = "http://nhinc.services.com/schema/auditmessage";
	private final Document held;

	AuditRepository() throws Exception {
		held = parse(open("audit-messages.xml"));
	}

	String answer(Element header, Element payload, SOAPMessage reply) throws Exception {
		Element q = find(payload, "FindAuditEvents");
		if (q == null)
			throw new IllegalArgumentException("No FindAuditEvents in the body");
		Document d = newDoc();
		Element r = el(d, NS, "ns:FindAuditEventsResponse", null);
		for (Element m : all(held, "AuditMessage")) {
			long at = millis(find(m, "EventIdentification").getAttribute("EventDateTime"), 0);
			if (holds(m, "ParticipantObjectIdentification", "ParticipantObjectID", text(q, "patientId"))
							&& holds(m, "ActiveParticipant", "UserID", text(q, "userId"))
							&& at >= millis(text(q, "beginDateTime"), Long.MIN_VALUE) && at <= millis(text(q, "endDateTime"), Long.MAX_VALUE))
				imp(el(r, NS, "ns:FindAuditEventsReturn", null), m);
		}
		put(reply, r);
		return (text(header, "Action") == null ? "urn:FindAuditEvents" : text(header, "Action")) + "Response";
	}

	/**
	 * @return true when the value is empty or an element of the message has it as attribute
	 */
	private static boolean holds(Element m, String element, String attribute, String value) {
		if (value == null || value.length() == 0)
			return true;
		for (Element e : all(m, element))
			if (value.equals(e.getAttribute(attribute)))
				return true;
		return false;
	}

	private static long millis(String dateTime, long none) {
		return dateTime == null || dateTime.length() == 0 ? none : DatatypeConverter.parseDateTime(dateTime)
						.getTimeInMillis();
	}
}
