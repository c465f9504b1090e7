/*
 * Computes a Base64 SHA-1 digest of a string's ISO-8859-1 bytes, and checks a password by
 * recomputing that digest.
 */
package com.cyretra.retailmode.tool;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestSha1 {
	
	public static String SHA1( String text ) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
	    MessageDigest md = MessageDigest.getInstance("SHA-1");
	    md.update(text.getBytes("iso-8859-1"), 0, text.length());
	    byte[] sha1hash = md.digest();
	    String digest = Base64.encodeToString(sha1hash, 0);
	    return digest;
	}
	
	/**
	 * Returns false for a null input; otherwise true only on an exact string match, so a stored
	 * digest must be formatted exactly as SHA1 formats it.
	 */
	public static boolean verifyDigest( String password, String digest ) throws Exception
	{
		 boolean result = false;
		 
		 if( password == null || digest == null )
			 return result;
		
		 String calculatedDigest = DigestSha1.SHA1( password );
		 
		 Log.println("Digest: "+" inDigest: "+digest+" outDigest: "+calculatedDigest);
		 
		 if( calculatedDigest.equals(digest) )
		 {
			 Log.println(" Digests are equal");
			 result = true;
		 }
		 else
			 Log.println(" Digests are not equal");
		 
		 return result;
		 
	}

}
