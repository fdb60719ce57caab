/*
 * Hashes passwords for storage and checks a plain password against a stored hash. encryptPassword
 * produces "pbkdf2:iterations:saltHex:hashHex" strings. verifyPassword splits a stored string on
 * colons and recomputes the hash with the stored parameters. It also accepts an "md5:salt:hash"
 * form.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.utils.StringUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class PasswordUtils {
	/**
	 * Shared generator, created once in the static initializer. If that fails, the Error makes the
	 * class unusable.
	 */
	static SecureRandom sr;

	static {
		try {
			sr = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new Error("Can't initialize password security", e);
		}
	}

	private static byte[] generateSalt(int size) {
		byte[] salt = new byte[size];
		sr.nextBytes(salt);
		return salt;
	}

	public static String encryptPassword(String unencryptedPassword) {
		try {
			byte[] bsalt = generateSalt(8);
			int iterations = 10000;
			// Store the salt with the password
			char[] chars = unencryptedPassword.toCharArray();
			// The key length is given in bits. 64*8 = 512 bits, which is a 64-byte hash.
			PBEKeySpec spec = new PBEKeySpec(chars, bsalt, iterations, 64*8);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] hash = skf.generateSecret(spec).getEncoded();
			// Example result: "pbkdf2:10000:" followed by 16 hex characters of salt, a colon, and
			// 128 hex characters of hash.
			return "pbkdf2:" + iterations + ":" + Hex.encodeHexString(bsalt) + ":" + Hex.encodeHexString(hash);
		} catch (Exception e) {
			throw new Error("Can't encrypt password", e);
		}
	}

	public static boolean verifyPassword(String unencryptedPassword, String encryptedPassword) throws CodedException {
		try {
			// A blank stored value never matches and is not treated as malformed.
			if (StringUtils.nullIfBlank(encryptedPassword) == null) {
				return false;
			}
			String[] parts = encryptedPassword.split(":");
			if (parts.length < 2) {
				throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_PASSWORD, "Invalid encrypted password");
			}
			String algorithm = parts[0];
			if (algorithm.equalsIgnoreCase("pbkdf2")) {
				if (parts.length != 4) {
					throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_PASSWORD, "Invalid encrypted password");
				}
				int iterations = Integer.parseInt(parts[1]);
				byte[] storedSalt = Hex.decodeHex(parts[2].toCharArray());
				byte[] storedHash = Hex.decodeHex(parts[3].toCharArray());

				// The output length comes from the stored hash, so hashes of any length and
				// iteration count still verify.
				PBEKeySpec spec = new PBEKeySpec(unencryptedPassword.toCharArray(), storedSalt, iterations, storedHash.length * 8);
				SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
				byte[] computedHash = skf.generateSecret(spec).getEncoded();
				return Arrays.equals(computedHash, storedHash);
			} else if (algorithm.equalsIgnoreCase("md5")) {
				if (parts.length != 3) {
					throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_PASSWORD, "Invalid encrypted password");
				}
				String storedSalt = parts[1];
				String storedHash = parts[2];
				// The MD5 hex of the stored salt followed by the password, compared with the
				// stored hex string.
				String computedHash = DigestUtils.md5Hex(storedSalt + unencryptedPassword);
				return computedHash.equals(storedHash);	
			} else {
				throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_PASSWORD, "Invalid password algorithm");
			}
		} catch (DecoderException e) {
			return false;
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new Error("Can't verify password", e);
		}
	}
}
