package gov.va.med.cds.socket.server.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Splits a lab batch into one HL7 message per patient.
 */
public class MessageUtil {

	/**
	 * Returns one message for each PID segment and the segments after it up to the next PID,
	 * headed by the batch's MSH segment. Segments end in a line feed.
	 */
	public List<String> extractHl7Messages(String hl7Message, String msh) {
		List<String> hl7Messages = new ArrayList<String>();
		StringBuilder patient = null;
		Scanner scanner = new Scanner(hl7Message);
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			// Each PID closes the patient before it and opens one headed by msh; lines before the
			// first PID are dropped.
			if (line.startsWith("PID")) {
				if (patient != null) {
					hl7Messages.add(patient.toString());
				}
				patient = new StringBuilder(msh).append('\n');
			}
			// Scanner splits at CR, LF or CR LF; blank lines add nothing.
			if (patient != null && !line.isEmpty()) {
				patient.append(line).append('\n');
			}
		}
		scanner.close();
		// The last patient has no PID after it to close it; input with no PID gives an empty list.
		if (patient != null) {
			hl7Messages.add(patient.toString());
		}
		return hl7Messages;
	}
}
