/*
 * Handles one MLLP-framed HL7 request per connection on a MINA session. messageReceived copies the
 * inbound buffer and strips the MLLP frame while converting ISO-8859-1 to UTF-8. It then parses
 * the text, runs the access validator's checks and hands the message to the mediator dispatcher.
 * Whatever happened, the response generator builds a reply from the parse results and any caught
 * exception. sendResponse writes that reply and closes the session, and failed requests then go to
 * the audit logger. Collaborators are injected through setters and must be set before messages
 * arrive.
 */
package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.MllpIllegalEncodingException;
import gov.va.med.cds.hapi.HL7SupportException;
import gov.va.med.cds.hapi.HL7SupportInterface;
import gov.va.med.cds.hapi.HL7Utility;
import gov.va.med.cds.hapi.Hl7SupportHdrLegacy;
import gov.va.med.cds.logger.ApplicationLoggerInterface;
import gov.va.med.cds.logger.LogApplicationLogger;
import gov.va.med.cds.socket.server.handler.audit.HL7RequestAuditLoggerInterface;
import gov.va.med.cds.util.MllpUtil;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.springframework.util.StringUtils;

public class MinaMllpHandler extends IoHandlerAdapter {
	
	private static Log LOGGER = LogFactory.getLog(MinaMllpHandler.class);
	
	/**
	 * Attribute key under which sessionCreated stores 0 for each new session.
	 */
	public static final String INDEX_KEY = MinaMllpHandler.class.getName() + ".INDEX";
	public static final String ALTONA_SITE = "503";
	public static final String LAB_MSG = "LA7LAB";
	
	AccessValidatorInterface accessValidator = null; 
	MessageMediatorDispatcherInterface messageMediatorDispatcher = null;
	ResponseGeneratorInterface responseGenerator = null;
	HL7RequestAuditLoggerInterface hl7RequestAuditLogger = null;
	MessageUtil messageUtil = null;
	/**
	 * False by default, so the lab path in messageReceived stays off unless it is enabled.
	 */
	boolean processLabMessage;
	
	public boolean isProcessLabMessage() {
		return processLabMessage;
	}


	public void setHl7RequestAuditLogger(
			HL7RequestAuditLoggerInterface hl7RequestAuditLogger) {
		this.hl7RequestAuditLogger = hl7RequestAuditLogger;
	}


	public void setProcessLabMessage(boolean processLabMessage) {
		this.processLabMessage = processLabMessage;
	}


	public void setMessageUtil(MessageUtil messageUtil) {
		this.messageUtil = messageUtil;
	}

	public ApplicationLoggerInterface appLogger = new LogApplicationLogger(LOGGER);


	public void setResponseGenerator(ResponseGeneratorInterface responseGenerator) {
		this.responseGenerator = responseGenerator;
	}

	public void setMessageMediatorDispatcher(MessageMediatorDispatcher messageMediatorDispatcher) {
		this.messageMediatorDispatcher = messageMediatorDispatcher;
	}

	public void setAccessValidator(AccessValidatorInterface accessValidator) {
		this.accessValidator = accessValidator;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		// Only logs, and the session stays open. Only the cause's message, not its stack trace,
		// reaches the log.
		appLogger.logMessage("Fatal Error occured processing message.", new Exception(cause.getMessage()));
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		session.setAttribute(INDEX_KEY,0);
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		String mediatorResponse = null;
		Exception exception = null;
		HL7SupportInterface hl7Support = null;
		ByteBuffer decodedBytes = null;
		String responseMessageControlId = null;
		// This is what the response generator receives when the failure happens before
		// getEnvProcessingId returns.
		String envSpecProcessingId = "ERROR-MSH-11";
	    String messageControlId = null;
	   	String msg = null;
		try {
			// Copies by absolute index, so the IoBuffer's position is left untouched. The target
			// is a heap buffer whose backing array is read below.
			ByteBuffer buffer = ByteBuffer.allocate(((IoBuffer)message).limit());
			int index = 0;
			do {
				buffer.put(index, ((IoBuffer)message).get(index));
				index++;
			}while(index < ((IoBuffer)message).limit());
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Message Received : " + new String(buffer.array(),Charset.forName("UTF-8")));
			}
						
			decodedBytes = MllpUtil.decode(new ByteBuffer[] {buffer}, Charset.forName("ISO-8859-1"), Charset.forName("UTF-8"));
			// A null result means no complete frame was decoded. The thrown
			// BufferUnderflowException falls to the generic catch and still yields a reply.
			if (decodedBytes == null) {
				throw new BufferUnderflowException();
			}
			
			msg = new String(decodedBytes.array(),Charset.forName("UTF-8")).trim();
			// Can throw AccessValidatorException, which is handled by its own catch below.
			String msh = getMshSegment(msg);
			// Check whether the received message is LAB message or HDR message
			if(isProcessLabMessage() && isLabMessage(msh) && isAltonaLabMessage(msh)){
				// Each extracted message is validated and dispatched in turn. An exception stops
				// the loop, and the reply is built from the last message processed.
				// checkValidDomains is not called on this path.
				List<String> hl7Msgs = messageUtil.extractHl7Messages(msg, msh);
				for (String hl7Msg : hl7Msgs ) {
					hl7Support = new Hl7SupportHdrLegacy(hl7Msg);
					responseMessageControlId = this.createMessageControlId();
					// The request id is read before validation so the audit has it even when
					// validateAccess throws.
					messageControlId = accessValidator.getRequestId(hl7Support);
					envSpecProcessingId = accessValidator.getEnvProcessingId(hl7Support);
					accessValidator.validateAccess(hl7Support);
					mediatorResponse = this.messageMediatorDispatcher.dispatch(hl7Support);
				}
			} else {
			    hl7Support = new Hl7SupportHdrLegacy(msg);
				responseMessageControlId = this.createMessageControlId();
				messageControlId = accessValidator.getRequestId(hl7Support);
				envSpecProcessingId = accessValidator.getEnvProcessingId(hl7Support);
				// Domain checks run on the raw text before field-level validation.
				accessValidator.checkValidDomains(msg);
				accessValidator.validateAccess(hl7Support);
				mediatorResponse = this.messageMediatorDispatcher.dispatch(hl7Support);
			}
		} catch (MllpIllegalEncodingException mle) {
			// Each catch records the exception so the generator can build an error reply. The
			// specific types come before the generic Exception so each gets its own log message.
			exception = mle;
			appLogger.logMessage("Error occured decoding message.",exception);
		} catch (HL7SupportException hse) {
			exception = hse;
			appLogger.logMessage("Error occured creating hl7 traslation support.",exception);
		} catch (AccessValidatorException ave) {
			exception = ave;
			appLogger.logMessage("Error occured validating message. Required data missing in the incoming request.",exception);
		} catch (DataBaseAccessException dae) {
			exception = dae;
			appLogger.logMessage("Error connecting to database",exception);
		} catch (DispatchException mde) {
			exception = mde;
			appLogger.logMessage("Error occured processing message.",exception);
		} catch (Exception e) {
			exception = e;
			appLogger.logMessage("Fatal Error occured processing message.",exception);
		}
		
