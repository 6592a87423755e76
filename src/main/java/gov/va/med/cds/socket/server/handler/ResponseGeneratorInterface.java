package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

/**
 * A MllpResponseGenerator is delegated to create the application's 
 * response
 *
 */
public interface ResponseGeneratorInterface {

	/**
	 * This method is called when a response is expected. It composes a 
	 * response from pieces and CDS System information.  
	 * 
	 * @param hl7Support a HL7SupportInterface
	 * @param writeRequest a String which is the received request
	 * @param envSpecProcessingId a String which is the environment specific processing Id (MSH-11)
	 * @param response a String which is the message mediator's response
	 * @param responseMessageControlId a String which is the response's message control id
	 * @param e an Exception that has been thrown to this layer (optional)
	 * @return a String
	 */
	public String createResponse(HL7SupportInterface hl7Support, String writeRequest,
																	 String envSpecProcessingId, 
																	 String response,
																	 String responseMessageControlId,
																	 Exception e);	
}
