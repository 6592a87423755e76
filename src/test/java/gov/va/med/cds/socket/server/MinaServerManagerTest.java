package gov.va.med.cds.socket.server;

import static gov.va.med.cds.socket.server.AdapterTestSupport.*;
import static org.junit.Assert.*;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.jms.BytesMessage;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.broker.BrokerService;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The VHA adapter started by its main with the shipped context, over a real socket.
 */
public class MinaServerManagerTest {

	static final String HTAPPL = "MSH^~|\\&^HTAPPL^442^HDR HTADL^200HD^20261212120000^^ORU~R01^%s^%s^2.4\r"
			+ "PID^1^^1012345678V123456\r";

	static BrokerService broker;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		broker = startBroker();
		port = startAdapter("VHA");
	}

	@Test
	public void startListensRegistersBothMBeansAndClosesIdleConnections() throws Exception {
		MBeanServerConnection jmx = JMXConnectorFactory.connect(new JMXServiceURL(System.getProperty("jmx.url")
				.replace("${jmx.port}", System.getProperty("jmx.port")))).getMBeanServerConnection();
		assertTrue(jmx.isRegistered(new ObjectName("gov.va.med.cds.adapter.socket:name=ServerManager")));
		assertTrue(jmx.isRegistered(new ObjectName("org.apache.mina.transport.socket.nio:type=acceptor,name=NioSocketAcceptor")));
		try (Socket idle = new Socket("localhost", port)) {
			idle.setSoTimeout(9000);
			assertEquals(-1, idle.getInputStream().read());
		}
	}

	@Test
	public void acceptedRequestLandsOnTheSendersQueue() throws Exception {
		String request = String.format(HTAPPL, "442000001", "P");
		assertEquals("SUCCESS", send(port, frame(request)));
		assertEquals(request.replace('\r', '\n').trim(), text(receive("HTAPPL")));
	}

	@Test
	public void rejectedRequestsGetTheErrorBatchAndAreAudited() throws Exception {
		assertEquals("BHS^~|\\&^VHA_HDR^^HTAPPL^442^", send(port, frame(String.format(HTAPPL, "442000009", "T"))).substring(0, 29));
		assertTrue(new String(Files.readAllBytes(Paths.get("logs/audit.log")), StandardCharsets.UTF_8)
				.contains("sendingApplication=HTAPPL id=442000009"));
		String[] rejected = { frame("FHS^~|\\&\r" + String.format(HTAPPL, "442000010", "P")),
				frame("MSH^~|\\&^HTH^442^no version"), "\u000bMSH^~|\\&^HTAPPL^442" };
		for (String bytes : rejected) {
			assertEquals("BHS^~|\\&^VHA_HDR^^", send(port, bytes).substring(0, 18));
		}
		assertNull(receive("HTAPPL"));
	}

	@Test
	public void labBatchLandsAsOneMessagePerPatient() throws Exception {
		String msh = "MSH^~|\\&^LA7LAB^503^HDR LAB^200HD^20261212120000^^ORU~R01^503000001^P^2.4";
		assertEquals("SUCCESS", send(port, frame(msh + "\rPID^1\rOBX^1^NM^GLU^^98\rPID^2\rOBX^1^NM^HGB^^14\r")));
		assertEquals(msh + "\nPID^1\nOBX^1^NM^GLU^^98\n", text(receive("LA7LAB")));
		assertEquals(msh + "\nPID^2\nOBX^1^NM^HGB^^14\n", text(receive("LA7LAB")));
	}

	@Test
	public void brokerDownAnswersTheErrorSection() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
		try {
			assertTrue(send(port, frame(String.format(HTAPPL, "442000002", "P")))
					.startsWith("<errorSection>CDS-Socket-Facade: Error sending message to queue. "));
		} finally {
			broker = startBroker();
		}
	}
}
