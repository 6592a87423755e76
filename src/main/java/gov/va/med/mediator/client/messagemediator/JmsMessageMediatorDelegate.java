package gov.va.med.mediator.client.messagemediator;

import gov.va.med.cds.util.DateTimeUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Scanner;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * Sends an HL7 message to a destination queue.  This class delegates 
 * to a JmsTemplate which is set via bean injection.
 */
public class JmsMessageMediatorDelegate implements MessageMediatorInterface {
	
	public static final String SUCCESS = "SUCCESS";
	
	 /**
     * This constant represents the section name surrounding an Error 
     * message in a Result object
     */
	public static final String ERROR_SECTION = "errorSection";
	
	private static final String TIUHL7 = "TIUHL7";
	
	/**
	 * The Apache Commons Logging Facility
	 */
	private static Log logger = LogFactory.getLog(JmsMessageMediatorDelegate.class);
	
	private Map<String, JmsTemplate> sendingApplicationToJmsTemplateMap;
	
	private enum SendingOrganization {
		VHA,
		DOD,
		IHS
	}
	
	/**
	 * The organization that is delivering the message (VHA, DOD or IHS)
	 */
	private SendingOrganization sendingOrganization;	
	
	private JmsTemplate runtimeJmsTemplate;
	
	/**
	 * Sets the runtime JMS template.
	 * @param runtimeJmsTemplate
	 */
	public void setRuntimeJmsTemplate(JmsTemplate runtimeJmsTemplate) {
		this.runtimeJmsTemplate = runtimeJmsTemplate;
	}

	/**
	 * Always returns true.
	 * 
	 * @return true
	 */
    @Override
    public boolean isAlive() {
    	return true;
    }
    
    @Override
    public String processMessage(String hl7MessageRequest) {
    	return processMessage(hl7MessageRequest, Boolean.FALSE);
    }

	/**
	 * Never throws. Any failure, including an unset or unrouted organization or a missing
	 * template, comes back as an errorSection string instead of SUCCESS.
	 */
	@Override
	public String processMessage(String hl7MessageRequest, Boolean persistOriginalMessage) {
		
		JmsTemplate jmsTemplate = null;
		String receivingAppKey = null;
		
		try {		
			switch (sendingOrganization) {
				case VHA:
					String sendingApplication = getMessageSendingApplication(hl7MessageRequest);
					
					/* TIUHL7 messages are routed by receiving application, falling back to the sending application */
					if (sendingApplication.equals(TIUHL7)) {	
						try {
							receivingAppKey = getReceivingApplication(hl7MessageRequest);
							if(receivingAppKey != null) {
								jmsTemplate = sendingApplicationToJmsTemplateMap.get(receivingAppKey);
							}
						} catch (Exception e) { 
							//Don't care for exception
						} finally {
							if (null == jmsTemplate) {
								jmsTemplate = sendingApplicationToJmsTemplateMap.get(sendingApplication);
							}
						}
					} else {
						jmsTemplate = sendingApplicationToJmsTemplateMap.get(sendingApplication );
					}
					
					if (jmsTemplate == null) {
						throw new IllegalArgumentException(String.format("No JMS Template defined for '%s'.", sendingApplication));
					}
					break;
					
				case DOD:
					// DOD always uses the "CHDR_QUEUE" template whatever the sending application.
					// A missing entry fails only at send time and is returned as an error message.
					jmsTemplate = sendingApplicationToJmsTemplateMap.get("CHDR_QUEUE");
					break;
					
				// IHS has no route and ends here.
				default: throw new IllegalArgumentException("Invalid sending orgainzation.");
			}
			
			sendFromJMSTemplate(jmsTemplate, hl7MessageRequest, persistOriginalMessage);
			
			return SUCCESS;
			
		} catch (Exception e) {
			logger.debug("Error processing message.", e);
			return createErrorMessage(e.getMessage());
		}
	}
	
	/**
	 * Gets the MSH-5 value, or Receiving Application, value from the HL7 message.
	 * @param hl7MessageRequest
	 * @return The Receiving Application, or MSH-5, value from the HL7 message.
	 */
	private String getReceivingApplication(String hl7MessageRequest) {
		// The field separator is the character after "MSH". It is escaped because split takes a
		// regex and "|" would mean alternation. "MSH|^~\&|APP|FAC|RCV" splits to [MSH, ^~\&, APP,
		// FAC, RCV], so index 4 is MSH-5. Non-MSH input returns "".
		String receivingApplication = "";
		String[] parsedMSH = null;
		if (hl7MessageRequest != null && hl7MessageRequest.startsWith("MSH"))
		{
			char fieldSeparator = hl7MessageRequest.charAt(3);
			parsedMSH = hl7MessageRequest.split("\\" + fieldSeparator);
			receivingApplication = parsedMSH[4];
		}	
		return receivingApplication;
	}
	
