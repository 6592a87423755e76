package gov.va.med.cds.socket.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Starts an in-JVM broker and the adapter with the shipped context, sends MLLP frames to it and
 * reads what landed on a queue.
 */
public class AdapterTestSupport {

	public static final String BROKER_URL = "vm://test?create=false";

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static BrokerService startBroker() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("test");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		return broker;
	}

	/**
	 * Starts the adapter as its main does, on free ports; returns the adapter's port.
	 */
	public static int startAdapter(String sendingOrganization) throws Exception {
		int port = freePort();
		System.setProperty("adapter.port", String.valueOf(port));
		System.setProperty("jmx.port", String.valueOf(freePort()));
		System.setProperty("broker.url", BROKER_URL);
		System.setProperty("sending.organization", sendingOrganization);
		MinaServerManager.main(new String[0]);
		return port;
	}

	public static String frame(String hl7Message) {
		return "\u000b" + hl7Message + "\u001c\r";
	}

	/**
	 * Sends the bytes on a new connection and returns the payload of the answer.
	 */
	public static String send(int port, String bytes) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(bytes.getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				answer.write(b);
			}
			String framed = answer.toString("ISO-8859-1");
			return framed.substring(1, framed.length() - 2);
		}
	}

	/**
	 * The next message on the queue, or null when none comes within 5 s.
	 */
	public static BytesMessage receive(String queue) throws Exception {
		Connection connection = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			return (BytesMessage) session.createConsumer(session.createQueue(queue)).receive(5000);
		} finally {
			connection.close();
		}
	}

	public static String text(BytesMessage message) throws Exception {
		byte[] body = new byte[(int) message.getBodyLength()];
		message.readBytes(body);
		return new String(body, StandardCharsets.ISO_8859_1);
	}
}
