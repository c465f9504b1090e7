/*
 * Gives SHA-256 hashing in Base64 text, DES key building, cipher-based encrypt and decrypt of
 * Base64 strings, and storage of a hashed master password in files/sta/master. encodeString and
 * SHA256deviceID hash their input the same way and strip line breaks from the result.
 * setMasterPassword stores encodeString's output, so getHashedMasterPassword returns a value that
 * can be compared with encodeString of a candidate. getGenerationKey supplies DES keys for encrypt
 * and decrypt, which log and rethrow any failure.
 */
package com.samsung.dct.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SecurityUtils {
	private static final String LOG_TAG = "Security";
	public static String encodeString(String msg) {
		String tempHash = "";
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
			// getBytes() uses the platform default charset, so the digest of non-ASCII text
			// depends on it.
			byte hash[] = messageDigest.digest(msg.getBytes());
			// Flag 0 is Base64.DEFAULT, which wraps lines and ends with a newline; a 32-byte
			// digest gives 44 characters plus that newline, which the replaceAll below removes.
			tempHash = Base64.encodeToString(hash, 0);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		tempHash = tempHash.replaceAll("\\r\\n|\\r|\\n", "");
		return tempHash;
	}
	
	/**
	 * Returns null when there is no TelephonyManager; otherwise it hashes getDeviceId,
	 * Build.SERIAL and the literal "android_id" joined together, with a null part joined as the
	 * text "null".
	 */
	public static String SHA256deviceID(Context context){
		String deviceID = "";
		String tmpDeviceID = "";
		String uniqueDeviceID = "";
		final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm == null){
			Log.w(LOG_TAG, "[DeviceCollector][SHA256deviceID] : TelephonyManager is null");
			return null;
		}
		
		String tmDevice, tmSerial, androidId;
		tmDevice = tm.getDeviceId();
		tmSerial = Build.SERIAL;
		androidId = "android_id";

		tmpDeviceID = tmDevice + tmSerial + androidId;

		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
			byte hash[] = messageDigest.digest(tmpDeviceID.getBytes());

			uniqueDeviceID = Base64.encodeToString(hash, 0);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		uniqueDeviceID = uniqueDeviceID.replaceAll("\\r\\n|\\r|\\n", "");
		deviceID = uniqueDeviceID;
		
		return deviceID;
	}	
	
	/**
	 * DESKeySpec uses the first 8 bytes of bKey; fewer than 8 bytes throws InvalidKeyException,
	 * which is caught, so null is returned.
	 */
	public static Key getGenerationKey(byte[] bKey){
		SecretKey key = null;

		DESKeySpec desKeySpec;
		try {
			desKeySpec = new DESKeySpec(bKey);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			key = keyFactory.generateSecret(desKeySpec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		
		return key;
	}

	/**
	 * The seed is converted with the platform default charset, so two seeds share a key when their
	 * first 8 bytes match.
	 */
	public static Key getGenerationKey(String keySeed){
		
		byte[] bDeviceCryptoKeySeed = keySeed.getBytes();
		Key deviceCryptoKey = getGenerationKey(bDeviceCryptoKeySeed);
		
		return deviceCryptoKey;
	}
        
	/**
	 * Base64-decodes msg, decrypts it with the given transformation and key, and decodes the
	 * plaintext with the default charset; it expects output of encrypt made with the same
	 * transformation and key.
	 */
	public static String decrypt(String transformation, String msg, Key key) throws Exception
	{
	    try {
	        Cipher dcipher = Cipher.getInstance(transformation);
	        dcipher.init(Cipher.DECRYPT_MODE, key);

	        byte[] dec = Base64.decode(msg, 0);
	        byte[] result = dcipher.doFinal(dec);

	        String result_str = new String(result);
	        return result_str;
	    } catch ( Exception e ){
	        Log.w(LOG_TAG, "decrypt Failed!!");
	        throw e;
	    }
	}
        
	/**
	 * The plaintext is encoded as UTF-8, and the Base64 result keeps its line breaks, which
	 * Base64.decode in decrypt accepts.
	 */
	public static String encrypt(String transformation, String msg, Key key) throws Exception
	{
	    try {
	        Cipher ecipher = Cipher.getInstance(transformation);
	        ecipher.init(Cipher.ENCRYPT_MODE, key);

	        byte[] enc = ecipher.doFinal(msg.getBytes("UTF-8"));
	        return Base64.encodeToString(enc, 0);
	    } catch ( Exception e ){
	        Log.w(LOG_TAG, "decrypt Failed!!");
	        throw e;
	    }
	}
	
	/**
	 * Returns null when the master file does not exist; otherwise it returns what
	 * setMasterPassword wrote, a Base64 SHA-256 hash.
	 */
	public static String getHashedMasterPassword(Context context) {
        File staDirectory = new File(context.getFilesDir(), "sta");
        File masterFile = new File(staDirectory, "master");
        
        String tmp = null;
        if (masterFile.exists()) {
            tmp = FileIO.getInstance(context).readFile(masterFile.getAbsolutePath());
        }
        
        return tmp;
	}
	
	   public static void setMasterPassword(Context context, String masterPassword) {
	        File staDirectory = new File(context.getFilesDir(), "sta");
	        File psFile = new File(staDirectory, "master");
	        String hashedPS = SecurityUtils.encodeString(masterPassword);
	        
	        FileIO.getInstance(context).writeFile(psFile.getAbsolutePath(), hashedPS);        
	    }	
	
}
