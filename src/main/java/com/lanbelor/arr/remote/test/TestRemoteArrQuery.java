/*
 * A JUnit test that writes one archive log entry, loads the client XUA configuration, then sends
 * one find-audit-events query to a local endpoint for one patient and user. The query covers a
 * window from a fixed start instant up to the moment the test runs. It makes no assertions, so it
 * passes unless a call throws.
 */
package com.lanbelor.arr.remote.test;

import com.lanbelor.arr.remote.FindAuditEventsException;
import com.lanbelor.arr.remote.FindAuditEventsRemote;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.joda.time.DateTime;
import org.junit.Test;

public class TestRemoteArrQuery {

	private static String endpoint = "http://localhost:8888/SpiritIdentityProvider2/ARR";

	@Test
	public void test() throws FindAuditEventsException,
			DatatypeConfigurationException, JAXBException {

		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"), "A");
		l.addInfo("EMIL");
		l.log();

		// The returned instance is discarded; the call only makes sure the configuration singleton
		// has been obtained before the query is built.
		ClientXUAConfiguration.getInstance();
		
		FindAuditEventsRemote faer = new FindAuditEventsRemote();
		new FindAuditEventsRemote();
		faer.setPatientId("A.13171788058901^^^&1.2.3.4.5.1.1000.990.1&ISO");
		faer.setUserId("cn=Spirit Admin,ou=users,cn=IHE-ITI-PWP,o=spirit,c=at");
		
		DatatypeFactory df = DatatypeFactory.newInstance();
		GregorianCalendar gc = new GregorianCalendar();
		// The start string carries a +01:00 offset; toDate turns it into an absolute instant, so
		// the calendar holds the same moment expressed in the JVM's default zone.
		DateTime beginDate = new DateTime("2010-03-22T12:08:57+01:00");
		gc.setTime(beginDate.toDate());
		
		faer.setBeginDateTime(df.newXMLGregorianCalendar(gc));

		// A second calendar gives the end of the window, set to the current time.
		gc = new GregorianCalendar();
		gc.setTime(new Date());
		faer.setEndDateTime(df.newXMLGregorianCalendar(gc));

		faer.doQuery(endpoint);

	}

}
