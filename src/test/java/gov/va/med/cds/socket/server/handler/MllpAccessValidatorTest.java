/*
 * Tests MllpAccessValidator's checks on messages parsed by Hl7SupportHdrLegacy, asserting one
 * accepted request and the exact message of each rejection.
 */
package gov.va.med.cds.socket.server.handler;

import static org.junit.Assert.*;

import gov.va.med.cds.hapi.Hl7SupportHdrLegacy;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MllpAccessValidatorTest {

	/**
	 * Segments end in LF. The places fill the receiving application's suffix, the control id in
	 * MSH-10 and the OBX-5 payload, while MSH-11 is fixed to P.
	 */
	static final String HTAPPL = "MSH^~|\\&^HTAPPL^442^HDR %s^200HD^20261212120000^^ORU~R01^%s^P^2.4\nOBX^1^ED^X^^%s^\n";

	static final String SURVEY = "<ps><surveyTitle>%s</surveyTitle><surveyVersion>%s</surveyVersion></ps>";

	static MllpAccessValidator validator() {
		MllpAccessValidator validator = new MllpAccessValidator();
		// Only HTAPPL has an allowed-values rule: its MSH-11 must be P.
		validator.setAllowableParameterValues(Collections.singletonMap("HTAPPL",
				Collections.singletonMap("/MSH-11", Arrays.asList("P"))));
		validator.setDeprecatedDomains(Arrays.asList("<dmpTitle>Old</dmpTitle>"));
		return validator;
	}

	@Test
	public void acceptsAKnownSenderAndASupportedSurvey() {
		String request = String.format(HTAPPL, "HTPS", "442000001",
				String.format(SURVEY, "VA Home Telehealth Patient Satisfaction Survey", "2.0"));
		// Each call builds a fresh validator, so no check sees state left by another.
		validator().validateAccess(new Hl7SupportHdrLegacy(request));
		validator().checkValidDomains(request);
		assertEquals("P", validator().getEnvProcessingId(new Hl7SupportHdrLegacy(request)));
	}

	@Test
	public void rejectsUnknownSendersMissingControlIdsDeprecatedDomainsAndOtherSurveys() {
		String[] messages = {
				"Access denied: values 'TIUHL7' and 'HDR HTADL' are not allowed at /MSH-3 and /MSH-5.",
				"Access denied: value 'null' is not allowed at MSH-10.",
				"Domain not supported: <dmpTitle>Old</dmpTitle>.",
				"Domain not supported: Other version 1.0." };
		// Each check pairs by index with a message: the first swaps the sender to TIUHL7, the
		// second leaves MSH-10 empty, the third carries the deprecated domain and the fourth an
		// unsupported survey.
		Runnable[] checks = {
				() -> validator().validateAccess(new Hl7SupportHdrLegacy(String.format(HTAPPL, "HTADL", "1", "x").replace("HTAPPL", "TIUHL7"))),
				() -> validator().getRequestId(new Hl7SupportHdrLegacy(String.format(HTAPPL, "HTADL", "", "x"))),
				() -> validator().checkValidDomains(String.format(HTAPPL, "HTADL", "1", "<dmpTitle>Old</dmpTitle>")),
				() -> validator().checkValidDomains(String.format(HTAPPL, "HTPS", "1", String.format(SURVEY, "Other", "1.0"))) };
		for (int i = 0; i < checks.length; i++) {
			try {
				checks[i].run();
				// The AssertionError from fail is not caught below, so a check that passes fails
				// the test.
				fail(messages[i]);
			} catch (AccessValidatorException expected) {
				assertEquals(messages[i], expected.getMessage());
			}
		}
	}
}
