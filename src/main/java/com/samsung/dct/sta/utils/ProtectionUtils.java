package com.samsung.dct.sta.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ProtectionUtils {
	private static final String LOG_TAG = ProtectionUtils.class.getSimpleName();

	// ALGORITHMS
	private static final String SYMMETRIC_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String SYMMETRIC_ALGORITHM = "AES";
	private static final String SYMMETRIC_ALGORITHM_GEN = "PBKDF2WithHmacSHA1";
	private static final String SYMMETRIC_SALT = "acme";
	private static final int SYMMETRIC_COUNTER = 10;

	private static final String ASYMMETRIC_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String ASYMMETRIC_ALGORITHM = "RSA";

	// LENGTHS
	private static final int ASYMMETRIC_LENGTH = 2048;
	private static final int SYMMETRIC_LENGTH = 128;
	private static final int INT_LENGTH = 4;
	private static final int HASH_LENGTH = 32;
	private static final int SYMMETRIC_IV_PARAM_SPEC_LENGTH = 16; //need to be fixed to the size of a Block
	
	public static String exportKey(Key key) {
		String keyStr = null;
		
		if (key != null) {
			keyStr = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
		} 
		return keyStr;
	}
	
	public static String exportData(byte[] output) {
		
		String data = null;
		if (output != null) {
			data = Base64.encodeToString(output, Base64.NO_WRAP);
		}
		return data;
	}

	public static byte[] importData(String dataStr) {
		byte[] data = null;
		if (dataStr != null) {
			data = Base64.decode(dataStr, Base64.DEFAULT);
		}
		return data;
	}

	private static byte[] processData(byte[] input, Key key, String algorithm, int mode) {
		byte[] output = null;
		if ((input == null) || (key == null)) {
			output = null;
		} else {
			try {

				//only class to get IV block it supports for processData use
				IvParameterSpec ivSpec = new IvParameterSpec(new byte[SYMMETRIC_IV_PARAM_SPEC_LENGTH]);
				Cipher cipher = Cipher.getInstance(algorithm);
				cipher.init(mode, key, ivSpec);
				output = cipher.doFinal(input);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			}
		}
		return output;
	}

	public static KeyPair generateAKeyPair() {
		KeyPair kp = null;

		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(ASYMMETRIC_ALGORITHM);
			kpg.initialize(ASYMMETRIC_LENGTH, new SecureRandom());
			kp = kpg.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return kp;
	}

	public static PrivateKey importAPrivateKey(String keyStr) {
		PrivateKey key = null;

		if (keyStr != null) {
			try {
				byte[] keyBytes = Base64.decode(keyStr, Base64.DEFAULT);
				KeySpec ks = new PKCS8EncodedKeySpec(keyBytes);
				KeyFactory kf = KeyFactory.getInstance(ASYMMETRIC_ALGORITHM);
				key = kf.generatePrivate(ks);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}
		}
		return key;
	}

	public static PublicKey importAPublicKey(String keyStr) {
		PublicKey key = null;

		if (keyStr != null) {
			try {
				byte[] keyBytes = Base64.decode(keyStr, Base64.DEFAULT);
				KeySpec ks = new X509EncodedKeySpec(keyBytes);
				KeyFactory kf = KeyFactory.getInstance(ASYMMETRIC_ALGORITHM);
				key = kf.generatePublic(ks);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}
		}
		return key;
	}

	private static byte[] packHeader(Key key, IvParameterSpec ivSpec) {
		byte[] header = null;

		if ((key != null) && (ivSpec != null)) {

			// concat and hash
			try {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				output.write(ivSpec.getIV());
				output.write(key.getEncoded());
				header = output.toByteArray();
				byte[] headerHash = HashingUtils.stringSHA2_256(header);

				output = new ByteArrayOutputStream();
				output.write(headerHash);
				output.write(header);
				header = output.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return header;
	}

	private static Object[] unpackHeader(byte[] input, int inputOffset, int inputLen) {
		Object[] headerObj = null;
		if ((input == null) || (inputOffset < 0) || (inputOffset + inputLen > input.length) || (inputLen < HASH_LENGTH + SYMMETRIC_LENGTH / 8)) {
			return null;
		}

		byte[] inputHash = Arrays.copyOfRange(input, inputOffset, inputOffset + HASH_LENGTH);
		byte[] payload = Arrays.copyOfRange(input, inputOffset + HASH_LENGTH, inputOffset + inputLen);
		byte[] payloadHash = HashingUtils.stringSHA2_256(payload);

		//equal hashes. create skey object and iv object. otherwise set the payload (output) to null
		if (Arrays.equals(inputHash, payloadHash)) {
			try {
				IvParameterSpec ivSpec = new IvParameterSpec(payload, 0, SYMMETRIC_IV_PARAM_SPEC_LENGTH);
				SecretKey secretKey = new SecretKeySpec(payload, SYMMETRIC_IV_PARAM_SPEC_LENGTH, payload.length - SYMMETRIC_IV_PARAM_SPEC_LENGTH, SYMMETRIC_ALGORITHM);
				headerObj = new Object[] { ivSpec, secretKey };
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return headerObj;
	}

	private static byte[] packInput(byte[] input, int inputOffset, int inputLen) {
		byte[] output = null;

		if ((input != null) && (inputOffset >= 0) && (inputOffset + inputLen <= input.length)) {
			try {
				byte[] payload = Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen);
				byte[] payloadHash = HashingUtils.stringSHA2_256(payload);
				ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
				outputBuffer.write(payloadHash);
				outputBuffer.write(payload);
				output = outputBuffer.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return output;
	}

	private static byte[] unpackInput(byte[] input, int inputOffset, int inputLen) {
		byte[] output = null;

		if ((input == null) || (inputOffset < 0) || (inputOffset + inputLen > input.length) || (inputLen < HASH_LENGTH)) {
			output = null;
		} else {
			byte[] inputHash = Arrays.copyOfRange(input, inputOffset, inputOffset + HASH_LENGTH);
			byte[] payload = Arrays.copyOfRange(input, inputOffset + HASH_LENGTH, inputOffset + inputLen);
			byte[] payloadHash = HashingUtils.stringSHA2_256(payload);

			//compare the input hash with the given hash
			//equal, set output
			//not equal, set output to null
			if (Arrays.equals(inputHash, payloadHash)) {
				output = payload;
			}
		}
		return output;
	}

	/**
	 * Output layout: | 4 | ENCRYPT_RSA(HASH | IV | SKEY) | 4 | ENCRYPT_AES(HASH | INPUT) |
	 * with both lengths as big endian integers.
	 */
	public static byte[] encryptA(byte[] input, PublicKey aKey) {
		byte[] output = null;

		//check if input and key are not null
		if ((input != null) && (aKey != null)) {
			try {
				//generate the symmetric key to be used with the supplied input
				SecretKey sKey = generateSKey();
				if (sKey != null) {
					//create a Cypher object for symmetric encryption of AES and init for encryption
					Cipher sCipher = Cipher.getInstance(SYMMETRIC_TRANSFORMATION);
					sCipher.init(Cipher.ENCRYPT_MODE, sKey);
					IvParameterSpec sIvSpec = new IvParameterSpec(sCipher.getIV());

					//create a Cypher object for asymmetric encryption of RSA and init for encryption
					Cipher aCipher = Cipher.getInstance(ASYMMETRIC_TRANSFORMATION);
					aCipher.init(Cipher.ENCRYPT_MODE, aKey, new SecureRandom());

					//get the header (hash, iv, skey)
					byte[] header = packHeader(sKey, sIvSpec);
					if (header != null) {
						//encrypted asymmetric(header (hash + iv + skey))
						byte[] encHeader = aCipher.doFinal(header);
						//encrypted header length value
						byte[] encHeaderLen = packPosInteger(encHeader.length);

						//encrypted symmetric(input (hash + input))
						byte[] encInput = sCipher.doFinal(packInput(input, 0, input.length));
						//encrypted input length value
						byte[] encInputLen = packPosInteger(encInput.length);

						//concat all
						//				encrypted header length + encrypted header + encrypted input length + encrypted input

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bos.write(encHeaderLen);
						bos.write(encHeader);
						bos.write(encInputLen);
						bos.write(encInput);
						output = bos.toByteArray();
					} else {
						output = null;
					}
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return output;
	}

	public static byte[] decryptA(byte[] input, PrivateKey aKey) {
		byte[] output = null;
		//check if input and key are not null
		if ((input != null) && (aKey != null)) {
			try {
				//input length needs to be minimal 4
				if (input.length >= INT_LENGTH) {
					int encHeaderLen = unpackPosInteger(input, 0);

					//input length needs to be minimal of encHeaderLen + 4
					if ((encHeaderLen >= 0) && (encHeaderLen + INT_LENGTH <= input.length)) {
						Log.d(LOG_TAG, "encHeaderLen:" + encHeaderLen);

						//initialize the cyper object with the asymetric cypher transfromation with decrypt
						Cipher aCipher = Cipher.getInstance(ASYMMETRIC_TRANSFORMATION);
						aCipher.init(Cipher.DECRYPT_MODE, aKey);

						//decrypt the input using the cypher (used decrypt)
						byte[] header = aCipher.doFinal(input, INT_LENGTH, encHeaderLen);
						Object[] headerObj = unpackHeader(header, 0, header.length);

						if (headerObj != null) {
							IvParameterSpec ivSpec = (IvParameterSpec) headerObj[0];
							SecretKey sKey = (SecretKey) headerObj[1];

							int encInputLen = unpackPosInteger(input, encHeaderLen + INT_LENGTH);
							if ((encInputLen >= 0) && (encHeaderLen + INT_LENGTH + INT_LENGTH + encInputLen <= input.length)) {
								Cipher sCipher = Cipher.getInstance(SYMMETRIC_TRANSFORMATION);
								sCipher.init(Cipher.DECRYPT_MODE, sKey, ivSpec);
								output = sCipher.doFinal(input, encHeaderLen + INT_LENGTH + INT_LENGTH, encInputLen);
								if (output != null) {
									output = unpackInput(output, 0, output.length);
								}
								Log.d(LOG_TAG, "encInputLen:" + encInputLen);
							}
						}
					}
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			}
		}
		return output;
	}

	public static SecretKey generateSKey() {
		SecretKey key = null;

		try {
			KeyGenerator kg = KeyGenerator.getInstance(SYMMETRIC_ALGORITHM);
			kg.init(SYMMETRIC_LENGTH, new SecureRandom());
			key = kg.generateKey();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return key;
	}

	public static SecretKey generateSKey(String userKey) {
		SecretKey key = null;
		try {
			SecretKeyFactory skf = SecretKeyFactory.getInstance(SYMMETRIC_ALGORITHM_GEN);
			KeySpec ks = new PBEKeySpec(userKey.toCharArray(), SYMMETRIC_SALT.getBytes(), SYMMETRIC_COUNTER, SYMMETRIC_LENGTH);
			key = skf.generateSecret(ks);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return key;
	}

	public static SecretKey importSKey(String keyStr) {
		SecretKey key = null;
		if (keyStr == null) {
			key = null;
		} else {
			byte[] keyBytes = Base64.decode(keyStr, Base64.DEFAULT);
			key = new SecretKeySpec(keyBytes, SYMMETRIC_ALGORITHM);
		}
		return key;
	}

	public static byte[] encryptS(byte[] input, SecretKey sKey) {
		return processData(input, sKey, SYMMETRIC_TRANSFORMATION, Cipher.ENCRYPT_MODE);
	}

	public static byte[] decryptS(byte[] input, SecretKey sKey) {
		return processData(input, sKey, SYMMETRIC_TRANSFORMATION, Cipher.DECRYPT_MODE);
	}
	
	/**
	 * Performs conversion of integer number to byte array, represented in bigendian
	 * @param number integer value to convert
	 * @return the 4 byte big endian representation
	 */
	private static byte[] packPosInteger(int number) {
		//create buffer of the specific size, set the order to be bigendian
		//put the number, and return the array
        return ByteBuffer.allocate(INT_LENGTH).order(ByteOrder.BIG_ENDIAN).putInt(number).array();
    }

    /**
     * Performs conversion of byte array to integer (must be formated in bigendian)
     * @param barray binary array with format that represent an integer in bigendian
     * @return the integer value, or -1 if the array is too short
     */
    private static int unpackPosInteger(byte[] barray, int barrayOffset) {
    	int number = -1;
		if ((barray != null && barrayOffset >= 0 && barrayOffset + INT_LENGTH <= barray.length)) {
			byte[] narray = Arrays.copyOfRange(barray, barrayOffset, barrayOffset + INT_LENGTH);
	        number = ByteBuffer.wrap(narray).order(ByteOrder.BIG_ENDIAN).getInt();
		}
        return number;
    }
}
