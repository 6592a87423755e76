package gov.va.med.cds.properties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads the run properties shipped with the adapter into the system properties.
 */
public class PropertiesUtil {

	public static final String RUN_PROPERTIES = "socketadapter.properties";

	public static final String ENCRYPTION_KEY = "socketadapter.encryption.key.string";

	/**
	 * A value already set as a system property, such as one given with -D, wins. With decrypt, a
	 * value written ENC(base64) is decrypted with AES/CBC/PKCS5Padding, the initialization vector
	 * and the 16-character key in the system property socketadapter.encryption.key.string.
	 */
	public void loadSystemRunProperties(byte[] initializationVector, boolean decrypt) throws IOException, GeneralSecurityException {
		Properties runProperties = new Properties();
		// A name without a leading slash is read from the classpath root, not the working
		// directory.
		try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(RUN_PROPERTIES)) {
			if (in == null) {
				// A missing file fails the load instead of leaving every property unset.
				throw new IOException(RUN_PROPERTIES + " is not on the classpath");
			}
			runProperties.load(in);
		}
		for (String name : runProperties.stringPropertyNames()) {
			// Checked before any decryption, so a value given with -D needs no key.
			if (System.getProperty(name) != null) {
				continue;
			}
			String value = runProperties.getProperty(name);
			// Only a value wholly wrapped in ENC(...) is decrypted; with decrypt false it is set
			// wrapper and all.
			if (decrypt && value.startsWith("ENC(") && value.endsWith(")")) {
				value = decrypt(value.substring(4, value.length() - 1), initializationVector);
			}
			System.setProperty(name, value);
		}
	}

	private String decrypt(String base64, byte[] initializationVector) throws GeneralSecurityException {
		String key = System.getProperty(ENCRYPTION_KEY);
		// A run whose file holds no ENC value never needs the key.
		if (key == null) {
			throw new GeneralSecurityException(ENCRYPTION_KEY + " is not set");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key's UTF-8 bytes are the AES key, so there must be 16, 24 or 32 of them; the vector
		// must be 16 bytes.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(initializationVector));
		return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
	}
}
