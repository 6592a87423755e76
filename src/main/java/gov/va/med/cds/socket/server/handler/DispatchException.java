package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Thrown when a request cannot be handed to the message mediator.
 */
public class DispatchException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked: every caller of dispatch must handle it.
	 */
	public DispatchException(ErrorCodeEnum errorCode, String... args) {
		super(errorCode.getMessage(args));
	}
}
