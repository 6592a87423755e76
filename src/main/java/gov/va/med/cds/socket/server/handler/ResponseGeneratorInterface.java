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
	 * @param ackCode a String which tells about MSA 1 (ACK)
	 * @param ackMessage a String which tells about MSA 3 (message)
	 * @param sendingApplication a String which contains MSH-3 Sending Application
	 * @param receivingApplication a String which contains MSH-5 Receiving  Application
	 * @param e an Exception that has been thrown to this layer (optional)
	 * @return a String
	 */
	public String createResponse(HL7SupportInterface hl7Support, String ackCode,
																	 String ackMessage, 
																	 String sendingApplication,
																	 String receivingApplication,
																	 Exception e);	
}
