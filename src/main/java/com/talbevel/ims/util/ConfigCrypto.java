package com.talbevel.ims.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigCrypto
{
	private static byte[] agentKey;
	private static byte[] initVector;

	static
	{
		try
		{
			agentKey = new byte[24];
			BigInteger[] staticBytes = new BigInteger[12];
			staticBytes[0]  = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[1]  = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[2]  = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[3]  = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[4]  = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[5]  = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[6]  = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[7]  = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[8]  = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[9]  = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[10] = new BigInteger(Integer.toBinaryString(0x1111), 2);
			staticBytes[11] = new BigInteger(Integer.toBinaryString(0x1111), 2);

			String os = System.getProperty("os.name");
			if(os.toUpperCase().indexOf("WIN") == -1)
			{
				// For Unix we take the last two bytes of each member
				for(int j = 0; j < 12; j++)
				{
					byte[] bytes = staticBytes[j].toByteArray();
					System.arraycopy(bytes, bytes.length - 2, agentKey, j * 2, 2);
				}
			}
			else
			{
				// For Windows we take the last two bytes of each member of a pair, in reverse order, second member first
				for(int j = 0; j < 12; j+=2)
				{
					byte[] bytes1 = staticBytes[j].toByteArray();
					byte[] bytes2 = staticBytes[j+1].toByteArray();
					for(int k = 0; k < 4; k++)
					{
						int index = ((j / 2) * 4) + k;
						if(k < 2)
							System.arraycopy(bytes2, 1-k+(bytes2.length-2), agentKey, index, 1);
						else
							System.arraycopy(bytes1, (3-k)+(bytes1.length-2), agentKey, index, 1);
					}
				}
			}

			initVector = new byte[8];

			// Use the first 64 bits (8 bytes) of the key as the IV
			System.arraycopy(agentKey, 0, initVector, 0, 8);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private ConfigCrypto() {}

	/**
	 * Encrypt a given password using the agent's config password encryption algorithm
	 *
	 * @param pwd
	 * @return An encrypted password
	 */
	public static final String encryptPassword(String pwd) throws Exception
	{
		ConfigCrypto crypto = new ConfigCrypto();
		return crypto.encryptV4(pwd);
	}

	/**
	 * Prefixes a given shared secret with the {RC2} marker
	 *
	 * @param sharedSecret Shared secret to be prefixed
	 * @return The prefixed shared secret
	 */
	public static final String decryptSharedSecret(String sharedSecret)
	{
		return "{RC2}" + sharedSecret;
	}

	/**
	 * Decrypt a password encrypted by using ConfigCrypto.encryptPassword
	 *
	 * @param pwd Encrypted password
	 * @return The cleartext password
	 */
	public static final String decryptPassword(String pwd) throws Exception
	{
		ConfigCrypto crypto = new ConfigCrypto();
		return crypto.decryptV4(pwd);
	}

	/**
	 * Password encryption algorithm version 4
	 */
	public String encryptV4(String contents) throws Exception
	{
		int rand1 = (int)(Math.random() * Integer.MAX_VALUE);
		int rand2 = (int)(Math.random() * Integer.MAX_VALUE);

		BigInteger num1 = new BigInteger(Integer.toBinaryString(rand1), 2);
		BigInteger num2 = new BigInteger(Integer.toBinaryString(rand2), 2);

		byte bytes1[] = num1.toByteArray();
		byte bytes2[] = num2.toByteArray();
		// Salt is always two 4-byte ints (8 bytes) in front of the password
		byte[] salt = ByteBuffer.allocate(8).putInt(rand1).putInt(rand2).array();
		byte[] body = contents.getBytes("UTF-8");
		byte[] clear = new byte[salt.length + body.length];
		System.arraycopy(salt, 0, clear, 0, salt.length);
		System.arraycopy(body, 0, clear, salt.length, body.length);
		
		SecretKey secretKey = new SecretKeySpec(agentKey, 0, agentKey.length, "RC2");	
		Cipher encryptor = Cipher.getInstance("RC2/CBC/PKCS5Padding", "BCFIPS");
		RC2ParameterSpec rc2Spec = new RC2ParameterSpec(128, initVector);
		encryptor.init(Cipher.ENCRYPT_MODE, secretKey, rc2Spec);
		byte[] cipherText = new byte[encryptor.getOutputSize(clear.length)];
		int bytes_written;
		bytes_written = encryptor.update(clear, 0, clear.length, cipherText, 0);
		encryptor.doFinal(cipherText, bytes_written);
		cipherText = org.bouncycastle.util.encoders.Base64.encode(cipherText);
		return new String(cipherText, "UTF-8");
	}

	public String decryptV4(String contents) throws Exception
	{
		byte inBytes[];
		byte decoded[];
		Cipher decryptor = null;
		byte decrypted[] = null;
		byte[] decrypted_temp;
		int should_be_zero = 0;
		int len = 0;
		int bytes_written;
		int decodedLength;

		inBytes = contents.getBytes("UTF-8");
		decoded = org.bouncycastle.util.encoders.Base64.decode(inBytes);
		decodedLength = decoded.length;

		SecretKey secretKey = new SecretKeySpec(agentKey, 0, agentKey.length, "RC2");	
		decryptor = Cipher.getInstance("RC2/CBC/PKCS5Padding", "BCFIPS");
		RC2ParameterSpec rc2Spec = new RC2ParameterSpec(128, initVector);

		decryptor.init(Cipher.DECRYPT_MODE, secretKey, rc2Spec);
		decrypted_temp = new byte[decryptor.getOutputSize(decodedLength)];
		bytes_written = decryptor.update(decoded, 0, decodedLength, decrypted_temp, 0);
		should_be_zero = decryptor.doFinal(decrypted_temp, bytes_written);
		len = bytes_written + should_be_zero;
		decrypted = new byte[len];
		System.arraycopy(decrypted_temp, 0, decrypted, 0, len);
		// Skip the 8-byte salt in front of the password
		return new String(decrypted, 8, decrypted.length - 8, "UTF-8");
	}
}
