package gov.va.med.cds.socket.server.handler.audit;

import gov.va.med.cds.hapi.HL7SupportInterface;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes one audit record per call to the audit log, a log of its own.
 */
public class HL7RequestAuditLogger implements HL7RequestAuditLoggerInterface {

	private static Log AUDIT_LOG = LogFactory.getLog(HL7RequestAuditLogger.class);

	@Override
	public void auditWriteRequest(HL7SupportInterface hl7Support, String request, String requestId) {
		// A null hl7Support still gets its record, with sendingApplication=null.
		String sendingApplication = (hl7Support == null) ? null : hl7Support.getSendingApplication();
		// The adapter test searches the audit log for "sendingApplication=HTAPPL id=442000009", so
		// field order and spelling matter.
		AUDIT_LOG.info(String.format("sendingApplication=%s id=%s request=%s", sendingApplication, requestId, request));
	}
}
