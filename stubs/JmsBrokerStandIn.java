/*
 * Stand-in for the JMS broker that the socket adapter sends to: an ActiveMQ BrokerService on
 * localhost (tcp://localhost:61616, or the URL given as the first argument), which prints each
 * message that lands on a queue: the queue, the JMS correlation id, persistOriginalMessage and
 * the text. It keeps nothing on disk. Run it with the classpath that "mvn package" leaves in
 * target/lib (see README).
 */
import java.nio.charset.StandardCharsets;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.command.Message;
import org.apache.activemq.util.ByteSequence;

public class JmsBrokerStandIn {

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("stand-in");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(args.length > 0 ? args[0] : "tcp://localhost:61616");
		broker.setPlugins(new BrokerPlugin[] { next -> new BrokerFilter(next) {
			@Override
			public void send(ProducerBrokerExchange exchange, Message message) throws Exception {
				ByteSequence body = message.getContent();
				System.out.printf("queue=%s correlationId=%s persistOriginalMessage=%s%n%s%n%n",
						message.getDestination().getPhysicalName(), message.getCorrelationId(),
						message.getProperty("persistOriginalMessage"), body == null ? ""
								: new String(body.getData(), body.getOffset(), body.getLength(), StandardCharsets.ISO_8859_1)
										.replace('\r', '\n'));
				super.send(exchange, message);
			}
		} });
		broker.start();
		System.out.println("JMS broker stand-in listening on " + broker.getTransportConnectors().get(0).getPublishableConnectString());
		broker.waitUntilStopped();
	}
}
