/*
 * Passes an accepted request's stored text to the message mediator, but only once the mediator
 * reports itself alive, and returns the mediator's answer as the reply.
 */
package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.hapi.HL7SupportInterface;
import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;

/**
 * Sends the request's text through the message mediator and returns its answer unchanged.
 */
public class MessageMediatorDispatcher implements MessageMediatorDispatcherInterface {

	/**
	 * Must be set before dispatch is called.
	 */
	private MessageMediatorInterface messageMediator;

	public void setMessageMediator(MessageMediatorInterface messageMediator) {
		this.messageMediator = messageMediator;
	}

	@Override
	public String dispatch(HL7SupportInterface hl7Support) throws DispatchException {
		// A dead mediator turns into a checked DispatchException instead of a send attempt.
		if (!messageMediator.isAlive()) {
			throw new DispatchException(ErrorCodeEnum.DISPATCH_EXCEPTION, "the message mediator is not alive");
		}
		return messageMediator.processMessage(hl7Support.getHl7Message());
	}
}