	/**
	 * Gets the MSA-2 value, or Control ID, from the HL7 ACK.
	 * @param hl7MessageRequest
	 * @return The control ID, or MSA-2, value from the HL7 ACK.
	 */
	private String getOriginalMessageControlId(String hl7MessageRequest) {
		// Takes the first line starting with MSA and returns its index 2 (MSA-2): "MSA|AA|123"
		// gives "123". Scanner lines also break on a bare CR, the usual HL7 segment end. Returns
		// "" when there is no MSA segment.
		Scanner scanner = new Scanner(hl7MessageRequest);
		String messageControlId = "";
		String msa = null;
		
		if (hl7MessageRequest != null && hl7MessageRequest.startsWith("MSH"))
		{
			String[] parsedMSA = null;
			char fieldSeparator = hl7MessageRequest.charAt(3);
			
			// look for MSA segment. If found, break out and get control ID
			while(scanner.hasNextLine()) {
			    String line = scanner.nextLine();
			    
			    if (line.startsWith("MSA")) {
			    	msa = line;
			    	break;
			    }
			}
			scanner.close();
			
			if (msa != null)
				parsedMSA = msa.split("\\" + fieldSeparator);
			
			if (parsedMSA != null)
				messageControlId = parsedMSA[2];
		}	
		return messageControlId;
	}
    
    protected String createErrorMessage(String message) {
        String vdef = getVDEFString(message);
        String date = createMessageDateTime();
        
    	String errorMessage = "<" + ERROR_SECTION + ">" + 
							  "CDS-Socket-Facade: Error sending message to queue. " + 
                              date + " " + vdef + 
							  "</" + ERROR_SECTION + ">"; 
    	
        return errorMessage;
    }

    /**
     * Returns the token from the first "VDEF" up to the next space: "failed VDEF-12 now" gives
     * "VDEF-12". A null message or one with no "VDEF" gives "".
     */
    protected String getVDEFString(String message) {
        if (message == null) {
            return "";
        }
        int beginIndex = message.indexOf("VDEF");
        if (beginIndex < 0) {
            return "";
        }
        String vdefString = message.substring(beginIndex);

        return vdefString.indexOf(" ") < 0 ? vdefString : vdefString.substring(0, vdefString.indexOf(" "));  
    }
	
	/**
     * Gets the <tt>MessageSendingApplication</tt> for an inbound message.
     * <p>
     * This is the MSH-3 field in an HL7 message.
     * 
     * @return The <tt>MessageSendingApplication</tt> for an inbound message.
     * @throws Exception 
     */
    public String getMessageSendingApplication(String hl7MessageRequest) throws Exception {
		String messageSendingApplication = "";
		String[] parsedMSH = null;
		if (hl7MessageRequest != null && hl7MessageRequest.startsWith("MSH"))
		{
			char fieldSeparator = hl7MessageRequest.charAt(3);
			parsedMSH = hl7MessageRequest.split("\\" + fieldSeparator);
			messageSendingApplication = parsedMSH[2];
		}	
		/* HDRVTLS messages received by HTH HDR are keyed as HDRVTLS-HTH */
		if ("HDRVTLS".equals(messageSendingApplication)) {
			if (parsedMSH != null && parsedMSH.length > 4
					&& "HTH HDR".equals(parsedMSH[4])) {
				messageSendingApplication = messageSendingApplication + "-HTH";
			}
			
		}
		return messageSendingApplication;
	}

	/**
	 * Sets the <tt>sendingOrganization</tt> for this message.
	 * This is used with the injected <tt>sendingApplicationToJmsTemplateMap</tt>
	 * to make a decision as to which <tt>jmsTemplate</tt> should be used to send
	 * the message to a queue
	 * 
	 * @param  sendingOrganization (the enum type as a string)
	 */
	public void setSendingOrganization(String sendingOrganization) {
		// The name must exactly match VHA, DOD or IHS, including case, or valueOf throws while the
		// bean is configured.
		this.sendingOrganization = SendingOrganization.valueOf(sendingOrganization);
	}

	/**
	 * Sets the Spring-injected Key Value pair that tells what jmsTemplate to use based
	 * on the sending application of the HL7 message.  
	 * 
	 * @param  sendingApplicationToJmsTemplateMap
	 */
	public void setSendingApplicationToJmsTemplateMap(
			Map<String, JmsTemplate> sendingApplicationToJmsTemplateMap) {
		this.sendingApplicationToJmsTemplateMap = sendingApplicationToJmsTemplateMap;
	}

	public void sendFromJMSTemplate(JmsTemplate jmsTemplate, final String hl7MessageRequest, final Boolean persistOriginalMessage) {
		jmsTemplate.send(
			new MessageCreator() {
				public Message createMessage(Session session) throws JMSException {
					BytesMessage message = session.createBytesMessage();
					message.setBooleanProperty("persistOriginalMessage", persistOriginalMessage);
					
					// Characters outside ISO-8859-1 are replaced by the charset's replacement byte
					// during encoding.
					Charset charset = Charset.forName("ISO-8859-1");
					ByteBuffer buffer = charset.encode(hl7MessageRequest);
					
					// set JMS CorrelationID for TIUHL7 sending application
					try {
						// A failure to read MSH-3 or MSA-2 is ignored, and the message is still
						// sent without a correlation ID.
						if (getMessageSendingApplication(hl7MessageRequest).equals(TIUHL7)) {
							message.setJMSCorrelationID(getOriginalMessageControlId(hl7MessageRequest));
						}
					} catch (Exception e){
						//Do nothing
					}
					
					message.writeBytes(buffer.array());
					return message;
				}
			});
	}

	protected String createMessageDateTime() {
		return DateTimeUtil.getCurrentDateTime("yyyyMMdd.HHmmss");
	}
	
}
