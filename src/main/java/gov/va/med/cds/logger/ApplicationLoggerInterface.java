package gov.va.med.cds.logger;

/**
 * Logs the application's errors.
 */
public interface ApplicationLoggerInterface {

	/**
	 * One call per error, the exception passed along with its message.
	 */
	public void logMessage(String message, Exception exception);
}
