package gov.va.med.cds.util;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.MllpIllegalEncodingException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * MLLP framing: a payload is sent as 0x0B, the payload, 0x1C 0x0D.
 */
public class MllpUtil {

	private static final byte START_BLOCK = 0x0B;
	private static final byte END_BLOCK = 0x1C;
	private static final byte CARRIAGE_RETURN = 0x0D;

	/**
	 * Returns the payload of the frame held by the buffers, from their positions to their limits,
	 * re-encoded from one charset to the other, or null while the frame's end is missing. The
	 * payload ends at the end block: the carriage return after it is not checked, since
	 * NewLineReplacementFilter turns it into a line feed before the handler decodes.
	 */
	public static ByteBuffer decode(ByteBuffer[] buffers, Charset from, Charset to) throws MllpIllegalEncodingException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (ByteBuffer buffer : buffers) {
			// duplicate() leaves the callers' positions unmoved, so the same bytes can be decoded
			// again once more arrive.
			ByteBuffer bytes = buffer.duplicate();
			while (bytes.hasRemaining()) {
				frame.write(bytes.get());
			}
		}
		byte[] bytes = frame.toByteArray();
		// The start block must be the very first byte; nothing before it is skipped.
		if (bytes.length == 0 || bytes[0] != START_BLOCK) {
			throw new MllpIllegalEncodingException(ErrorCodeEnum.MLLP_ILLEGAL_ENCODING_EXCEPTION, "no start block");
		}
		// The first end block closes the frame and later bytes are ignored; with none yet, null
		// asks for more.
		for (int end = 1; end < bytes.length; end++) {
			if (bytes[end] == END_BLOCK) {
				// Offset 1 and length end - 1 take what lies between the blocks: for 0B 41 42 1C,
				// end is 3 and two bytes remain.
				return recode(ByteBuffer.wrap(bytes, 1, end - 1), from, to);
			}
		}
		return null;
	}

	/**
	 * Returns the payload from its position to its limit, re-encoded from one charset to the
	 * other and framed.
	 */
	public static ByteBuffer encode(ByteBuffer payload, Charset from, Charset to) {
		byte[] bytes = recode(payload, from, to).array();
		ByteBuffer frame = ByteBuffer.allocate(bytes.length + 3);
		frame.put(START_BLOCK).put(bytes).put(END_BLOCK).put(CARRIAGE_RETURN);
		frame.flip();
		return frame;
	}

	/**
	 * A buffer whose array() holds the re-encoded bytes alone.
	 */
	private static ByteBuffer recode(ByteBuffer bytes, Charset from, Charset to) {
		ByteBuffer encoded = to.encode(from.decode(bytes));
		// Copied to an array of exactly remaining() bytes, since a buffer from Charset.encode may
		// have a longer backing array and callers use array().
		byte[] array = new byte[encoded.remaining()];
		encoded.get(array);
		return ByteBuffer.wrap(array);
	}
}
