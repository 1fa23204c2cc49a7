package com.talbevel.ims.otp;

import com.talbevel.crypto.IAMCrypto;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * 
 *         This utility class generate a number sequence as one time password.
 */

public class OneTimePasswordGenerator {

	/**
	 * This value defines the length of symmetric key
	 */
	private static int KEY_SIZE = 32;

	/**
	 * This value defines the length of encrypted seed
	 */
	private static int SEED_SIZE = 24;

	/**
	 * This value defines the length of one-time password
	 */
	private static int OTP_LENGTH = 8;

	private static volatile SecureRandom random = null;

	/**
	 * Created lazily and shared. If IAMCrypto's classes are missing, the platform SecureRandom is
	 * used, but only outside FIPS mode.
	 */
	private static SecureRandom getSecureRandom() throws NoSuchAlgorithmException {
		if (random != null)
			return random;
		
		synchronized (OneTimePasswordGenerator.class) {
			if (random != null)
				return random;

			try {
				IAMCrypto crypto = IAMCrypto.getInstance("0", 1);
				random = crypto.getRandomGenerator();
			}
			catch (NoClassDefFoundError error) {
				if (!IAMCrypto.isFIPSMode()) {
					random = new SecureRandom();
				}
			}
		}
		return random;
	}

	/**
	 * This method generate a new key for HMAC encryption. The key size is defined
	 * by constant KEY_SIZE.
	 * 
	 * @return random generated key
	 */
	protected static byte[] getNewKey() throws NoSuchAlgorithmException {
		SecureRandom random = getSecureRandom();

		byte[] secretKey = new byte[KEY_SIZE];
		random.nextBytes(secretKey);

		return secretKey;
	}

	/**
	 * This method generate an encrypted timestamp, the timestamp is used to
	 * determine if an OTP is expired.
	 * 
	 * @param envOID
	 * 
	 * @return Encrypted timestamp
	 */
	protected static byte[] encryptTimeStamp(String envOID, byte[] key) {
		// Pads the decimal milliseconds to 16 digits and reads those digits as hex. For example,
		// 12345 becomes "0000000000012345", which gives the bytes 00 00 00 00 00 01 23 45.
		// isValidOTP reverses this with toString(16) followed by a decimal parse.
		String time = Long.toString(System.currentTimeMillis());
		while (time.length() < 16)
			time = "0" + time;
		byte[] timeBytes = hexStrToBytes(time);

		IAMCrypto crypto = IAMCrypto.getInstance(envOID, 3, key);
		return crypto.getEncryptedData(timeBytes);
	}

	/**
	 * This method generate a one-time password with given input
	 * 
	 * @param data
	 * 
	 * @return password
	 */
	protected static String generateOTP(byte[] data) {

		// get a 32-bit positive integer
		int offset = data[data.length - 1] & 0x0f;
		// The offset comes from the low nibble of the last byte, so it is 0..15, and data needs at
		// least 19 bytes. Masking with 0x7f clears the sign bit, which keeps binary non-negative.
		int binary = ((data[offset] & 0x7f) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
		// Keeps the last 8 decimal digits, 0..99999999. These are left-padded with zeros below, so
		// 42 becomes "00000042".
		int otp = binary % ((int) Math.pow(10.0, OTP_LENGTH));

		String result = Integer.toString(otp);
		while (result.length() < OTP_LENGTH)
			result = "0" + result;

		return result;
	}

	private static byte[] hexStrToBytes(String hex) {
		// The "10" prefix keeps leading zero nibbles. toByteArray then gives a 0x10 byte followed
		// by exactly the hex bytes, and the copy below drops that first byte.
		byte[] bArray = new BigInteger("10" + hex, 16).toByteArray();
		byte[] ret = new byte[bArray.length - 1];
		for (int i = 0; i < ret.length; i++)
			ret[i] = bArray[i + 1];
		return ret;
	}
}
