/*
 * Gates inbound HL7 messages by sending application: a per-sender table maps terser paths to the
 * values each path may hold, and a message is denied when the sender has no table or any listed
 * path holds another value. The same table supplies the processing ID for the sender's /MSH-11
 * entry. Separately, checkValidDomains scans the raw text of HTAPPL messages and rejects
 * deprecated domains or unrecognised survey versions. Both tables start null and must be set
 * before use.
 */
package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.hapi.HL7SupportException;
import gov.va.med.cds.hapi.HL7SupportInterface;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

/**
 * An instance of this class can assure that only authorized processing requests 
 * enter the MLLP tier of the CDS message handler
 */
public class MllpAccessValidator implements AccessValidatorInterface{

	/** 
	 * The Apache Commons Logging Facility
	 */
	private static Log logger = LogFactory.getLog(MllpAccessValidator.class);

	/**
	 * Log prefix for a survey title and version that checkValidDomains rejects.
	 */
	private static String UNKNOWN_DOMAIN = "Unknown domain ";
	
	private static String DEPRECATED_DOMAIN = "Deprecated domain ";
	
	/**
	 * Joins title and version in that log line, e.g. "Unknown domain X/1.0".
	 */
	private static String SEPARATOR = "/";
	
	/**
	 * XPath expressions for the domain title and version in the message payload.
	 */
	private static String DMP_TITLE_XPATH = "//dmpTitle",
			DMP_VERSION_XPATH = "//dmpVersion",
			PS_TITLE_XPATH = "//surveyTitle",
			PS_VERSION_XPATH = "//surveyVersion";
	
	/** 
	 * Conveys the parameter values associated with a particular client 
	 */
	private Map<String, List<String>> clientSpecificAllowableParameterValues = null;
	
	/** 
	 * Conveys the parameter values associated with all clients
	 */		
	private Map<String, Map<String, List<String>>> allowableParameterValues = null;

	/**
	 * Substrings searched for anywhere in the raw text of ADL and Patient Satisfaction messages;
	 * any hit rejects the message.
	 */
	private List<String> deprecatedDomains = null;
	
	@Override
	public void validateAccess(HL7SupportInterface hl7Support) {
		checkAccess(hl7Support);
	}
	
	/**
	 * Looks up the table by the sending application (MSH-3). A null support object is reported as
	 * a parse failure, and an unknown sender is denied with both MSH-3 and MSH-5 so the error
	 * shows the rejected pair.
	 */
	private Map<String, List<String>> getClientSpecificAllowableParameterValues(HL7SupportInterface hl7Support) {
		Map<String, List<String>> clientSpecificAllowableParameterValues = null;
		String valueInReq = null;
		String receivingValueInReq = null;
		
		if (hl7Support == null) {
			throw new AccessValidatorException(ErrorCodeEnum.HL7_SUPPORT_HAPI_PARSE_EXCEPTION);
		}
		clientSpecificAllowableParameterValues = allowableParameterValues.get(hl7Support.getSendingApplication());
		if (clientSpecificAllowableParameterValues == null) {
			valueInReq = hl7Support.getSendingApplication();
			receivingValueInReq = hl7Support.getReceivingApplication();
			throw new AccessValidatorException(ErrorCodeEnum.SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION_COMBINATION, valueInReq, receivingValueInReq, "/MSH-3", "/MSH-5");
		}	
		return clientSpecificAllowableParameterValues;

	}

	/**
	 * Each key of the sender's table is a terser path read from the message, and the value read
	 * must exactly equal one listed value. With a table {"/MSH-11": ["P"]}, a message whose MSH-11
	 * is "T" is denied with "T" and "/MSH-11". The first failing path ends the check.
	 */
	private void checkAccess(HL7SupportInterface hl7Support) throws AccessValidatorException {
		String valueInReq = null;
		
		try {
			Map<String, List<String>> clientSpecificAllowableParameterValues = getClientSpecificAllowableParameterValues(hl7Support);
			Set<String> terserStrings = clientSpecificAllowableParameterValues.keySet();
			for (String spec: terserStrings) {
				try {
					valueInReq = hl7Support.getMessageData(spec);
					// An absent value is compared as the text "null", so a table can admit a
					// missing field by listing "null".
					if (valueInReq == null) {
						logger.warn("No value found for sequence: " + spec); 
						valueInReq = "null";
					}
					List<String> allowedValues = clientSpecificAllowableParameterValues.get(spec);
					boolean isAllowable = false;
					for (String val: allowedValues) {
						if (valueInReq.equals(val)) {
							isAllowable = true;
							break;
						}
					}
					if (!isAllowable) {
						logger.error("Value " + valueInReq + " not allowed at sequence " + spec); 
						throw new AccessValidatorException(
								ErrorCodeEnum.SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION, valueInReq, spec);
					}
				}
				catch (HL7SupportException e) {
					throw new AccessValidatorException(ErrorCodeEnum.HL7_SUPPORT_HAPI_TERSE_EXCEPTION, e, spec);
				}
			}			
		} catch (AccessValidatorException ave) {
			// Rethrown unchanged so the specific denial codes are not replaced by the generic
			// wrapper below.
			throw ave;			
		}
		catch (Exception ex) {
			throw new AccessValidatorException(ErrorCodeEnum.SOCKET_ADAPTER_ACCESS_UNEXPECTED_EXCEPTION, ex);
		}
	}


	/**
	 * Outer key is the sending application, inner key a terser path, and the list holds the values
	 * allowed at that path.
	 */
	public void setAllowableParameterValues(Map<String, Map<String, List<String>>> allowableParameterValues) {
		this.allowableParameterValues = allowableParameterValues;
	}

