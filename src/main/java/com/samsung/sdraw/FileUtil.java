package com.samsung.sdraw;

import java.io.File;

/** File helpers for the sprite cache directory. */
final class FileUtil {
    private FileUtil() {
    }

    static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    static boolean makeDirectory(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    static boolean prepareDirectory(File dir) {
        return makeDirectory(dir);
    }

    /** Makes the directory; unless keepFiles, the files left in it are deleted. */
    static boolean prepareDirectory(String path, boolean keepFiles) {
        File dir = new File(path);
        if (!makeDirectory(dir)) {
            return false;
        }
        if (!keepFiles) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    }
                }
            }
        }
        return true;
    }
}
