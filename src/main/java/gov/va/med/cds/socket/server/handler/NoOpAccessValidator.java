/*
 * Access validator that accepts every message and domain, and reports null for both the processing
 * ID and the request ID.
 */
package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

/**
 * Useful when the access interceptor is not needed
 */
public class NoOpAccessValidator implements AccessValidatorInterface {
		
	@Override
	public void validateAccess(HL7SupportInterface hl7Support) {
	}
	
	@Override
	public String getEnvProcessingId(HL7SupportInterface hl7Support) {
		return null;
	}
	
	@Override
	public String getRequestId(HL7SupportInterface aHl7Support) {
		return null;
	}
	
	@Override
	public void checkValidDomains(String hl7Msg) {}
}
