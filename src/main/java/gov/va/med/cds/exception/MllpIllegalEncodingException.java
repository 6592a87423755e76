package gov.va.med.cds.exception;

/**
 * Thrown for bytes that do not start an MLLP frame.
 */
public class MllpIllegalEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers of MllpUtil.decode must handle a bad first byte.
	 */
	public MllpIllegalEncodingException(ErrorCodeEnum errorCode, String... args) {
		super(errorCode.getMessage(args));
	}
}
