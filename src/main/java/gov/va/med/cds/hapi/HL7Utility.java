package gov.va.med.cds.hapi;

import java.util.concurrent.atomic.AtomicLong;

/**
 * HL7 helpers.
 */
public class HL7Utility {

	/**
	 * Seeded with the start time in ms, so ids stay above an earlier run's while it issued at most
	 * one per ms.
	 */
	private static final AtomicLong LAST_CONTROL_ID = new AtomicLong(System.currentTimeMillis());

	/**
	 * A new message control id on each call, unique within the running adapter and increasing
	 * across its restarts.
	 */
	public static String createMessageControlId() {
		return String.valueOf(LAST_CONTROL_ID.incrementAndGet());
	}
}
