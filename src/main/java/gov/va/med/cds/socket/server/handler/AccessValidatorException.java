package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Thrown when a request fails a check of the access validator.
 */
public class AccessValidatorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so a failed check ends the request from any depth; args fill the code's places in
	 * order.
	 */
	public AccessValidatorException(ErrorCodeEnum errorCode, String... args) {
		super(errorCode.getMessage(args));
	}

	public AccessValidatorException(ErrorCodeEnum errorCode, Throwable cause, String... args) {
		super(errorCode.getMessage(args), cause);
	}
}
