package gov.va.med.cds.hapi;

import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Thrown when HAPI cannot parse a message or read a value from it.
 */
public class HL7SupportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so parse and terser failures pass through HL7SupportInterface callers undeclared.
	 */
	public HL7SupportException(ErrorCodeEnum errorCode, Throwable cause, String... args) {
		super(errorCode.getMessage(args), cause);
	}
}
