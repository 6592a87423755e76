package gov.va.med.cds.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time helpers.
 */
public class DateTimeUtil {

	/**
	 * The current date and time in a SimpleDateFormat pattern.
	 */
	public static String getCurrentDateTime(String pattern) {
		// A new formatter per call, as SimpleDateFormat is not thread-safe; the JVM's default zone
		// applies.
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
