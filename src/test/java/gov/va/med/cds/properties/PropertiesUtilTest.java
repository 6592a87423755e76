/*
 * Checks that loadSystemRunProperties decrypts an ENC(...) value and leaves an already-set system
 * property alone. It writes its own run properties to a temporary folder and loads PropertiesUtil
 * through a class loader that finds that file first.
 */
package gov.va.med.cds.properties;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void decryptsEncValuesAndLeavesCommandLineValuesStanding() throws Exception {
		byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		// Sixteen characters, as the key property must hold.
		String key = "fedcba9876543210";
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("secret".getBytes(StandardCharsets.UTF_8)));
		// The file is written in ISO-8859-1, the encoding Properties.load reads from a byte
		// stream, and test.port gets 1 here against 2 as a system property below.
		Files.write(folder.newFile(PropertiesUtil.RUN_PROPERTIES).toPath(),
				("test.password=ENC(" + encrypted + ")\ntest.port=1\n").getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty(PropertiesUtil.ENCRYPTION_KEY, key);
		System.setProperty("test.port", "2");

		// The run properties are read from the classpath: this one holds the test's file first.
		URL[] classpath = { folder.getRoot().toURI().toURL(), new File("target/classes").toURI().toURL() };
		// With the platform loader as parent, PropertiesUtil comes from this loader, so its
		// resource lookup sees the temporary file. Reflection is needed because that class is not
		// the test's PropertiesUtil type.
		try (URLClassLoader loader = new URLClassLoader(classpath, ClassLoader.getPlatformClassLoader())) {
			Object util = loader.loadClass(PropertiesUtil.class.getName()).getConstructor().newInstance();
			util.getClass().getMethod("loadSystemRunProperties", byte[].class, boolean.class).invoke(util, iv, true);
		}
		assertEquals("secret", System.getProperty("test.password"));
		assertEquals("2", System.getProperty("test.port"));
	}
}
