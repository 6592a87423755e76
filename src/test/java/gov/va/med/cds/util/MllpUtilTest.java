package gov.va.med.cds.util;

import static org.junit.Assert.*;

import gov.va.med.cds.exception.MllpIllegalEncodingException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MllpUtilTest {

	static final Charset LATIN = StandardCharsets.ISO_8859_1;
	static final Charset UTF8 = StandardCharsets.UTF_8;

	static ByteBuffer[] bytes(String text) {
		return new ByteBuffer[] { ByteBuffer.wrap(text.getBytes(LATIN)) };
	}

	@Test
	public void decodeReturnsThePayloadOnlyOnceTheFrameIsComplete() throws Exception {
		assertArrayEquals("MSH^Jos\u00e9".getBytes(UTF8), MllpUtil.decode(bytes("\u000bMSH^Jos\u00e9\u001c\n"), LATIN, UTF8).array());
		assertNull(MllpUtil.decode(bytes("\u000bMSH^Jos"), LATIN, UTF8));
		try {
			MllpUtil.decode(bytes("MSH^Jos\u001c\r"), LATIN, UTF8);
			fail("not a frame");
		} catch (MllpIllegalEncodingException expected) {
		}
	}

	@Test
	public void encodeFramesThePayloadInTheTargetCharset() {
		assertArrayEquals("\u000bJos\u00e9\u001c\r".getBytes(LATIN),
				MllpUtil.encode(ByteBuffer.wrap("Jos\u00e9".getBytes(UTF8)), UTF8, LATIN).array());
	}
}
