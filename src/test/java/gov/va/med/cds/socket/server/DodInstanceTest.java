package gov.va.med.cds.socket.server;

import static gov.va.med.cds.socket.server.AdapterTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A DOD instance of the adapter, started by its main with the shipped context.
 */
public class DodInstanceTest {

	@Test
	public void everyRequestGoesToTheChdrQueue() throws Exception {
		startBroker();
		int port = startAdapter("DOD");
		String request = "MSH^~|\\&^CHDR^DOD^HDR^200HD^20261212120000^^ORU~R01^DOD000001^P^2.4\rPID^1\r";
		assertEquals("SUCCESS", send(port, frame(request)));
		// A DOD adapter queues on CHDR_QUEUE whatever the sender; the body has CRs as LFs, without
		// a trailing one.
		assertEquals(request.replace('\r', '\n').trim(), text(receive("CHDR_QUEUE")));
	}
}
