/*
 * Declares three native methods backed by a library named native-crypto, which the static
 * initializer loads once when the class is initialized. It first tries System.loadLibrary; on
 * UnsatisfiedLinkError, loadJarDll reads the archive this class came from, copies the
 * native-crypto.dll entry into java.io.tmpdir and loads that copy by absolute path. The content
 * creators just construct an instance and call C_Encrypt or C_Decrypt.
 */
package com.cyretra.retailmode.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeInterface 
{
	private final String TAG; 

    static
    {
        try
        {
			Log.println("NativeInterface: trying to load native-crypto.dll ");
            System.loadLibrary("native-crypto");
			Log.println("NativeInterface: native-crypto.dll load is completed ");
        }
        catch( UnsatisfiedLinkError  e )
        {
            Log.println("NativeInterface: loading from jar ");
            
            // This fallback runs inside a catch clause, so the catch (Exception) below does not
            // cover it.
            loadJarDll("native-crypto.dll");
        }
		catch (Exception e)
		{
			System.err.println("Native code library failed to load.\n" + e);
			e.printStackTrace();
		}
    }

    public NativeInterface()
    {
        TAG = "NativeInterface";
    }
    
    // extracts the library from this jar into the temp directory and loads it from there
    private static boolean loadJarDll( String name )
    {
    	boolean isSUcess = false;
        // A null code source skips extraction, and the method returns false.
        CodeSource src = NativeInterface.class.getProtectionDomain().getCodeSource();
        if (src != null) {
            URL jar = src.getLocation();
            try {
				
				String tmpDir = System.getProperty("java.io.tmpdir");
				// The path is made canonical so that the prefix check below compares resolved
				// paths rather than raw strings.
				tmpDir = new File(tmpDir).getCanonicalPath();
				
                ZipInputStream zip = new ZipInputStream(jar.openStream());
                while(true) {
                    ZipEntry e = zip.getNextEntry();
                    if (e == null)
                        break;
                    String zentry = e.getName();
					
					File f = new File(tmpDir, zentry);
					Log.println("Folder: "+ tmpDir+" \t CanonicalPath: "+ f.getCanonicalPath() );
					
					// Any entry that resolves outside the temp directory aborts the whole scan
					// with an IOException, even one that is not the library.
					if( !f.getCanonicalPath().startsWith(tmpDir) )
					{
						throw new IOException("Directory traversal attack!");
					}
					
                    
                    // The match is exact on the full entry name, so the library must sit at the
                    // archive root.
                    if (zentry.equals(name))
                    {
                        Log.println("found: "+name);
                        byte[] buffer = new byte[ 1024 * 5];
						File libFile = new File(tmpDir, zentry);
                        Log.println("NativeInterface: Copying dll to temp location: "+libFile.getAbsolutePath()   );
						
                        FileOutputStream out = new FileOutputStream(libFile);
                        int len=0;
                        // zip.read returns -1 at the end of the current entry, not at the end of
                        // the archive.
                        while((len = zip.read(buffer)) != -1 ) {
                            out.write(buffer, 0, len);
                        }
                        out.close();
						Log.println("NativeInterface: load dll from temp location: "+libFile.getAbsolutePath()   );
						System.load(libFile.getAbsolutePath());
						Log.println("NativeInterface: Native library loaded successful: "+ name  );
                        isSUcess = true;
                        break;
                    }
                    
                    
                }
                zip.close();
            } catch (IOException e) {
                Log.println("NativeInterface: Native library loaded failed: "+ name  );
                e.printStackTrace();
            }
        }
        return isSUcess;
    }

    /**
     * Callers pass the source path, the output path or null, and the key string, and use the
     * result as their status.
     */
    public native boolean C_Encrypt( String path, String path1, String key );

	public native boolean C_Decrypt( String path, String path1, String key );
    
	public native boolean C_VerifyFile( String path, long hssize );
}
