package gov.va.med.cds.logger;

import org.apache.commons.logging.Log;

/**
 * Logs the application's errors to a commons-logging log.
 */
public class LogApplicationLogger implements ApplicationLoggerInterface {

	private final Log log;

	public LogApplicationLogger(Log log) {
		this.log = log;
	}

	@Override
	public void logMessage(String message, Exception exception) {
		// The exception is passed so its stack trace is logged with the message.
		log.error(message, exception);
	}
}
