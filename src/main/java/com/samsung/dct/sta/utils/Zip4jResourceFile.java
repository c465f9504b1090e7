package com.samsung.dct.sta.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

/**
 * A helper class for supporting APK Expansion File (obb).<BR>
 * <BR>
 * This version is also support password for Zip file.
 */
public class Zip4jResourceFile {
	protected static final String LOG_TAG = "ZipResourceFile";

	// entries below this path segment are only listed for the selected optional dir
	protected static final String OPTIONAL_PATH = "optional"
			+ File.separator;

	// maps each entry name to the zip file that holds it
	protected Map<String, ZipFile> patchMap = new LinkedHashMap<String, ZipFile>();

	protected List<ZipFile> zipFiles = new ArrayList<ZipFile>();

	protected String password = null;

	protected String optionalDir = null;

	protected Boolean isSuccess = true;

	public Zip4jResourceFile(String apkPath) {
		patchMap = new LinkedHashMap<String, ZipFile>();
		zipFiles = new ArrayList<ZipFile>();
		isSuccess = addPatchFile(apkPath);
		if (password != null) {
			setPassword(password);
		}
	}

	public void setOptionalDir(String path) {
		optionalDir = path;
	}

	public void setPassword(String pw) {
		password = pw;
		for (ZipFile zf : zipFiles) {
			try {
				zf.setPassword(pw);
			} catch (ZipException e) {
				Log.e(LOG_TAG, "set password failure!! " + e);
			}
		}
	}

	public boolean getFileStatus() {
		return isSuccess;
	}

	public boolean addPatchFile(String apkPath) {

		try {
			ZipFile zipFile = new ZipFile(apkPath);
			zipFiles.add(zipFile);
			@SuppressWarnings("unchecked")
			List<FileHeader> fileHeaders = zipFile.getFileHeaders();
			for (FileHeader fh : fileHeaders) {
				patchMap.put(fh.getFileName(), zipFile);
			}
		} catch (ZipException e) {
			if (e != null) {
				Log.e(LOG_TAG, "cannot open Zip File!! " + apkPath + " - " + e);
				Log.printStackTrace(LOG_TAG,e.getStackTrace());
			}
			return isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Get an input stream for reading the contents of the specified zip file.
	 * 
	 * @param path
	 *            the path of the file, relative to the root of the zip file.
	 * @return the input stream to read from, or null if the entry is not
	 *         found or cannot be opened.
	 */
	public InputStream getInputStream(String path) {
		ZipInputStream stream = null;
		ZipFile z = patchMap.get(path);
		if (z == null) {
			Log.e(LOG_TAG, "cannot find path in Zip File!! " + path);
		} else {
			FileHeader entry;
			try {
				entry = z.getFileHeader(path);
				stream = z.getInputStream(entry);
			} catch (ZipException e) {
				Log.e(LOG_TAG,
						"cannot find path in Zip File!! " + path + " - " + e);
			}
		}
		return stream;
	}

	/**
	 * return encryption field in Zip file.
	 */
	public boolean isEcrypted() {
		try {
			if (zipFiles.size() > 0) {
				if (zipFiles.get(0).isEncrypted()) {
					return true;
				}
			}
		} catch (ZipException e) {
			Log.e(LOG_TAG, "cannot open Zip File!! " + e);
		}
		return false;
	}

	/**
	 * check the password similar to archiver.
	 */
	public boolean checkPassword(String pw) {
		if (isEcrypted()) {
			long totalSize = Long.MAX_VALUE;
			String PW_CHECK_FILE = null;

			if (pw != null) {
				setPassword(pw);
			}

			List<String> pathInObb = getAllEntries();
			for (String name : pathInObb) {
				if (name.endsWith(File.separator)) {
					continue;
				}
				ZipFile zip = patchMap.get(name);
				FileHeader fileHeader;
				if (zip == null) {
					Log.e(LOG_TAG, "cannot find file in zip :" + name);
					return false;
				} else {
					try {
						fileHeader = zip.getFileHeader(name);
					} catch (ZipException e) {
						Log.e(LOG_TAG, "Zip File : cannot find file header!! "
								+ e);
						return false;
					}
				}
				long size = fileHeader.getUncompressedSize();
				// choose a smallest size file and, then try extracting with the
				// password
				if (size > 0 && size < totalSize) {
					totalSize = size;
					PW_CHECK_FILE = name;
				}
			}

			if (PW_CHECK_FILE == null)
				return false;

			InputStream is = null;
			try {
				byte[] buffer = new byte[4096];
				long totalRead = 0;
				is = getInputStream(PW_CHECK_FILE);
				if (is == null)
					return false;

				int readed = 0;
				while ((readed = is.read(buffer, 0, buffer.length)) != -1) {
					totalRead += readed;
				}

				// close() checks the CRC (MAC for AES); a wrong password fails here
				is.close();
				is = null;
				return true;
			} catch (IOException e) {
				Log.e(LOG_TAG, "Zip File : wrong password (IO)!! " + e);
				return false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Zip File : cannot close stream!! " + e);
					}
				}
			}
		} else {
			return false;
		}

	}

	public List<String> getOptinalDirs() {

		return null;

	}

	/**
	 * Return all entries in zip file except optional entries outside the
	 * selected optional dir.
	 */
	public List<String> getAllEntriesWithOptional() {

		List<String> pathInObb = new ArrayList<String>();
		String optionalBase = OPTIONAL_PATH + optionalDir
				+ (optionalDir != null && optionalDir.endsWith(File.separator) ? "" : File.separator);
		optionalBase = optionalBase.toLowerCase();

		for (String name : patchMap.keySet()) {
			String lowerName = name.toLowerCase();

			if (lowerName.contains(OPTIONAL_PATH)) {
				if (optionalDir != null && lowerName.contains(optionalBase)) {
					pathInObb.add(name);
				}
			} else {
				pathInObb.add(name);
			}
		}

		return pathInObb;

	}

	/**
	 * Return all entries in zip file.
	 */
	public List<String> getAllEntries() {
		return new ArrayList<String>(patchMap.keySet());
	}

}
