package gov.va.med.cds.socket.server.handler.audit;

import gov.va.med.cds.hapi.HL7SupportInterface;

/**
 * This interface comprises an interface which handles audit logging of the
 * HL7 Requests and their corresponding responses  
 */
public interface HL7RequestAuditLoggerInterface {

	/**
	 * This method is called when a write request is received and a response sent.
	 * 
	 * @param hl7Support a HL7SupportInterface which conveys messages, their meanings, content and structure
	 * @param request a String which is the received request
	 * @param requestId a String which is the request's message control id
	 */
	public void auditWriteRequest(HL7SupportInterface hl7Support, String request, String requestId);
}
