/*
 * Deletes and creates single files and deletes directory trees, splitting a full path at its last
 * separator into parent directory and name before delegating to the two-argument forms. Failures
 * surface only as a null path from createFile or a printed stack trace; deletion reports nothing.
 */
package com.samsung.dct.sta.utils;

import java.io.File;
import java.io.IOException;

public class NewFileUtils {

	/**
     * File Manipulation
     */
	
	private final static String LOG_TAG = NewFileUtils.class.getSimpleName();
	
	public static void deleteFile(String fullPath) {
		// Splitting at the last separator, "/data/x/a.txt" gives path "/data/x" and name "a.txt";
		// a path with no separator is ignored.
		int pos = fullPath.lastIndexOf((int) File.separatorChar);
		if (pos != -1) {
			String path = fullPath.substring(0, pos);
			String filename = fullPath.substring(pos + 1, fullPath.length());
			
			deleteFile(path, filename);
		}
	}
	
	public static void deleteFile(String path, String filename) {
		File file = new File(path, filename);
		// Only existing, writable, non-directory entries are removed; the result of delete is
		// discarded.
		if (file.exists()) {
			if (!file.isDirectory()) {
				if (file.canWrite()) {
					try {
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	// return null if any error occurs
	public static String createFile(String fullPath) {
		String filepath = null;
		int pos = fullPath.lastIndexOf((int) File.separatorChar);
		// A bare name with no separator returns null.
		if (pos == -1) return null;
		
		String path = fullPath.substring(0, pos);
		String filename = fullPath.substring(pos + 1, fullPath.length());
		
		filepath = createFile(path, filename);
		return filepath;
	}
	
	// return null if any error occurs
	public static String createFile(String path, String filename) {
        String filepath = null;
		
		File file = new File(path);
		// The parent must be a directory; missing parents are made with mkdirs, and a regular file
		// at that path or a failed mkdirs yields null.
		if (file.exists()) {
			if (!file.isDirectory()) return filepath;
		} else if (!file.mkdirs()) {
			return filepath;
		}
		
		file = new File(file, filename);
		// An existing writable file is deleted so createNewFile below starts empty; a directory or
		// read-only file yields null.
		if (file.exists()) {
			if (file.isDirectory() || !file.canWrite()) {
				return filepath;
			} else { 
				file.delete();
			}
		}
		
		try {
			// createNewFile returns false if the name exists again by now, leaving the result
			// null.
			if (file.createNewFile() && file.canWrite()) {
				filepath = file.getAbsolutePath();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return filepath;
	}

    public static void deleteRecursive(String crtItem) {
        Log.d(LOG_TAG, "deleteRecursive: " + crtItem);

        File fileToDelete = new File(crtItem);
        deleteRecursiveHelper(fileToDelete);
    }

    public static void deleteRecursive(File fileToDelete) {
        Log.d(LOG_TAG, "deleteRecursive: " + fileToDelete);

        deleteRecursiveHelper(fileToDelete);
    }

    private static void deleteRecursiveHelper(File crtItem) {
        if (crtItem == null) {
            return;
        }

        // Children go before their directory, since a non-empty directory cannot be removed; a
        // null from listFiles, as on an I/O error, is skipped.
        if (crtItem.isDirectory()) {
            File[] subItems = crtItem.listFiles();
            if (subItems != null) {
                for (File subItem: subItems) {
                    deleteRecursiveHelper(subItem);
                }
            }
        }

        try {
            // The result is ignored, so an item that fails to delete stays in place without
            // notice.
            crtItem.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
