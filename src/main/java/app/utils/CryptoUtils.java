/*
 * Turns text into Base64 of AES ciphertext and back. Both directions derive the same key on every
 * call, so decrypt only reads what encrypt wrote with that key.
 */
package app.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric scrambling of the data files and secured preferences: text in, Base64 text out.
 */
public class CryptoUtils {

	private static final String ALGORITHM = "AES";
	private static final String KEY = "TouchPortalLocalData";

	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.UTF_8));
		// AES accepts 16, 24 or 32 key bytes; the first 16 of the 32-byte SHA-256 digest give a
		// 128-bit key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), ALGORITHM);
	}

	public static String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key());
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String scrambled) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key());
		// trim drops surrounding whitespace, such as a trailing newline read from a file, before
		// Base64 decoding; malformed Base64 throws IllegalArgumentException.
		return new String(cipher.doFinal(Base64.getDecoder().decode(scrambled.trim())), StandardCharsets.UTF_8);
	}
}
