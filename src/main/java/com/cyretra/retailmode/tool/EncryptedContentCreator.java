/*
 * Encrypts a file with AES/CBC/PKCS5, or hands the job to the native library when ReadSource
 * reports operation mode 1. In the Java path, the ciphertext always goes to RetailMedia.zip in the
 * working directory and encryptedContentPath is ignored. A source already named RetailMedia.zip is
 * first renamed with an _E suffix. getKey derives a fresh SecretKey through RmUtil.generateKey on
 * every call. Failures are printed and returned as false.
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

public class EncryptedContentCreator {
	
private static SecretKey mkey = null;
	
	
	/**
	 * Returns the native result in mode 1; otherwise true once the final block is written and the
	 * output is closed.
	 */
	public static boolean  generate( String decryptedContentPath, String encryptedContentPath, String key ) {
		
		boolean  status = false;
		long    encryptedSize = 0;

		if(decryptedContentPath == null  )
			return false;
		
		File sourceFile = new File(decryptedContentPath);
		
		if(!sourceFile.exists() || !sourceFile.canRead())
		{
			Log.println("inputFile: "+decryptedContentPath+" not exist or can not read");
			return status;
		}
		
		// mode 1: encryption is done by the native library
		if(ReadSource.getOperationMode() == 1)
		{
			// Only this branch uses encryptedContentPath; a null value is passed to the native
			// call as null.
			String temp = null;
			
			if( encryptedContentPath != null )
			{
				File f = new File(encryptedContentPath);
				temp = f.getAbsolutePath();
			}
			
			NativeInterface  nativeInterface = new NativeInterface();
			
			try {
				status = nativeInterface.C_Encrypt( sourceFile.getAbsolutePath(), temp, key);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return status;
		}
		
		String sourceFileName = sourceFile.getName();
		
		
		// the source would clash with the output name, so move it to "RetailMedia_E.zip" first
		if( sourceFileName.equals("RetailMedia.zip") )
		{
			String path = decryptedContentPath.substring(0,decryptedContentPath.indexOf(sourceFileName));
		    File encryptedFileRename = new File(decryptedContentPath);
		    String encryptedFileNewName = null;
		    // Splits at the last dot only, using a lookahead for a dot-free tail; e.g.
		    // RetailMedia.zip gives [RetailMedia, zip], so the new name is RetailMedia_E.zip in
		    // the same directory.
		    String[] arr = sourceFileName.split("\\.(?=[^\\.]+$)");
		 
		    encryptedFileNewName = arr[0] +"_E"+"."+arr[1];
		    encryptedFileNewName = path + encryptedFileNewName;
		 
		    // If this rename fails, opening the new name below throws FileNotFoundException and
		    // the method returns false.
		    encryptedFileRename.renameTo(new File(encryptedFileNewName));
		    decryptedContentPath = encryptedFileNewName;
		}
		
		File sourceFile_tmp = new File(decryptedContentPath);
		
		 long inputFileSize = sourceFile_tmp.length();  
		  
		  // E.g. a 2,048,000-byte file gives 20,480, so a percent step is logged every two 10 KiB
		  // chunks; a file under 100 bytes gives 0, and every chunk logs.
		  long onepart = inputFileSize/100 ;
		  FileOutputStream out = null;
		  FileInputStream in = null;
			
		try {
			 
		// The relative name resolves against the working directory, and any existing file there is
		// truncated.
		out =  new FileOutputStream("RetailMedia.zip");     
			
		 in = new FileInputStream(decryptedContentPath);
 		
		 // These bytes must match the IV that DecryptedContentCreator uses, or the first decrypted
		 // block comes out garbled.
		 byte[] iv = "1234567887654321".getBytes();
		 
		 IvParameterSpec ivspec = new IvParameterSpec(iv);
         
		 Cipher cipher  = Cipher.getInstance("AES/CBC/PKCS5Padding");
		 
		 cipher.init( Cipher.ENCRYPT_MODE, getKey(key), ivspec);    
		 
		 Log.println("Algoritham :  "+cipher.getAlgorithm()); 
	     Log.println("IV :  "+new String(cipher.getIV()));
		 
		 int readByte = 0;
		 byte[] buffer = new byte[1024 * 10];
		 int percent = 1;
		 long start = System.currentTimeMillis();
		 
		 while ((readByte = in.read(buffer)) > 0) 
		 {
			  byte [] encryptedByte = cipher.update( buffer, 0, readByte);
			  out.write(encryptedByte, 0, encryptedByte.length );
			  
			  encryptedSize += readByte;
				 
			 if( encryptedSize >= ( percent*onepart ) )
			 {
				 Log.println("Encryption completed sofar :  "+encryptedSize+" outof "+inputFileSize);
				 Log.println("Encryption :  "+percent+" % precent completed");
				 percent++;
			 }
		 }
		 
		 
		 byte[] block = cipher.doFinal();
	     out.write(block, 0, block.length);
	     
	     // Status turns true only after the close has flushed every byte; the second close in
	     // finally has no effect.
	     out.close();
	     
	     status = true;
	     
	     encryptedSize += block.length;
			 
		 Log.println("Encryption completed  :  "+encryptedSize+" outof "+inputFileSize);
		  
		 long end = System.currentTimeMillis();
		  
		 Log.println("Encryption time: Strat: "+start+" end: "+end);
			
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
	     if( in != null )
	       try { in.close(); } catch (IOException e) { e.printStackTrace(); }
	     if( out != null )
	       try { out.close(); } catch (IOException e) { e.printStackTrace(); }
       }
		
		 return status; 
		
	} 
	
	
/**
 * There is no caching here: each call derives a new key and simply overwrites mkey.
 */
private static SecretKey getKey( String key ) throws Exception{
	
	mkey = RmUtil.generateKey( key );
		
	return mkey;
} 
 
}
