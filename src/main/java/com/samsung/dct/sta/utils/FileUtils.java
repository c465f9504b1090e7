package com.samsung.dct.sta.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static file, preference and sharing helpers. Most methods log failures and return null, false or
 * nothing instead of throwing, so callers must check return values or the file system afterwards.
 */
public class FileUtils {
    
    private static final String LOG_TAG = "FileUtils";
    private static final String FILESHARE_PKGNAME = "com.sec.android.app.FileShareClient";
    private static final String FILESHARE_CLASSNAME = "com.sec.android.app.FileShareClient.DeviceSelectActivity";
    
    /**
     * 
     * @param src
     *          - source file 
     * @param dst
     *          - destination file 
     * @throws IOException
     *               when the source or destination file cannot be opened
     */
    public static void copyFile(final File src, final File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            Log.d(LOG_TAG, "Copy File - "+src.getAbsolutePath()+ " to "+dst.getAbsolutePath());
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dst));
            // Copies in 16 KB chunks. read returns -1 only at end of stream, so a short read just
            // writes fewer bytes.
            byte[] buf = new byte[16384];
            int len;
            while ((len = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, len);
            }
        }catch (FileNotFoundException e) {
            Log.e(LOG_TAG," FileNotFoundException"+e.getMessage(),e);
            throw e;
        }catch (SecurityException e) {
            Log.e(LOG_TAG," SecurityException"+e.getMessage(),e);
            throw e;
        }catch(Exception e) {
            Log.e(LOG_TAG," Exception"+e.getMessage(),e);
            throw new IOException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    Log.e(LOG_TAG, "IOException", ioe);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    Log.e(LOG_TAG, "IOException", ioe);
                }
            }
        }
        // Runs only on a normal return. A read or write error caught by the generic handler above
        // is rethrown as an IOException. The copy leaves the destination readable by the
        // owner only.
        dst.setReadable(true, true);
    }

    /**
     * 
     * @param zipfile
     *          - source zip file 
     * @param srcpath
     *          - zipfile path 
     * @param dst
     *          - destination file path
     * @throws IOException
     *               when the source entry or destination file cannot be opened, read or written
     */
    public static void copyFileFromZip4j(final Zip4jResourceFile zipfile,final String srcpath,final File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        BufferedInputStream buffIn = null;
        BufferedOutputStream buffOut = null;
        try {
            in =  zipfile.getInputStream(srcpath);
            // The destination is created or truncated before any byte is read, so a failed read
            // leaves an empty or partial file.
            out = new FileOutputStream(dst);
            buffIn = new BufferedInputStream(in);
            buffOut = new BufferedOutputStream(out);
            byte[] buf = new byte[4096];
            int len;
            while ((len = buffIn.read(buf, 0, buf.length)) != -1) {
                buffOut.write(buf, 0, len);
            }
            // Flushed here, so a failed final write is reported like any other write error.
            buffOut.flush();
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG," FileNotFoundException"+e.getMessage(),e);
            throw e;
        } catch (SecurityException e) {
            Log.e(LOG_TAG," SecurityException"+e.getMessage(),e);
            throw e;
        } catch(Exception e) {
            Log.e(LOG_TAG," Exception"+e.getMessage(),e);
            throw new IOException(e);
        } finally {
            // The buffered wrappers are closed first so that pending output is flushed. Closing
            // the raw streams afterwards repeats the close, and any error from it is ignored.
            if (buffIn != null) {
                try {
                    buffIn.close();
                } catch (IOException ioe) {
                }
            }
            if (buffOut != null) {
                try {
                    buffOut.close();
                } catch (IOException ioe) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                }
            }
        }
        dst.setReadable(true, true);
    }
    
    /**
     * 
     * @param fileName
     *          - file to be written 
     * @param xmlStream
     *          - data to be written in file 
     */
    public static void writeFile(String fileName, String xmlStream) {
        if (fileName == null) {
            return;
        }
        FileUtils.writeFile(new File(fileName), xmlStream);
    }
    
    /**
     * 
     * @param f
     *          - file to be written 
     * @param xmlString
     *          - data to be written in file 
     */
    public static void writeFile(File f, String xmlString) {
        if (f == null) {
            return;
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(f);
            // Uses the platform default charset. A null string throws after the stream has already
            // truncated the file, so the file is left empty.
            outputStream.write(xmlString.getBytes());
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG,"[writeFile] : FileNotFoundException"+e.getMessage(),e);
        } catch (SecurityException e) {
            Log.e(LOG_TAG,"[writeFile] : SecurityException"+e.getMessage(),e);
        } catch(Exception e) {
            Log.e(LOG_TAG,"[writeFile] : Exception"+e.getMessage(),e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
    
    /**
     * 
     * @param fileName
     *          - file name to be read
     * @return - file content
     */
    public static String readFile(String fileName) {
        if (fileName == null) {
            return null;
        }
        return FileUtils.readFile(new File(fileName));
    }
    
    
    /**
     * @param f
     *          - file to be read
     * @return - file content
     */
    public static String readFile(File f) {
        if (f == null) {
            return null;
        }
        FileInputStream fileInputStream = null;
        String msg = null;
        try {
            fileInputStream = new FileInputStream(f);
            // The buffer is sized from available(), which for a regular file is its remaining
            // length. The loop stops when read returns 0 (buffer full) or -1. An empty file yields
            // "", and any error yields null.
            byte[] buffer = new byte[fileInputStream.available()];
            while (fileInputStream.read(buffer) > 0);
            // Decoded with the platform default charset.
            msg = new String(buffer);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG,"File Not Found "+e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG,"Exception:"+e.getMessage(),e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ioe) {
                }
            }
        }
        return msg;
    }
    
    
    /**
     * @param ctxt
     *         - application context
     * @param fileName
     *         - name of file to be read from ASSETS folder
     * @return
     *         - file content
     */
    public static String readAsset(Context ctxt, String fileName) {
        if (fileName == null) {
            return null;
        }
        String msg = null;
        try {
            // A null context fails here, is caught by the generic handler and yields null.
            InputStream fileInputStream = ctxt.getAssets().open(fileName);
            byte[] buffer = new byte[fileInputStream.available()];
            while (fileInputStream.read(buffer) > 0) {
            }
            msg = new String(buffer);
            fileInputStream.close();
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG,"[readFile] : File Not Found" + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(LOG_TAG,"[readFile] : Exception" + e.getMessage(), e);
        }
        return msg;
    }
    
    
    
    /**
     * @param dstPath
     *      - Full path for directory to created at
     * @return
     *      - always 'true'
     */
    public static boolean makeDirectory(String dstPath) {
        return FileUtils.makeDirectory(dstPath, false);
    }
    
    
    /**
     * 
     * @param dstPath
     *         - Full path for directory to created at
     * @param ownerOnly
     *         - not used; permissions are always set for the owner only
     * @return
     *         - always 'true'
     */
    public static boolean makeDirectory(String dstPath,boolean ownerOnly) {
        File dstDir = new File(dstPath);
        // A missing path, or a path that exists as a plain file, is handled by creating the parent
        // chain first. mkdir is not recursive.
        if (!dstDir.isDirectory() || !dstDir.exists()) {
            Log.d(LOG_TAG,dstPath+" not found");
            // For "/a/b/c", this recurses on "/a/b" and then on "/a". "/a" has its separator at
            // index 0, which ends the recursion.
            int separatorPos = dstPath.lastIndexOf(File.separator);
            if(separatorPos > 0){
                FileUtils.makeDirectory(dstPath.substring(0,separatorPos));
            }
            // The results of mkdir and of the permission calls are ignored, so the method always
            // returns true. The directory gets owner-only rwx.
            dstDir.mkdir();
            dstDir.setWritable(true, true);
            dstDir.setReadable(true, true);
            dstDir.setExecutable(true, true);
        }
        return true;
    }
    
    /**
     * 
     * @param dstPath
     *            -Full path of directory to delete.
     * @return - 'false' if the directory cannot be listed, else 'true'
     */
    public static boolean deleteDirectory(String dstPath) {
        return FileUtils.deleteDirectory(dstPath, false);
    }
    
    /**
     * 
     * @param dstPath
     *            -Full path of directory to delete.
     * @param retain
     *            -'true' to keep the directory itself and delete only its content
     * @return - 'false' if the directory cannot be listed, else 'true'
     */
    public static boolean deleteDirectory(String dstPath, boolean retain) {
        File dstDir = new File(dstPath);
        // A missing path or a plain file counts as success. Only an unlistable top-level directory
        // returns false, and failures inside subdirectories are not reported.
        if (dstDir.isDirectory() && dstDir.exists()) {
            File children[] = dstDir.listFiles();
            if (children == null) {
                return false;
            }
            
            for(File child : children){
                if (child.isDirectory()) {
                    // Subdirectories are always removed entirely. retain applies only to the
                    // top-level directory.
                    FileUtils.deleteDirectory(child.getAbsolutePath(),false);
                } else {
                    child.delete();
                }
            }
            if (!retain) {
                dstDir.delete();
            }
        }
        return true;
    }
    
    /**
     *                                                                                                                                      
     * @param dstPath
     *            -Full path of file or directory to delete.
     * @return - 'true' ; if deleted
     */
    public static boolean delete(String dstPath, boolean retain) {
        File dstFile = new File(dstPath);
        return delete(dstFile, retain);
    }
    
    /**
     *                                                                                                                                      
     * @param dstFile
     *            -File or directory to delete.
     * @return - 'true' ; if deleted
     */
    
    public static boolean delete(File dstFile,boolean retain ) {
        boolean retVal = false;
        Log.i(LOG_TAG, "File to delete - " + dstFile.getAbsolutePath());
        // A missing path returns false and logs an error.
        if (!dstFile.exists()) {
            Log.e(LOG_TAG, "File does not exists - " + dstFile.getAbsolutePath());
            return retVal;
        } else if (dstFile.isFile()) {
            retVal = dstFile.delete();
        } else {
            File children[] = dstFile.listFiles();
            if(children != null) {
                for (File child : children) {
                    // Children are always removed completely, whatever retain says. The results of
                    // their deletions do not affect the return value.
                    FileUtils.delete(child, false);
                }
            }
            // With retain the top-level directory is kept and the result is true, even if some
            // children could not be deleted.
            if (!retain) {
                retVal = dstFile.delete();
            } else {
                retVal = true;
            }
        }
        if (!retVal) {
            Log.e(LOG_TAG,"Failed to delete - "+dstFile.getAbsolutePath());
        }
        return retVal;
    }
    
    
    /**
     *                                                                                                                                      
     * @param dstPath
     *        -Full path for directory relative from where files to be deleted.
     * @param keepFiles
     *        Files Name array to be kept during deletion
     */
    public static void delete(String dstPath,String[] keepFiles) {
        File dstFile = new File(dstPath);
        FileUtils.delete(dstFile,keepFiles);
    }
    
    /**
     *                                                                                                                                      
     * @param dstFile
     *        -File relative from where files to be deleted .
     * @param keepFiles
     *          -Files Name array to be kept during deletion
     */
    
    public static void delete(File dstFile,String[] keepFiles) {
        Log.d(LOG_TAG, "Folder to clean - " + dstFile.getAbsolutePath());
        if (!dstFile.exists()) {
            Log.e(LOG_TAG, "File does not exists - " + dstFile.getAbsolutePath());
            return;
        } 
        // Names are matched only against the direct children of dstFile. A kept name deeper in the
        // tree is not protected.
        Set<String> keepfiles = new HashSet<String>();
        if(keepFiles != null){
            keepfiles = new HashSet<String>(Arrays.asList(keepFiles));
        }
        // When dstFile is a plain file it is deleted even if its own name is in keepFiles.
        if (dstFile.isFile()) {
            dstFile.delete();
        } else {
             File children[] = dstFile.listFiles();
             if (children != null) {
                for (File child : children) {
                    if(!keepfiles.contains(child.getName())){
                        FileUtils.delete(child,false);
                    }
                }
             }
        }
    }
    
    /**
     * 
     * @param dstDirPath
     *            -Full path for directory to cleanup.
     * @return - 'true' ; if directory is deleted else false
     */
    public static boolean cleanUpDirectory(String dstDirPath) {
        boolean isDeleted = false;
        Log.i(LOG_TAG, "cleanUpDirectory - "+dstDirPath);
        File dstDir = new File(dstDirPath);
        // Removes empty directories bottom-up. A directory that holds any file, at any depth, is
        // kept. A missing path counts as already deleted and returns true.
        if (dstDir.isDirectory() && dstDir.exists()) {
            File[] childs = dstDir.listFiles();
            if (childs != null) {
                for (File f : childs) {
                    if (f.isDirectory()) {
                        cleanUpDirectory(f.getAbsolutePath());
                    }
                }
                // Listed again because the recursive calls may have removed subdirectories, which
                // can leave this directory empty.
                childs = dstDir.listFiles();
                if (childs != null && childs.length == 0) {
                    dstDir.delete();
                    isDeleted = true;
                }
            } else {
                isDeleted = false;
            }
        } else {
            isDeleted = true;
        }
        return isDeleted;
    }
    
    /**
     * @param srcPath
     *      - full path to change file permission to read , write and execute for the owner.
     * @return
     *      - 'true' ; if permission changed successfully
     */
    public static boolean chagneDirPermission(String srcPath) {
        boolean success = true;
        try {
            File srcDir = new File(srcPath);
            if (srcDir.isDirectory() && srcDir.exists()) {
                // If the directory cannot be made readable, it is moved aside and recreated under
                // the same path. The new directory is created by this process, which then owns it.
                // Its content is moved back and the temporary directory is removed.
                if (!srcDir.setReadable(true, true)) {
                    File newDir = new File(srcDir.getAbsolutePath()+"_dct_retail_tmp");
                    srcDir.renameTo(newDir);
                    srcDir.mkdir();
                    srcDir.setReadable(true, true);
                    File[] child = newDir.listFiles();
                    if (child != null) {
                        for (File temp : child) {
                            File newFile = new File(srcDir, temp.getName());
                            // Each child must resolve inside srcDir. Otherwise the whole method
                            // stops with false. Children already moved stay in srcDir, and the
                            // rest stay in the "_dct_retail_tmp" directory.
                            if (newFile.getCanonicalPath().startsWith(
                                    srcDir.getCanonicalPath())) {
                                temp.renameTo(newFile);
                            } else {
                                throw new Exception("Directory traversal attack!");
                            }
                        }
                    }
                    FileUtils.deleteDirectory(newDir.getAbsolutePath());
                }
                // Owner-only rwx is applied to the directory. It is then applied recursively to
                // everything below, and plain files also get the execute bit.
                srcDir.setWritable(true, true);
                srcDir.setReadable(true, true);
                srcDir.setExecutable(true, true);
                File[] child = srcDir.listFiles();
                if(child != null) {
                    for (File temp : child) {
                        if (temp.isDirectory()) {
                            chagneDirPermission(temp.getAbsolutePath());
                        } else {
                            temp.setWritable(true, true);
                            temp.setReadable(true, true);
                            temp.setExecutable(true, true);
                        }
                    }
                }
            }
        }catch(IOException e) {
            // Only Exceptions are caught here, so the method returns false instead of throwing.
            Log.v(LOG_TAG, "Change Dir Permission");
            success = false;
        }catch (Exception e) {
            Log.v(LOG_TAG, "Change Dir Permission");
            success = false;
        }
        return success;
    }
    
    /**
     * 
     * @param srcPath:
     *      Directory to be copied
     * @param dstPath
     *      Directory into which the content of srcPath is copied
     * @return
     *      'false' if the source directory cannot be listed, else 'true'
     */
    public static boolean copyDirectory(String srcPath, String dstPath) {
        File srcDir = new File(srcPath);
        if (srcDir.isDirectory() && srcDir.exists()) {
            File dstPathFile = new File(dstPath);
            if (!dstPathFile.exists()) {
                // mkdir is not recursive, so the parent of dstPath must already exist. Existing
                // files in the destination are overwritten and extra ones are kept.
                dstPathFile.mkdir();
            }
            File[] srcChilds = srcDir.listFiles();
            if(srcChilds == null) {
                return false;
            }
            for (File src : srcChilds) {
                String dstName = dstPath + File.separator + src.getName();
                if (src.isDirectory()) {
                    // The result of the nested copy is ignored. A failed file copy is only logged,
                    // so true does not mean every file was copied.
                    FileUtils.copyDirectory(src.getAbsolutePath(), dstName);
                } else {
                    try {
                        FileUtils.copyFile(src, new File(dstName));
                    } catch (IOException e) {
                        Log.e(LOG_TAG, src + " -> " + dstName +" copy failed!!");
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * 
     * @param srcPath:
     *      Backup directory to restore from
     * @param dstPath
     *      Directory to be restored; files not present in srcPath are deleted
     */
    public static void restoreDirectory(String srcPath, String dstPath) throws IOException {
        File srcDir = new File(srcPath);
        if (srcDir.isDirectory() && srcDir.exists()) {
            File dstPathFile = new File(dstPath);
            if (!dstPathFile.exists()) {
                dstPathFile.mkdir();
            }
            // The destination is listed before anything is copied. Names found in the source are
            // removed from this list while copying, and whatever remains is deleted, so the
            // destination ends up mirroring the source.
            List<String> dstFileList = new ArrayList<String>(Arrays.asList(dstPathFile.list()));
            File[] srcChilds = srcDir.listFiles();
            if(srcChilds == null) {
                return;
            }
            for (File src : srcChilds) {
                String dstName = dstPath + File.separator + src.getName();
                if (src.isDirectory()) {
                    FileUtils.restoreDirectory(src.getAbsolutePath(), dstName);
                } else {
                    try {
                        FileUtils.copyFile(src, new File(dstName));
                    } catch (IOException e) {
                        Log.e(LOG_TAG, src + " -> " + dstName +" copy failed!!");
                    }
                }
                // Directories are removed from the list as well, so the subtree just restored is
                // not deleted below.
                dstFileList.remove(src.getName());
            }
            for (String toDelete : dstFileList) {
                File f = new File(dstPath + File.separator + toDelete);
                if (f.isDirectory()) {
                    FileUtils.deleteDirectory(f.getAbsolutePath());
                } else {
                    f.delete();
                }
            }
            
        }
    }
    
    
    /**
     * @return
     *      Mount path of a writable additional external storage, or null
     */
    public static String getMicroSDCardDirectory() {
        FileInputStream fs = null;
        BufferedReader br = null;
        InputStreamReader inputStreamReader = null;
        String strSDCardPath = null;
        String internalPhoneSDcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            // Each /proc/mounts line reads "device mountpoint fstype options ...". Splitting on
            // space or comma puts the mount point at index 1, the type at 2 and the first option
            // at 3. For "/dev/block/vold/x /mnt/ext vfat rw,nosuid 0 0", index 3 is "rw".
            fs = new FileInputStream("/proc/mounts");
            inputStreamReader = new InputStreamReader(fs);
            br = new BufferedReader(inputStreamReader);
            String strLine = "";
            while ((strLine = br.readLine()) != null) {
                String[] strSplit = strLine.split(" |,");
                if (strSplit[2].equals("tmpfs")) {
                    // do nothing
                } else {
                    // Only vold block devices mounted read-write are accepted, and the primary
                    // external storage path is skipped. If several lines match, the last one wins.
                    if (strSplit[0].contains("/dev/block/vold")) {
                        if (strSplit[3].equals("rw")) {
                            if (!internalPhoneSDcard.equals(strSplit[1])) {
                                strSDCardPath = strSplit[1];
                            }
                        }
                    }
                }
            }
        } catch (java.io.FileNotFoundException e) {
            Log.e("FileUtils", "getAddtionalExternalStoragePath : " + e.toString());
        } catch (java.io.IOException e) {
            Log.e("FileUtils", "getAddtionalExternalStoragePath : " + e.toString());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e) {
            }
        }

        return strSDCardPath;
    }
    




    /**
     * @param is
     *      -Input Stream to be converted to String
     * @return
     *      -String representation of input stream
     * @throws IOException
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        // A null stream yields "". The stream is always closed, even when reading fails.
        String ret = "";
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            String line = null;
                while ((line = reader.readLine()) != null) {
                    // Every line, including the last, ends with "\n", so "a\r\nb" becomes
                    // "a\nb\n".
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            ret = sb.toString();
        }
        return ret;
    }
    
    
    /**
     * @param ctxt
     *      -Application context
     * @param fileName
     *      -preference key of the long value
     * @return
     *      - stored long value
     */
    public static long getLongFromPrefs(Context ctxt,String fileName) { 
        if(ctxt == null || fileName == null) {
            // A null argument returns -1, while a key that was never stored returns 0.
            return -1;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        return pref.getLong(fileName, 0);
    }
    
    /**
     * @param ctxt
     *      -Application context
     * @param fileName
     *      -preference key under which long value need to written 
     * @param val
     *      - Long value to be written
     * @return
     *      - 'true' ; if writing is successful
     */
    public static boolean  putLongInPrefs(Context ctxt,String fileName,long val) {
        if(ctxt == null || fileName == null) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(fileName,val);
        // commit writes synchronously and returns whether the write reached storage.
        return editor.commit();
    }
    
    /**
     * @param ctxt
     *      -Application context
     * @param fileName
     *      -preference key of the int value
     * @return
     *      - stored int value
     */
    public static int getIntFromPrefs(Context ctxt,String fileName) { 
        if(ctxt == null || fileName == null) {
            return -1;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        return pref.getInt(fileName, 0);
    }
    
    /**
     * @param ctxt
     *      -Application context
     * @param fileName
     *      -preference key under which int value need to written 
     * @param val
     *      - int value to be written
     * @return
     *      - 'true' ; if writing is successful
     */
    public static boolean  putIntInPrefs(Context ctxt,String fileName,int val) {
        if(ctxt == null || fileName == null) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(fileName,val);
        return editor.commit();
    }
    
    /**
     * @param ctxt
     *      -Application context
     * @param fileName
     *      -preference key of the boolean value
     * @return
     *      - stored boolean value
     */
    
    public static boolean  getBoolFromPrefs(Context ctxt, String fileName) {
        // A null key is passed through to getBoolean. Only a null context falls back to false.
        boolean value = false;
        if(ctxt != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
            value = pref.getBoolean(fileName , false);
        }
        return value;
    }
    
    /**
     * @param ctxt
     *      - Application context
     * @param fileName
     *      - preference key under which boolean value need to be written 
     * @param val
     *      - boolean value to be written   
     * @return
     *      - true if writing done successfully else false
     */
    
    public static boolean  putBoolInPrefs(Context ctxt,String fileName, boolean val) {
        if(ctxt == null || fileName == null) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(fileName,val);
        return editor.commit();
    }
    
    /**
     * @param ctxt
     *      - Application context
     * @param fileName
     *      - preference key of the string value
     * @return
     *      - stored string value
     */
    
    public static String getStringFromPrefs(Context ctxt,String fileName) {
        if(ctxt == null) {
            return null;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        // A missing key yields "", while a null context yields null.
        return pref.getString(fileName,"");
    }
    
    /**
     * @param ctxt
     *      - Application context
     * @param fileName
     *      - preference key under which string value need to be written 
     * @param val
     *      - string value to be written   
     * @return
     *      - true if writing done successfully else false
     */
    
    public static boolean putStringInPrefs(Context ctxt,String fileName,String val) {
        if(ctxt == null || fileName == null) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(fileName,val);
        return editor.commit();
    }
     
    /**
     * 
     * @param oldFileName:
     *       Old full file name
     * @param newFileName
     *      - New full file name
     */
    public static void moveFile(String oldFileName,String newFileName) {
        File fOld = new File(oldFileName);
        File fNew = new File(newFileName);
        try {
            String oldSourceDir = fOld.getParent();
            String newSourceDir = fNew.getParent();
            // With the same parent directory, this is a plain rename that replaces an existing
            // target. A bare name without a parent makes getParent return null. The resulting
            // exception is caught below and the move is only logged.
            if (oldSourceDir.equals(newSourceDir)) {
                renameFile(oldFileName, newFileName);
            } else if (fOld.exists()) {
                fNew.getParentFile().mkdirs();
                // The existing target is removed before the copy, so copyFile writes into a fresh
                // file.
                if (fNew.exists()) {
                    fNew.delete();
                }
                copyFile(fOld, fNew);
                // The source is deleted only after copyFile returns. Any exception from it skips
                // this step.
                boolean ret = fOld.delete();
                if(!ret) {
                    Log.e(LOG_TAG,"Unable to delete : "+fOld.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "MoveFile", e);
        }
    }
    
    /**
     * 
     * @param oldFileName:
     *       Old full file name
     * @param newFileName
     *      - New full file name
     */
    public static void renameFile(String oldFileName,String newFileName) {
        renameFile(oldFileName, newFileName, true);
    }

     /**
     * 
     * @param oldFileName:
     *       Old full file name
     * @param newFileName
     *      - New full file name
     * @param deleteIfExists
     *      - 'true' to replace an existing file with the new name
     */
    public static void renameFile(String oldFileName,String newFileName, boolean deleteIfExists) {
        File fOld = new File(oldFileName);
        File fNew = new File(newFileName);
        // Nothing happens when the old file does not exist.
        if (fOld.exists()) {
            if (fNew.exists()) {
                if(!deleteIfExists) {
                    Log.e(LOG_TAG,"New file exists; Cannot rename "+oldFileName+" to "+newFileName);
                    return;
                }
                // The target is deleted first, and the result of that deletion is not checked. If
                // it fails, renameTo may fail, and that is logged below.
                fNew.delete();
            }
            boolean ret = fOld.renameTo(fNew);
            if (!ret) {
                Log.e(LOG_TAG,"Failed to rename "+oldFileName+" to "+newFileName);
            }
        }
    }

    public static String getMimeType(String filePath, Context ctxt) {
        String type = "application/octet-stream";
        // Only the extension of filePath decides the type, and ctxt is not read. A name without a
        // known extension falls back to "application/octet-stream".
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String found = mime.getMimeTypeFromExtension(extension);
            if (found != null) {
                type = found;
            }
        }
        return type;
    }
    
    
    /**
     * @param appCtxt
     *      - Application Context
     * @param srcPath
     *      - Full path of file to send 
     */
    public static void shareFile(Context appCtxt, String srcPath) {
        Log.d(LOG_TAG, "sendFile - " + srcPath);
        File f = new File(srcPath);
        Uri uri = Uri.fromFile(f);
        String MIMEType = getMimeType(srcPath, appCtxt);
        if (f.getName().endsWith(".txt") && MIMEType.equals("text/plain") ) {
            MIMEType = "application/txt";
        }
        if(MIMEType.startsWith("image/")){
            MIMEType = "image/*";
        }
        if(MIMEType.contains("application/vnd.samsung.scc")) {
            MIMEType = "application/scc";
        }
        Intent sendFileIntent= new Intent(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiver read the shared file URI.
        sendFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendFileIntent.setType(MIMEType);
        sendFileIntent.putExtra("from-myfiles", true);
        sendFileIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        // An explicit component means only that package can receive the intent. If it is not
        // installed, startActivity throws ActivityNotFoundException, which is not caught here.
        sendFileIntent.setComponent(new ComponentName(FILESHARE_PKGNAME, FILESHARE_CLASSNAME));
        appCtxt.startActivity(sendFileIntent);
    }
    
    /**
     * @param appCtxt
     *      - Application Context
     * @param packages
     *      - Full paths of files to share 
     */
    public static void shareFile(Context appCtxt, String[] packages) {
        Uri uri = null;
        String srcPath = null;
        // A single generic type is used for all files, whatever their extensions.
        String MIMEType = "application/*";
        ArrayList<Uri> listOfUrisToShare = new ArrayList<Uri>();
        // An empty array still starts the share activity, with an empty stream list.
        for(String pkg :packages) {
            srcPath = pkg;
            File f = new File(srcPath);
            uri = Uri.fromFile(f);
            listOfUrisToShare.add(uri);
        }
        Intent sendFileIntent= new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendFileIntent.setType(MIMEType);
        sendFileIntent.putExtra("from-myfiles", true);
        sendFileIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listOfUrisToShare);
        sendFileIntent.setComponent(new ComponentName(FILESHARE_PKGNAME, FILESHARE_CLASSNAME));
        appCtxt.startActivity(sendFileIntent);
    }
    
    /**
     * @param ctxt
     *          - Application Context
     * @param pkgName
     *          - package name to get apk path
     * @return
     *          - apk path of the matching system app, or null
     */
    public static String getPackageApkPath(Context ctxt,String pkgName) {
        PackageManager pm = ctxt.getPackageManager();
        List<ApplicationInfo> pkgList = pm.getInstalledApplications(0);
        String apkPath = null;
        for (ApplicationInfo info : pkgList) {
            // Only a system app matches. A package with this name that is not a system app is
            // ignored, and the result is null.
            if(AppUtils.isSystemApp(info) && info.packageName.equals(pkgName)) {
                apkPath = info.sourceDir;
                break;
            }
        }
        return apkPath;
    }
}
