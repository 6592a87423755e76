/*
 * Wraps one legacy HDR message. The constructor parses it once with HAPI into a Terser, and each
 * field getter reads through getMessageData, which turns a HAPI failure into the unchecked
 * HL7SupportException. The text is kept as received for getHl7Message.
 */
package gov.va.med.cds.hapi;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.util.DateTimeUtil;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.parser.GenericModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.NoValidation;

/**
 * HL7 support for the legacy HDR messages ("MSH^~|\&^..."), parsed by HAPI into a generic model.
 * Segments may end in CR or LF: HAPI is handed CRs alone.
 */
public class Hl7SupportHdrLegacy implements HL7SupportInterface {

	private final String hl7Message;
	private final Terser terser;

	public Hl7SupportHdrLegacy(String hl7Message) {
		this.hl7Message = hl7Message;
		// The generic model and NoValidation let any structure or version parse without model
		// classes or field checks.
		PipeParser parser = new PipeParser(new GenericModelClassFactory());
		parser.setValidationContext(new NoValidation());
		try {
			// LF line ends become CR for parsing only; the stored text keeps its LFs.
			this.terser = new Terser(parser.parse(hl7Message.replace('\n', '\r')));
		} catch (Exception e) {
			throw new HL7SupportException(ErrorCodeEnum.HL7_SUPPORT_HAPI_PARSE_EXCEPTION, e);
		}
	}

	@Override
	public String getSendingApplication() {
		return getMessageData("/MSH-3");
	}

	@Override
	public String getSendingFacility() {
		return getMessageData("/MSH-4");
	}

	@Override
	public String getReceivingApplication() {
		return getMessageData("/MSH-5");
	}

	@Override
	public String getMessageControlId() {
		return getMessageData("/MSH-10");
	}

	@Override
	public String getMessageData(String terserSpec) {
		try {
			return terser.get(terserSpec);
		} catch (HL7Exception e) {
			// The spec fills the message, as in: The HL7 message has no readable value at /MSH-11.
			throw new HL7SupportException(ErrorCodeEnum.HL7_SUPPORT_HAPI_TERSE_EXCEPTION, e, terserSpec);
		}
	}

	@Override
	public String createMessageDateTime() {
		return DateTimeUtil.getCurrentDateTime("yyyyMMddHHmmssZ");
	}

	@Override
	public String getHl7Message() {
		return hl7Message;
	}
}
