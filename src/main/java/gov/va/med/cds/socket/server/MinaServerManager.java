/*
 * Runs the socket adapter's MINA acceptor and lets a second process stop a running one. main loads
 * run properties and the Spring context. When the first argument is -shutdown, main reaches the
 * running instance's ServerManager MBean through the clientConnector bean and invokes its shutdown
 * operation. On the serving side, an instance comes from createMinaServerManagerInstance and its
 * setters, then init configures sessions, binds and registers an acceptor MBean. shutdown and
 * stopServers reverse this by unregistering the MBean, disposing the acceptor and exiting. The
 * static applicationContext must be loaded before doShutdown reads it.
 */
package gov.va.med.cds.socket.server;

import gov.va.med.cds.properties.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.rmi.UnmarshalException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.integration.jmx.IoServiceMBean;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class MinaServerManager {

    private static Log LOGGER = LogFactory.getLog(MinaServerManager.class);

    private LogLevel defaultLogLevel;
    /**
     * Static so the static startup path can fill it in configureLoggingAndProperties and
     * doShutdown can look up clientConnector from it; it stays null until then.
     */
    private static ApplicationContext applicationContext = null;
    private NioSocketAcceptor minaServerAcceptor;
    private InetSocketAddress socketAddress;
    private IoServiceMBean acceptorMBean;
    /**
     * Optional listening port as text; when it is non-empty, init binds to it and ignores
     * socketAddress.
     */
    public String port;

    /**
     * Platform MBean server used by registerMBean; unregisterMBean fetches the same platform
     * server statically.
     */
    MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

    public void setDefaultLogLevel(LogLevel defaultLogLevel) {
        this.defaultLogLevel = defaultLogLevel;
    }

    public void setAcceptorMBean(IoServiceMBean acceptorMBean) {
        this.acceptorMBean = acceptorMBean;
    }

    public void setSocketAddress(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    public void setMinaServer(NioSocketAcceptor minaServer) {
        this.minaServerAcceptor = minaServer;
    }

    /**
     * Private, so instances come only from createMinaServerManagerInstance.
     */
    private MinaServerManager() {

    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }

    /**
     * Needs the acceptor and either port or socketAddress set first. Session settings are applied
     * before bind so every accepted session gets them: a 64 KiB read buffer, reader-idle after 5
     * seconds, and TCP keep-alive. A bind IOException ends the process with status -1. Other
     * exceptions, such as those from MBean registration, are only printed and the process keeps
     * running.
     */
    public void init() {
        this.minaServerAcceptor.getSessionConfig().setReadBufferSize(65536);
        this.minaServerAcceptor.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 5);
        this.minaServerAcceptor.getSessionConfig().setKeepAlive(true);
        try{
        	if(null!=port && !port.isEmpty())
        	{	
        		// InetSocketAddress(int) uses the wildcard address, so a port of "9000" listens on
        		// every interface at 9000.
        		minaServerAcceptor.bind(new InetSocketAddress(Integer.parseInt(port)));
        		LOGGER.info("Started listening on port" + port);
        	}
        	else
        	{
        		minaServerAcceptor.bind(socketAddress);
                LOGGER.info("Started listening on port : " + socketAddress.getPort() );
        	}
            // Reached only after a successful bind.
            registerMBean(minaServerAcceptor);
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("Error binding to port. Exiting CDS socket adapter application.");
			System.exit(-1);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Error registering MINA Server with MBean Server");
		}  
    }

    /**
     * The name is derived from the acceptor's class, for example
     * org.apache.mina.transport.socket.nio:type=acceptor,name=NioSocketAcceptor, while the object
     * registered is the injected acceptorMBean. unregisterMBean rebuilds the same name, so the two
     * must stay in step. A second registration under that name in the same JVM throws
     * InstanceAlreadyExistsException.
     */
    private void registerMBean(NioSocketAcceptor acceptor) throws MalformedObjectNameException, InstanceAlreadyExistsException,
            MBeanRegistrationException, NotCompliantMBeanException {
        
        ObjectName acceptorName = new ObjectName(acceptor.getClass().getPackage().getName() + ":type=acceptor,name="
                + acceptor.getClass().getSimpleName());
        mBeanServer.registerMBean(acceptorMBean, acceptorName);
       
    }
    
    private static void unregisterMBean(NioSocketAcceptor acceptor) throws Exception {
        ObjectName acceptorName = new ObjectName(acceptor.getClass().getPackage().getName() + ":type=acceptor,name="
                + acceptor.getClass().getSimpleName());
        // Skipped when init failed to register it, so that the acceptor is still disposed.
        if (ManagementFactory.getPlatformMBeanServer().isRegistered(acceptorName)) {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(acceptorName);
        }
    }

    
    public static void main(String args[]) {
        allMethodsFromMain(args);
    }

    /**
     * Without -shutdown, only properties and the Spring context are loaded here.
     */
    public static void allMethodsFromMain(String[] args) {
        configureLoggingAndProperties();
        if (isShutdown(args)) {
            doShutdown();
        }
    }

    private static boolean isShutdown(String[] args) {
        // Only the first argument is examined, and it must equal "-shutdown" exactly.
        return args.length != 0 && "-shutdown".equals(args[0]);
    }

    /**
     * A property of exactly 16 characters is used as its bytes in the platform default charset. A
     * missing value, or one of any other length, falls back to a new 16-byte array of zeros. The
     * result feeds PropertiesUtil when run properties are loaded.
     */
    private static byte[] getInitializationVector() {
        String ivString = System.getProperty("socketadapter.initialization.vector.string");
        byte[] iv = null;
        if (null != ivString && ivString.length() == 16) {
            iv = ivString.getBytes();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Initialization Vector: '" + ivString + "', size: " + ivString.length());
            }
        } else {
            iv = new byte[16];
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Initialization Vector is null");
            }
            
        }
        return iv;
    }

    private static void configureLoggingAndProperties() {
        // Order matters: run properties are loaded first because the log4j file and the Spring
        // context path are then read from system properties. Any Throwable, including one from a
        // missing property, exits with status -1.
        try {
            // Get the initialization vector.
            byte[] initializationVector = MinaServerManager.getInitializationVector();
            // Load system run time properties
            new PropertiesUtil().loadSystemRunProperties(initializationVector, true);

            // Log the logging configuration file in use
            File logFile = new File(System.getProperty("log4j.configurationFile"));
            LOGGER.info("using log file: " + logFile.getAbsolutePath());

            applicationContext = new FileSystemXmlApplicationContext(new String[] { System
                    .getProperty("socket.adapter.context") });

            
        } catch (Throwable t) { 
            t.printStackTrace();
            System.err.println("Error configuring application logging and properties. Exiting CDS socket adapter application.");
            System.exit(-1);
        }
    }

    private static void doShutdown() {

        try {
            // Takes the remote connection from the Spring context, so
            // configureLoggingAndProperties must already have run.
            MBeanServerConnection mbsc = (MBeanServerConnection) applicationContext.getBean("clientConnector");

            // Construct the ObjectName for the MBean we will be interested in
            // and locate it
            String domain = "gov.va.med.cds.adapter.socket";
            ObjectName stdMBeanName = new ObjectName(domain + ":name=ServerManager");

            // Throws, and is logged below, if no MBean with that name is registered on the target.
            mbsc.getObjectInstance(stdMBeanName);
            // The remote side may exit while answering, so an UnmarshalException is expected. The
            // finally block exits with 0 in every case.
            mbsc.invoke(stdMBeanName, "shutdown", null, null);

        } catch (UnmarshalException expectedDuringShutdown) {
            // Expected during shutdown.
        } catch (Exception e) {
            MinaServerManager.LOGGER.error("Error invoking ServerManager.shutdown MBean operation.", e);
        } finally {
            System.exit(0);
        }

    }

    /**
     * Stops the acceptor and then ends the JVM with status 0; an exception from stopServers
     * propagates and skips the exit.
     */
    public void shutdown() throws Exception {

        stopServers();
        System.exit(0);

    }

    public void stopServers() throws Exception {

        // Unregisters before disposing. The local address is logged while the acceptor is still
        // bound, and dispose(false) returns without waiting for the acceptor to terminate.
        unregisterMBean(minaServerAcceptor);
        LOGGER.info(String.format("Shutting down server listening on %s:%d", minaServerAcceptor.getLocalAddress().getHostString(),
                minaServerAcceptor.getLocalAddress().getPort()));
        minaServerAcceptor.dispose(false);

    }

   
    public static MinaServerManager createMinaServerManagerInstance() {

        return new MinaServerManager();
    }

}