		try {
			// Runs after failures too, so the sender gets a reply whenever the generator returns
			// text.
			String response = this.responseGenerator.createResponse(hl7Support,msg,envSpecProcessingId,mediatorResponse,responseMessageControlId,exception);
			sendResponse(response,session);
			// auditing poisonous or exception messages
			storeInvalidMessage(hl7Support,msg,messageControlId,exception);
		} catch (Exception exp) {
			// If building or sending the response throws, auditing is skipped.
			appLogger.logMessage("Fatal Error occured sending response.",exp);
		}
	}

	/**
	 * A null or empty response writes nothing, but the session is still closed. close(false) lets
	 * queued writes flush first, so each connection carries one request and at most one reply.
	 */
	private void sendResponse(String response, IoSession session) throws IOException {
		if (StringUtils.hasLength(response)) {
			// The response is turned into UTF-8 bytes, then converted from UTF-8 to ISO-8859-1.
			byte[] byteArray= MllpUtil.encode(ByteBuffer.wrap(response.getBytes(Charset.forName("UTF-8"))), Charset.forName("UTF-8"), Charset.forName("ISO-8859-1")).array();
			IoBuffer ioBuffer = IoBuffer.allocate(byteArray.length);
			ioBuffer.setAutoExpand(true);
			ioBuffer.setAutoShrink(true);
			ioBuffer.put(byteArray);
			ioBuffer.flip();
			session.write(ioBuffer);
		}
		session.close(false);
	}

	/**
	 * Audits only requests that ended with an exception. Any Throwable from the audit logger is
	 * logged and swallowed, so it cannot affect the reply already sent.
	 */
	private void storeInvalidMessage(HL7SupportInterface aRequestHl7Support, String writeRequest, String messageControlId, Exception exception) {
		try {
			if(exception!=null)
			{
				this.hl7RequestAuditLogger.auditWriteRequest(aRequestHl7Support, writeRequest, messageControlId);
			}
		} catch(Throwable e) {
			LOGGER.error("Fatal Error occured auditing the invalid message.", e);
		}
	}

	/**
	 * Any Throwable from HL7Utility is wrapped as a DataBaseAccessException with the database
	 * error code, so messageReceived reports it under its database catch.
	 */
	private String createMessageControlId() throws DataBaseAccessException{
		String responseMessageControlId = null;
		try {
			responseMessageControlId = HL7Utility.createMessageControlId();
		} catch(Throwable e) {
			throw new DataBaseAccessException(ErrorCodeEnum.DATABASE_ACCESS_EXCEPTION, e);
		}
		return responseMessageControlId;
	}

	/**
	 * Whenever the acceptor reports the session idle, the session is closed after pending writes
	 * flush.
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		// Close the connection when the session goes idle.
		session.close(false);
	}
	
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);
	}

	private String getMshSegment(String hl7Message) {
		String line = null;
		String msh = null;
		
		// Reject input containing ^HTAPPL or ^HTH HDR^ unless it starts with the expected MSH header
		if ((hl7Message.contains("^HTAPPL") || hl7Message.contains("^HTH HDR^")) && (!hl7Message.startsWith("MSH^~|\\&^"))) {
			throw new AccessValidatorException(ErrorCodeEnum.SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION,"","MSH-0/MSH-1");
		}
		
		// Get MSH segment from the incoming HL7 message
		Scanner scanner = new Scanner(hl7Message);
		// Scanner treats a bare carriage return as a line end, so segments separated by \r are
		// read one by one. The first line starting with MSH is returned, or null if there is none.
		while (scanner.hasNextLine()) {
			line = scanner.nextLine();
			if (line.startsWith("MSH")) {
				msh = line;
				break;
			}
		}
		scanner.close();
		return msh;
	}

	private boolean isLabMessage(String msh) {
		return msh.substring(0, 15).contains(LAB_MSG);
	}

	private boolean isAltonaLabMessage(String msh) {
		return msh.substring(16, 19).contains(ALTONA_SITE);
	}
	
}
