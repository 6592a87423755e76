package gov.va.med.cds.hapi;

/**
 * Read access to the fields of one parsed HL7 message.
 */
public interface HL7SupportInterface {

	/** MSH-3 */
	public String getSendingApplication();

	/** MSH-4 */
	public String getSendingFacility();

	/** MSH-5 */
	public String getReceivingApplication();

	/** MSH-10 */
	public String getMessageControlId();

	/**
	 * The value at a terser spec such as "/MSH-11".
	 */
	public String getMessageData(String terserSpec);

	/**
	 * The current date and time as an HL7 date-time.
	 */
	public String createMessageDateTime();

	/**
	 * The message text as it was received.
	 */
	public String getHl7Message();
}
