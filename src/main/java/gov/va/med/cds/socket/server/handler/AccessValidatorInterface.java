package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

/**
 * Checks on an incoming HL7 request. Failures are reported as AccessValidatorException, which
 * MinaMllpHandler catches.
 */
public interface AccessValidatorInterface {

	/**
	 * Validates the incoming request message.
	 */
	public void validateAccess(HL7SupportInterface requestHl7Support);

	/**
	 * Returns the environment specific processing Id value from the incoming request.
	 */
	public String getEnvProcessingId(HL7SupportInterface requestHl7Support);

	/**
	 * The value is stored as the message control id for auditing failed requests.
	 */
	public String getRequestId(HL7SupportInterface requestHl7Support);

	public void checkValidDomains(String hl7Msg);
	
}
