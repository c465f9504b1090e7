/*
 * Checks that a zip is signed by an expected X.509 certificate and that its contents match its
 * manifest. verifyZip opens the file as a JarFile with verification on and reads each entry to the
 * end so the JDK checks its digest and records its signers, then requires each signer's
 * certificate path to contain the expected certificate. checkSignatureFile records the base names
 * of the META-INF .SF and .DSA/.RSA files in instance fields, and both must be set afterward.
 * Every file named in the manifest must exist, and only three entries may be absent from it. Any
 * failure returns false, and the JarFile is closed in finally.
 */
package com.samsung.dct.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class SignedZipVerifier {

	private static final String LOG_TAG = "SingedZipVerifier";

	private final String metaInfDir = "META-INF";
	private String sfFile = null;
	private String blockFile = null;

	/**
	 * For "META-INF/cert.sf" the parent is "META-INF" and the upper-cased name "CERT.SF" yields
	 * "CERT"; other paths, including nested ones such as "a/META-INF/X.SF", return null.
	 */
	private String checkSignatureFile(String name) {
		String matchedFile = null;
		
		File file = new File(name);
		if(file.getParent() != null && file.getParent().equals(metaInfDir)) {
			String fileName = file.getName().toUpperCase();
			if(fileName.endsWith(".SF")) {
				sfFile = fileName.substring(0, fileName.lastIndexOf("."));
				matchedFile = sfFile;
			} else if(fileName.endsWith(".DSA") || fileName.endsWith(".RSA")) {
				blockFile = fileName.substring(0, fileName.lastIndexOf("."));
				matchedFile = blockFile;
			}
		}
		
		return matchedFile;
	}

	public boolean verifyZip(String zipFileName, InputStream certInputStream) {

		// If parsing fails, localCert stays null, and contains(null) is false for any chain
		// without null elements, so any signed entry then fails.
		Certificate localCert = null;
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			localCert = certFactory.generateCertificate(certInputStream);
		} catch (CertificateException e) {
			Log.e(LOG_TAG, "can not find local cert!");
		}

		JarFile jarFile = null;
		try {
			// open with verification enabled
			try {
				jarFile = new JarFile(zipFileName, true);
			} catch (Exception e2) {
				Log.i(LOG_TAG, "not exist MANIFEST.MF");
				return false;
			}

			// check signature related files
			List<JarEntry> entries = new LinkedList<JarEntry>();
			byte[] buffer = new byte[8192];
	        int n = 0;

			String firstFileName = null;
			
			/*
			 * Read every entry so that its signature is verified,
			 * and check that each signer carries the local certificate
			 */
			Enumeration<JarEntry> enumerator = jarFile.entries();
			while(enumerator.hasMoreElements()) {
				JarEntry entry = enumerator.nextElement();

				String newFileName = checkSignatureFile(entry.getName());
				// The first non-null base name becomes the reference; "CERT.SF" with "CERT.RSA"
				// passes, while "CERT.SF" with "OTHER.RSA" fails.
				if (firstFileName == null){
				    firstFileName = newFileName;
				}else if (newFileName != null && !firstFileName.equals(newFileName)){
				    Log.i(LOG_TAG, "not same signature related file name (SF and Block)");
                    return false;
				}
				
				entries.add(entry);

				// read from SignedZip
				try {
					InputStream is = jarFile.getInputStream(entry);
					// JarFile compares an entry's digest only when its stream reaches the end, so
					// each entry is drained; a mismatch throws SecurityException.
					do {
						n = is.read(buffer, 0, buffer.length);
					} while(n != -1);
				} catch(SecurityException e) {
					e.printStackTrace();
					return false;
				}
				
				// code signers are known only after the entry has been read
				CodeSigner[] codeSigners = entry.getCodeSigners();
				if(codeSigners != null) {
				    for(CodeSigner codeSigner : codeSigners) {
				        // Certificate equality compares encoded forms, so the signer's path must
				        // hold a certificate with exactly the same encoding as localCert.
				        List<Certificate> certList = (List<Certificate>) codeSigner.getSignerCertPath().getCertificates();
				        if(certList != null && !certList.contains(localCert)) {
				            return false;
				        }
				    }
				} else if(!entry.isDirectory() && newFileName == null
				        && !entry.getName().equalsIgnoreCase(JarFile.MANIFEST_NAME)) {
				    // Unsigned entries are allowed only for directories, the signature files and
				    // META-INF/MANIFEST.MF.
				    Log.i(LOG_TAG, "entry is not signed");
				    return false;
				}
			}

			// A signature file without a matching block file, or the reverse, is rejected here.
			if(sfFile == null || blockFile == null) {
				Log.i(LOG_TAG, "not exist SF or Block file");
				return false;
			}

			Manifest man = jarFile.getManifest();
			if(man == null) {
				Log.i(LOG_TAG, "not exist MANIFEST.MF");
				return false;
			}

			/*
			 * Check Zip file
			 */
			Set<String> manifests = man.getEntries().keySet();
			// Directories are dropped, and each entry named in the manifest is removed from both
			// sets; manifest names left over are missing files, and entries left over are unlisted
			// files.
			Iterator<JarEntry> iter = entries.iterator();
			while(iter.hasNext()) {
				JarEntry entry = iter.next();

				if(entry.isDirectory()) {
					iter.remove();
					continue;
				}

				String filename = entry.getName();
				
				if(manifests.remove(filename)) {
					iter.remove();
				}
			}

			if(!manifests.isEmpty()) {
				Log.i(LOG_TAG, "File is deleted in zip.");
				return false;
			}

			// only the manifest, the SF file and the block file may remain unlisted
			if(entries.size() != 3) {
				// A valid archive leaves the manifest, the .SF and the block file, size 3; one
				// extra unlisted file makes it 4.
				Log.i(LOG_TAG, "File is added in ZIP.");
				return false;
			}
		} catch (Exception e1) {
			// Any other exception during the checks returns false after the finally block closes
			// the file.
			Log.i(LOG_TAG, "not exist MANIFEST.MF");
			return false;
		} finally {
			try {
				if (jarFile != null){
					jarFile.close();
					Log.d(LOG_TAG, "jar file was closed!");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}
}
