package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

/**
 * Hands an accepted request on and returns the answer for the sender.
 */
public interface MessageMediatorDispatcherInterface {

	/**
	 * DispatchException means the request was not handed on at all.
	 */
	public String dispatch(HL7SupportInterface hl7Support) throws DispatchException;
}
