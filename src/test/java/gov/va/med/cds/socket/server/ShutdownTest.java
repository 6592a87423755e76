/*
 * Runs the adapter in child JVMs to check two things: a second instance on a taken port exits with
 * -1, and a -shutdown run ends the first instance with status 0 and frees its port.
 */
package gov.va.med.cds.socket.server;

import static gov.va.med.cds.socket.server.AdapterTestSupport.freePort;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The adapter in a JVM of its own, stopped by "-shutdown" from another.
 */
public class ShutdownTest {

	static Process run(String context, int port, int jmxPort, String... args) throws Exception {
		// Each child uses this JVM's java and classpath and is configured only by -D properties;
		// its output and errors are appended to target/shutdown-test.log.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dlog4j.configurationFile=conf/log4j2.xml", "-Dsocket.adapter.context=" + context,
				"-Dadapter.port=" + port, "-Djmx.port=" + jmxPort, "-Dbroker.url=vm://shutdown",
				MinaServerManager.class.getName());
		// Extra arguments follow the main class name, so they reach main, as -shutdown does.
		builder.command().addAll(java.util.Arrays.asList(args));
		return builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/shutdown-test.log"))).start();
	}

	@Test
	public void shutdownEndsTheRunningAdapter() throws Exception {
		int port = freePort();
		int jmxPort = freePort();
		Process adapter = run("conf/socket-adapter-context.xml", port, jmxPort);
		try {
			// Polls every 500 ms and gives up after 60 tries, about 30 s, or as soon as the child
			// has died.
			for (int tries = 0; !listens(port); tries++) {
				assertTrue("the adapter does not listen", tries < 60 && adapter.isAlive());
				Thread.sleep(500);
			}
			// A second adapter on the same port fails to bind and ends with -1.
			Process second = run("conf/socket-adapter-context.xml", port, freePort());
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			// The -1 is read as 255 where the exit status keeps only its low eight bits.
			assertEquals(255, second.exitValue());
			Process shutdown = run("conf/shutdown-context.xml", port, jmxPort, "-shutdown");
			assertTrue(shutdown.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, shutdown.exitValue());
			assertTrue(adapter.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, adapter.exitValue());
			assertFalse(listens(port));
		} finally {
			// Kills the first adapter if an assertion failed while it was still running.
			adapter.destroyForcibly();
		}
	}

	static boolean listens(int port) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (ConnectException e) {
			// A refused connection means nothing listens; other I/O failures propagate.
			return false;
		}
	}
}
