package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Thrown when an id or a record cannot be had from its source.
 */
public class DataBaseAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataBaseAccessException(ErrorCodeEnum errorCode, Throwable cause) {
		// Formatted with no arguments, so a code with {n} places would show them as written.
		super(errorCode.getMessage(), cause);
	}
}
