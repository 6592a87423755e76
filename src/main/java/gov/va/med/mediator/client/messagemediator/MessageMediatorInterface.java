package gov.va.med.mediator.client.messagemediator;

/**
 * Takes an HL7 message on and answers SUCCESS or an errorSection text.
 */
public interface MessageMediatorInterface {

	public boolean isAlive();

	public String processMessage(String hl7MessageRequest);

	/**
	 * The flag lands as JMS property persistOriginalMessage, which is false with the one-argument
	 * form.
	 */
	public String processMessage(String hl7MessageRequest, Boolean persistOriginalMessage);
}
