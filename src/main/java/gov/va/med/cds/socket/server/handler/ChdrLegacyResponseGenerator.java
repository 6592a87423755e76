package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

/**
 * Creates a response message for CHDR legacy message format.
 */
public class ChdrLegacyResponseGenerator extends AbstractResponseGenerator {

	@Override
	public String createResponse(
		HL7SupportInterface hl7Support,
		String writeRequest,
		String envSpecProcessingId,
		String response,
		String responseMessageControlId,
		Exception exception
	) {
		// A null exception returns the mediator response unchanged, even if it is null.
		if (null == exception) 
		{
			return response;
		}
		// If we have an exception, then send an error response
		return createErrorResponse(hl7Support);
	}

	/*
	 * BHS^~|\&^VHA_HDR^^<sending application>^<sending facility>^<message date time>
	 * ERR^OBR~~~100&SF
	 * BTS^0
	 */
	public String createErrorResponse(HL7SupportInterface hl7Support)
	 {
		// Each field defaults to empty and is fetched on its own, so a bad header still yields a
		// well-formed error batch.
		String sendingApplication = "";
		String sendingFacility = "";
		String messageDateTime = "";
		try 
		{
			sendingApplication = hl7Support.getSendingApplication();
		}
		catch (Exception e)
		{
			// ignore this error.
		}
		try 
		{
			sendingFacility = hl7Support.getSendingFacility();
		}
		catch (Exception e)
		{
			// ignore this error.
		}
		try 
		{
			messageDateTime = hl7Support.createMessageDateTime();
		}
		catch (Exception e)
		{
			// ignore this error.
		}
		
		// Segments are separated by carriage returns, and the escaped "\\&" becomes a literal "\&"
		// in the encoding characters.
		return String.format(
			"BHS^~|\\&^VHA_HDR^^%s^%s^%s\rERR^OBR~~~100&SF\rBTS^0", 
			sendingApplication,
			sendingFacility,
			messageDateTime
		);
	}
}
