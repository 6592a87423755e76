/*
 * Holds the adapter's error codes. Each code has a MessageFormat pattern, and the exceptions call
 * getMessage with their string arguments to fill its numbered places.
 */
package gov.va.med.cds.exception;

import java.text.MessageFormat;

/**
 * The error codes of the socket adapter. Each carries a message whose {n} places an exception
 * fills with its string arguments.
 */
public enum ErrorCodeEnum {
	HL7_SUPPORT_HAPI_PARSE_EXCEPTION("The HL7 message could not be parsed."),
	HL7_SUPPORT_HAPI_TERSE_EXCEPTION("The HL7 message has no readable value at {0}."),
	/**
	 * Doubled single quotes print as one quote, so getMessage("TIUHL7", "/MSH-3") gives: Access
	 * denied: value 'TIUHL7' is not allowed at /MSH-3.
	 */
	SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION("Access denied: value ''{0}'' is not allowed at {1}."),
	SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION_COMBINATION("Access denied: values ''{0}'' and ''{1}'' are not allowed at {2} and {3}."),
	SOCKET_ADAPTER_ACCESS_UNEXPECTED_EXCEPTION("Unexpected error validating access."),
	SOCKET_ADAPTER_DOMAIN_VALIDATION_EXCEPTION("Domain not supported: {0}."),
	SOCKET_ADAPTER_DOCUMENT_PARSE_EXCEPTION("The message payload could not be parsed."),
	DATABASE_ACCESS_EXCEPTION("Error accessing the database."),
	MLLP_ILLEGAL_ENCODING_EXCEPTION("The request is not an MLLP frame: {0}."),
	DISPATCH_EXCEPTION("The message could not be dispatched: {0}.");

	private final String message;

	private ErrorCodeEnum(String message) {
		this.message = message;
	}

	public String getMessage(String... args) {
		// The cast hands the strings to MessageFormat one by one as the format arguments.
		return MessageFormat.format(message, (Object[]) args);
	}
}
