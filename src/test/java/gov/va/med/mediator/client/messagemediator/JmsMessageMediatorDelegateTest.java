/*
 * Drives JmsMessageMediatorDelegate against an in-JVM broker started fresh for each test. One
 * JmsTemplate per queue is keyed by the queue name, and the test reads back what landed on each
 * queue.
 */
package gov.va.med.mediator.client.messagemediator;

import static gov.va.med.cds.socket.server.AdapterTestSupport.*;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

public class JmsMessageMediatorDelegateTest {

	/**
	 * MSH-3 and MSH-5 are filled in, and the message's own control id 442000002 differs from the
	 * acknowledged one in MSA-2, 442000001.
	 */
	static final String MSH = "MSH^~|\\&^%s^442^%s^200HD^20261212120000^^ACK^442000002^P^2.4\nMSA^AA^442000001\n";

	BrokerService broker;
	JmsMessageMediatorDelegate mediator = new JmsMessageMediatorDelegate();

	@Before
	public void start() throws Exception {
		// The broker must start first, because create=false in BROKER_URL makes a connection fail
		// instead of starting a broker of its own.
		broker = startBroker();
		Map<String, JmsTemplate> queues = new HashMap<String, JmsTemplate>();
		for (String queue : new String[] { "TIUHL7", "HDR TIU", "HDRVTLS-HTH" }) {
			JmsTemplate template = new JmsTemplate(new ActiveMQConnectionFactory(BROKER_URL));
			template.setDefaultDestinationName(queue);
			queues.put(queue, template);
		}
		mediator.setSendingApplicationToJmsTemplateMap(queues);
		mediator.setSendingOrganization("VHA");
	}

	@After
	public void stop() throws Exception {
		broker.stop();
		// Waiting for the stop lets the next test start a broker under the same name.
		broker.waitUntilStopped();
	}

	@Test
	public void routesTiuhl7ByReceivingApplicationElseBySenderAndHdrvtlsForHthHdr() throws Exception {
		String tiu = String.format(MSH, "TIUHL7", "HDR TIU");
		assertEquals("SUCCESS", mediator.processMessage(tiu));
		BytesMessage landed = receive("HDR TIU");
		assertEquals(tiu, text(landed));
		// The correlation id equals the MSA-2 value, not the MSH-10 value 442000002.
		assertEquals("442000001", landed.getJMSCorrelationID());
		assertFalse(landed.getBooleanProperty("persistOriginalMessage"));
		// With receiving application OTHER, the TIUHL7 message lands on its sender's queue, and
		// passing true sets persistOriginalMessage.
		assertEquals("SUCCESS", mediator.processMessage(String.format(MSH, "TIUHL7", "OTHER"), true));
		assertTrue(receive("TIUHL7").getBooleanProperty("persistOriginalMessage"));
		assertEquals("SUCCESS", mediator.processMessage(String.format(MSH, "HDRVTLS", "HTH HDR")));
		assertNotNull(receive("HDRVTLS-HTH"));
	}

	@Test
	public void answersTheErrorSectionForASenderWithNoQueueAndForIhs() {
		String error = "<errorSection>CDS-Socket-Facade: Error sending message to queue. ";
		assertTrue(mediator.processMessage(String.format(MSH, "HDRVTLS", "OTHER")).startsWith(error));
		mediator.setSendingOrganization("IHS");
		// A TIUHL7 message that would otherwise route still gets the error answer once the
		// organization is IHS.
		assertTrue(mediator.processMessage(String.format(MSH, "TIUHL7", "HDR TIU")).startsWith(error));
	}
}
