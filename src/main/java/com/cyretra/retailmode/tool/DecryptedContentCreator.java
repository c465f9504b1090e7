/*
 * Decrypts an encrypted file back onto its own path, either in native code or with AES/CBC/PKCS5
 * in Java, depending on the operation mode ReadSource reports. In the Java path, generate streams
 * the input through a Cipher into a staging file, deletes the input and renames the staging file
 * onto the input's original path. getKey caches the last SecretKey in static fields. Failures are
 * logged or printed and returned as false, not thrown.
 */
package com.cyretra.retailmode.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class DecryptedContentCreator { 
	
	/**
	 * The cached key and the string it was built from are static, so every call in the JVM shares
	 * them.
	 */
	private static SecretKey mkey = null;
	private static String mkeySource = null;
	   
	/**
	 * Returns the native result in mode 1; otherwise true only after the final rename succeeds,
	 * since the result always ends up at encryptedContentPath, not at decryptedContentPath.
	 */
	public static boolean generate(String encryptedContentPath, String decryptedContentPath, String key )
	{
	
		boolean  status = false;
		long    decryptedSize = 0;
		
	    if( encryptedContentPath == null )
	    	return status;
	    
		File inputFile = new File(encryptedContentPath);
		
		if(!inputFile.exists() || !inputFile.canRead())
		{
			 Log.println("inputFile: "+encryptedContentPath+" not exist or can not read");
			 return status;
		}

		// mode 1: decryption is done by the native library
		if(ReadSource.getOperationMode() == 1)
		{
			NativeInterface  nativeInterface = new NativeInterface();
			
			String temp = null;
			
			// A null output path reaches the native call as null, unlike the Java path below,
			// which defaults it.
			if( decryptedContentPath != null )
			{
				File f = new File(decryptedContentPath);
				temp = f.getAbsolutePath();
			}
			
			try {
				status = nativeInterface.C_Decrypt( inputFile.getAbsolutePath(), temp, key);
			} catch (Exception e) {

				e.printStackTrace();
			}
			
			return status;
		}

		
		 long inputFileSize = inputFile.length();  
		 
		  // One percent of the input size, used for progress logs; e.g. a 1,000,000-byte file
		  // gives 10,000, while a file under 100 bytes gives 0, so every chunk logs.
		  long onepart = inputFileSize/100 ;
		  Log.println("onepart: "+onepart) ;
		
		 FileOutputStream out = null;
		 FileInputStream in = null;
		 try {
		 String inputFileName = inputFile.getName();
		 // Directory prefix of the input path, cut at the first occurrence of its file name; it is
		 // used only to place the default output.
		 String path = encryptedContentPath.substring(0,encryptedContentPath.indexOf(inputFileName));
		 
		 if( decryptedContentPath == null )
			 decryptedContentPath = path + "RMD.zip"; 
					 
		 File outputFile = new File(decryptedContentPath);
		 if( outputFile.exists() ) 
		  {
			  if( ! outputFile.delete() )
			  {
				   Log.println("output file already exist and unable to remove ");
				   return status;
			  }
		  }
		  
		 Log.println("outputFile: "+decryptedContentPath);
		 
         out =  new FileOutputStream(decryptedContentPath);
			
		 in = new FileInputStream(encryptedContentPath);
 		
		 byte[] buffer = new byte[1024 * 10];
		 int readBytes = 0;
		 
		 // The fixed IV bytes match the ones EncryptedContentCreator uses, which CBC decryption
		 // needs to recover the first block.
		 byte[] iv = "1234567887654321".getBytes();  
		 IvParameterSpec ivspec = new IvParameterSpec(iv);
 		
		 long start = System.currentTimeMillis();
		 
		 Cipher cipher  = Cipher.getInstance("AES/CBC/PKCS5Padding");
	     
	     cipher.init( Cipher.DECRYPT_MODE, getKey(key), ivspec);    
	     int percent = 1;
		 
		// cipher.update can return fewer bytes than it was given, because the cipher keeps
		// incomplete or final blocks until doFinal.
		while ((readBytes = in.read(buffer)) > 0) 
		 {
			 byte [] decryptedByte = cipher.update(buffer, 0, readBytes);
			 out.write(decryptedByte, 0, decryptedByte.length);
			 
			 decryptedSize += readBytes;
			 
			 // At most one percent step is logged per chunk; e.g. with onepart 100 and one
			 // 10,000-byte chunk, only 1% is logged before the loop ends.
			 if( decryptedSize >= ( percent*onepart ) )
			{
					Log.println("Decryption completed sofar :  "+decryptedSize+" outof "+inputFileSize);
					Log.println("Decryption :  "+percent+"% precent completed");
					percent++; 
			 }
		 }
		 
		 // doFinal removes the padding; a wrong key or corrupt input typically throws
		 // BadPaddingException here, which leaves a partial output and the encrypted input in
		 // place.
		 byte[] block = cipher.doFinal();
	     out.write(block, 0, block.length);
	     
	     decryptedSize += block.length;
			 
		 Log.println("Decryption completed  :  "+decryptedSize+" outof "+inputFileSize);   
		 
		 in.close();
		 out.close(); 
		   
		  // If the delete succeeds but the rename fails, only the decrypted file remains, and it
		  // stays at decryptedContentPath.
		  String orgFileName = inputFile.getAbsolutePath();
		  
		  // replace the encrypted file with the decrypted one
		  if( inputFile.delete() )
		  {
			   Log.println("Encrypted file delete success: "+encryptedContentPath);
			   
			   outputFile = new File(decryptedContentPath);
			   File destlocation = new File(orgFileName);
			   
			  if( outputFile.renameTo(destlocation) )
			  {
				   Log.println("Decrypted file moved to:  "+outputFile.getAbsolutePath() );
				   status = true;
			  }
			  else
				  Log.println("Decrypted file move failed ");
		  }
		  else
			  Log.println("Encrypted File delete failed ");
		  
		  long end = System.currentTimeMillis();
		  
		  Log.println("Decryption time: Strat: "+start+" end: "+end);
		  
		 
	  }catch(FileNotFoundException ex){
	         ex.printStackTrace();
	   }catch(IOException ex){
	        ex.printStackTrace();
	   } catch (NoSuchAlgorithmException e) {
		   
			 e.printStackTrace();
	} catch (NoSuchPaddingException e) {
		 e.printStackTrace();
	} catch (IllegalBlockSizeException e) {
		 e.printStackTrace();
	} catch (BadPaddingException e) {
		 e.printStackTrace();
	} catch (InvalidKeyException e) {
		 e.printStackTrace();
	} catch (Exception e) {  
		 e.printStackTrace();
	} finally {
		try { if( in != null ) in.close(); } catch (IOException e) { e.printStackTrace(); }
		try { if( out != null ) out.close(); } catch (IOException e) { e.printStackTrace(); }
	}
		
    return status;	   
	   
	  }
	
	/**
	 * The key is rebuilt when nothing is cached or the string differs; a null key leaves
	 * mkeySource null, so it is never served from the cache.
	 */
	private static SecretKey getKey( String key ) throws Exception{
		
		if( mkey == null || mkeySource == null || !mkeySource.equals( key ) )
		{
		      mkey = RmUtil.generateKey( key );
		      mkeySource = key;
		}
		
		return mkey;
	} 

}