	/**
	 * Returns the first value configured for /MSH-11, not the value the message carries. With no
	 * /MSH-11 entry or an empty list, the run-time failure is rewrapped as the unexpected-access
	 * error.
	 */
	@Override
	public String getEnvProcessingId(HL7SupportInterface hl7Support) {
		String envProcessingId = null;
		
		try {
			Map<String, List<String>> clientSpecificAllowableParameterValues = getClientSpecificAllowableParameterValues(hl7Support);
			Set<String> terserStrings = clientSpecificAllowableParameterValues.keySet();
			//find MSH-11 designator
			String mshSpec = null;
			for (String spec: terserStrings) {
				if (spec.equals("/MSH-11")) {
					mshSpec = spec;
					break;
				}
			}
			List<String> allowedValues = clientSpecificAllowableParameterValues.get(mshSpec);
			//the first allowed value for MSH-11 is used
			envProcessingId = allowedValues.get(0);
			
		} catch (HL7SupportException e) {
			throw new AccessValidatorException(ErrorCodeEnum.HL7_SUPPORT_HAPI_TERSE_EXCEPTION, e);
			
		} catch (AccessValidatorException ave) {
			throw ave;			
		}
		catch (Exception ex) {
			throw new AccessValidatorException(ErrorCodeEnum.SOCKET_ADAPTER_ACCESS_UNEXPECTED_EXCEPTION, ex);
		}
		
		return envProcessingId;
	}

	/**
	 * Returns MSH-10 even when empty or null for other senders. Because contains is used, an MSH-3
	 * such as HDRVTLS also counts as VTLS.
	 */
	@Override
	public String getRequestId(HL7SupportInterface aHl7Support) {
		String msgCntrlId = aHl7Support.getMessageControlId();
		//MSH-10 The message control ID is required when the sending application is HTAPPL or VTLS.
		if (!StringUtils.hasLength(msgCntrlId) 
				&& (aHl7Support.getMessageData("/MSH-3").contains("HTAPPL") || aHl7Support.getMessageData("/MSH-3").contains("VTLS"))) {
			throw new AccessValidatorException(ErrorCodeEnum.SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION, msgCntrlId, "MSH-10");
		}
		return msgCntrlId;
	}

	/**
	 * This method checks if any deprecated domains are present in the msg
	 * and rejects the msg if it contains a deprecated domain or an unsupported
	 * patient satisfaction survey version.
	 * @param hl7Msg
	 */
	@Override
	public void checkValidDomains(String hl7Msg) {
		String requestXml = null;
		Document writeRequestDoc = null;
		String domainTitle = null;
		String domainVersion = null;
		int startIndx = 0,
				endIndx = 0;
		
		// Only messages with an HTAPPL component are checked; all others pass.
		if (hl7Msg.trim().contains("^HTAPPL^")) {
		
			boolean isADL = hl7Msg.trim().contains("^HDR HTADL^"),
					isPatientSatisfaction = hl7Msg.trim().contains("^HDR HTPS^") 
							&& hl7Msg.trim().contains("<surveyTitle>Patient Satisfaction</surveyTitle>"),
					isUnsupportedSurvey = hl7Msg.trim().contains("^HDR HTPS^") 
							&& !hl7Msg.trim().contains("<surveyTitle>VA Home Telehealth Patient Satisfaction Survey</surveyTitle><surveyVersion>2.0</surveyVersion>");
			// ADL and Patient Satisfaction messages take the deprecated-domain test first, so a
			// Patient Satisfaction survey is never reported as unsupported; an HTPS message with
			// the exact version 2.0 title and version pair passes with no check.
			if (isADL || isPatientSatisfaction) {	
				for (String domain : deprecatedDomains) {
					if(hl7Msg.contains(domain)) {
						logger.error(DEPRECATED_DOMAIN + domain);
						throw new AccessValidatorException(ErrorCodeEnum.SOCKET_ADAPTER_DOMAIN_VALIDATION_EXCEPTION,
								domain);
					}
				}			
			} else if (isUnsupportedSurvey) {
				
				// The payload lies between the first "^<" and the first ">^"; adding one keeps the
				// opening "<" and closing ">". For "x^<a>b</a>^y", indexes 2 and 10 give
				// "<a>b</a>".
				startIndx = hl7Msg.indexOf("^<") + 1;
				endIndx = hl7Msg.indexOf(">^") + 1;
				requestXml = hl7Msg.substring(startIndx, endIndx);
				try {
					writeRequestDoc = parseXml(requestXml);
				} catch (DocumentException e) {
					logger.error(e);
					throw new AccessValidatorException(ErrorCodeEnum.SOCKET_ADAPTER_DOCUMENT_PARSE_EXCEPTION, e);
				}					
				// The title and version are read only to describe the rejected survey in the log
				// and the exception; a missing element reads as empty.
				domainTitle = writeRequestDoc.valueOf(PS_TITLE_XPATH);
				domainVersion = writeRequestDoc.valueOf(PS_VERSION_XPATH);
				//Any other survey title or version is not supported.
				logger.error(UNKNOWN_DOMAIN + domainTitle + SEPARATOR + domainVersion);	
				// Every other HTPS survey reaching here is rejected.
				throw new AccessValidatorException(ErrorCodeEnum.SOCKET_ADAPTER_DOMAIN_VALIDATION_EXCEPTION,
						String.format("%s version %s", domainTitle, domainVersion));
			}
		}
	}

	/**
	 * Must be set before an ADL or Patient Satisfaction message is checked, since the loop reads
	 * the list directly.
	 */
	public void setDeprecatedDomains(List<String> deprecatedDomains) {
		this.deprecatedDomains = deprecatedDomains;
	}

	/**
	 * Parses with external general and parameter entities and external DTD loading turned off; a
	 * refused feature surfaces as DocumentException, so callers handle one exception type.
	 */
	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(xml));
	}
}
