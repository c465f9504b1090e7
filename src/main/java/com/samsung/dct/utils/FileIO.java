/*
 * Wraps java.io file and directory work behind one shared instance: writing bytes or text, reading
 * whole files, copying by stream or by channel, renaming, moving, deleting and listing. Most
 * methods log their inputs and return early with null or false on a null path. They catch
 * exceptions, so callers see a null, false or silent return instead of a throw; the static
 * File-to-File copy is the exception and throws IOException. Created files and directories get
 * owner-scoped permissions through File.setReadable, setWritable and setExecutable with ownerOnly
 * set to true. moveDirectoryUsingCopy ties the pieces together by calling createDirectory,
 * copyFile and itself recursively, then removeDirectory.
 */
package com.samsung.dct.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class FileIO {
    private static final String TAG = FileIO.class.getSimpleName();
    /**
     * Created lazily by getInstance and then shared by all callers; the class holds no other
     * state, so every instance method behaves the same whichever instance runs it.
     */
    private static FileIO fileIO = null;

    private FileIO(Context context) {
        // The context is not stored anywhere.
        Log.d(TAG, "[FileIO][FileIO]");
    }

    public static FileIO getInstance(Context context) {
        Log.d(TAG, "[FileIO][getInstance]");

        // Only the first call constructs; later calls return the same object and ignore their
        // context argument.
        if(fileIO == null) {
            fileIO = new FileIO(context);
        }

        return fileIO;
    }

    /**
     * Write data to file
     *
     * @param   strFile string  ( Save file path )
     *
     * @return None
     */
    public void writeFile(String strFile, byte[] data, boolean writeOnlyOwer){
        Log.d(TAG, "[FileIO][writeFile] fileName : " + strFile);
        Log.d(TAG, "[FileIO][writeFile] writeOwnerOnly : " + writeOnlyOwer);

        // A null path returns without touching the disk. A null data array gets past this check,
        // and write then throws; that exception is caught below after the FileOutputStream has
        // already created or emptied the file.
        if (strFile == null) {
            Log.e(TAG, "[FileIO][writeFile] :  fileName is null ");
            return;
        }

        FileOutputStream os = null;

        try{
            File f = new File(strFile);
            // Opening without append truncates any existing file, so the call replaces content
            // rather than adding to it.
            os = new FileOutputStream(f);
            os.write(data);

            // Permissions are set on the path after the bytes are written but before the stream
            // closes; with ownerOnly true each call affects the owner bits, and execute is cleared
            // here.
            f.setReadable(true, true);
            f.setWritable(true, true);
            f.setExecutable(false, true);

            Log.d(TAG, "[FileIO][writeFile] : Save Success");
        } catch(Exception e) {
            Log.e(TAG, "[FileIO][writeFile] : Exception" +  e.getMessage());
        } finally {
            // Closing happens in finally so the descriptor is released whether writing succeeded
            // or threw; a failure to close is only printed.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * write data to file
     *
     * @param   strFile file ( Save file path )
     * @param   data    data to write
     * @return None
     */
    public void writeFile(String strFile, String data) {
        Log.d(TAG, "[FileIO][writeFile] fileName : " + strFile);

        // Same flow as the byte-array overload, except the text is encoded with the platform
        // default charset and the owner execute bit is set instead of cleared.
        if (strFile == null) {
            Log.e(TAG, "[FileIO][writeFile] :  fileName is null ");
            return;
        }

        FileOutputStream os = null;
        try {
            File f = new File(strFile);
            os = new FileOutputStream(f);
            os.write(data.getBytes());

            f.setReadable(true, true);
            f.setWritable(true, true);
            f.setExecutable(true, true);

            Log.d(TAG, "[FileIO][writeFile] : Save Success");
        } catch (Exception e) {
            Log.e(TAG, "[FileIO][writeFile] : Exception" + e.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Check File
     *
     * @param   strFile file ( file path )
     *
     * @return result  true : exists | false : not exists
     */
    public boolean existFile(String strFile) {
        boolean result = false;

        Log.d(TAG, "[FileIO][existFile] fileName : " + strFile);

        // A null name makes the File constructor throw NullPointerException to the caller instead
        // of returning false.
        File f = new File(strFile);
        if(f != null) {
            result = f.exists();
        }

        return result;
    }

    /**
     * Read file data
     *
     * @param   fname file ( file path )
     *
     * @return data  data in file
     */
    public String readFile(String fname) {
        Log.d(TAG, "[FileIO][readFile] fileName : " + fname);

        // Returns null both for a null name and, through the catch below, for a missing or
        // unreadable file, so callers cannot tell those cases apart by the result.
        if (fname == null) {
            Log.e(TAG, "[FileIO][readFile] :  fileName is null ");
            return null;
        }

        FileInputStream fis = null;
        String data = null;

        try {
            File f = new File(fname);
            fis = new FileInputStream(f);
            // The buffer is sized from the count FileInputStream.available() reports. An empty
            // file gives a zero-length array, skips the loop and yields an empty string.
            byte[] bytes = new byte[fis.available()];

            while (bytes.length > 0 && fis.read(bytes) != -1) {
            }

            // Bytes are decoded with the platform default charset.
            data = new String(bytes);
        } catch(Exception e) {
            Log.e(TAG, "[FileIO][readFile] : Exception" +  e.getMessage());
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    /**
     * Read file byte
     *
     * @param   fname file ( file path )
     *
     * @return data  byte in file
     */
    public byte[] readFileByteStream(String fname) {
        Log.d(TAG, "[FileIO][readFileByteStream] fileName : " + fname);

        // Same reading steps as readFile without the decode. A missing file returns null because
        // the array is never allocated, while an exception after allocation returns the partly
        // filled array.
        if (fname == null) {
            Log.e(TAG, "[FileIO][readFileByteStream] :  fileName is null ");
            return null;
        }

        FileInputStream fis = null;
        byte[] bytes = null;

        try {
            File f = new File(fname);
            fis = new FileInputStream(f);
            bytes = new byte[fis.available()];

            while (bytes.length > 0 && fis.read(bytes) != -1) {
            }
        } catch (Exception e) {
            Log.e(TAG, "[FileIO][readFileByteStream] : Exception" + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }

    /**
     * @param   inputStream InputStream  ( Read Stream )
     * @param   destinationPath   string  ( Save file path )
     * @return None
     */
    public void copyFile(InputStream inputStream, String destinationPath) {
        Log.d(TAG, "[FileIO][copyFile] destinationPath : " + destinationPath);

        // Only the destination is checked. The caller's input stream is wrapped, and because
        // closing a BufferedInputStream closes what it wraps, this method closes the caller's
        // stream whenever the finally block runs.
        if (destinationPath == null) {
            Log.e(TAG, "[FileIO][copyFile] :  destinationPath is null ");
            return;
        }

        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(inputStream);
            fos = new FileOutputStream(destinationPath);

            // Copies in chunks of up to 1024 bytes, writing only the count each read returns; a
            // 2500-byte stream is typically written as 1024, 1024 and 452 bytes before read
            // returns -1.
            byte[] b = new byte[1024];
            int bytes = 0;
            while((bytes = bis.read(b, 0, 1024)) != -1) {
                fos.write(b, 0, bytes);
            }

        } catch(FileNotFoundException e) {
            // Both failures are logged and swallowed; a destination already opened keeps whatever
            // bytes were written before the error.
            Log.e(TAG, "[FileIO][copyFile] : Exception" +  e.getMessage());
        } catch(IOException e) {
            Log.e(TAG, "[FileIO][copyFile] : Exception" +  e.getMessage());
        } finally {
            if(bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copy file
     *
     * @param   inFile File ( copy file )
     * @param   outFile   File  ( Save file )
     * @return None
     */
    public static void copyFile(File inFile, File outFile) throws IOException {
        // Unlike the other methods this one is static, does no logging and lets IOException reach
        // the caller. The output file is created first if absent, and FileOutputStream truncates
        // it if it already held data.
        if (!outFile.exists()) {
            outFile.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(inFile);
            fo = new FileOutputStream(outFile);
            inChannel = fi.getChannel();
            outChannel = fo.getChannel();
            final long size = inChannel.size();
            long position = 0;

            // transferFrom may move fewer bytes than asked, so the loop advances position by each
            // returned count until it reaches the size read at the start. For a 5000-byte source,
            // a first call returning 4096 leaves 904 for the next pass. A zero-length source runs
            // the body once with a count of zero and exits.
            do {
                position += outChannel.transferFrom(inChannel, position, size - position);
            } while (position < size);
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // These run only after both streams close normally; if the copy throws, the exception
        // propagates and the output keeps its earlier permissions.
        outFile.setReadable(true, true);
        outFile.setWritable(true, true);
    }

    /**
     * Move File
     *
     * @param   originalPath String ( original file path )
     *             newDirectory String
     *             newFileName String
     *
     * @return result  true : success | false : failure
     */
    public boolean moveFile(String originalPath, String newDirectory, String newFileName) {
        Log.d(TAG, "[FileIO][moveDirectory] originalPath : " + originalPath);
        Log.d(TAG, "[FileIO][moveDirectory] newDirectory : " + newDirectory);
        Log.d(TAG, "[FileIO][moveDirectory] newFileName : " + newFileName);

        boolean result = false;
        // Only originalPath is null-checked; a null newDirectory or newFileName makes the File
        // constructor throw inside the try, which is logged and yields false.
        if (originalPath == null) {
            Log.e(TAG, "[FileIO][moveFile] :  originalPath is null ");
            return result;
        }

        try {
            File originalFile = new File(originalPath);
            File targetDirectory = new File(newDirectory);
            File targetFile = new File(newFileName);

            // Only the last name element of newFileName is used, so "a/b/c.txt" with newDirectory
            // "dir" targets "dir/c.txt". The result is whatever File.renameTo reports, and its
            // outcome is platform dependent; moves across file systems typically fail.
            result = originalFile.renameTo(new File(targetDirectory, targetFile.getName()));
        } catch(Exception e) {
            Log.e(TAG, "[FileIO][moveDirectory] : Exception" +  e.getMessage());
        }

        return result;
    }

    /**
     * Remove File
     *
     * @param   fileName file ( file path )
     *
     * @return result  true : success | false : failure
     */
    public boolean removeFile(String fileName) {
        Log.d(TAG, "[FileIO][removeFile] fileName : " + fileName);

        boolean result = false;
        if(fileName == null) {
            Log.e(TAG, "[FileIO][removeFile] :  fileName is null ");
            return result;
        }

        File file = new File(fileName);
        // Missing paths return false without an attempt to delete. File.delete also returns false
        // on a non-empty directory, so only files and empty directories are removed here.
        if(file.exists()) {
            result = file.delete();
        }

        return result;
    }

    /**
     * Remove List of File
     *
     * @param   fileStrList String[] ( file path )
     *
     * @return None
     */
    public void removeFileList(String[] fileStrList) {
        Log.d(TAG, "[FileIO][removeFileList]");

        if(fileStrList == null) {
            Log.e(TAG, "[FileIO][removeFileList] :  fileList is null ");
            return;
        }

        // Each entry goes through removeFile, so null entries and missing files are passed over
        // quietly and per-entry results are discarded.
        for(int i = 0; i < fileStrList.length; i ++) {
            removeFile(fileStrList[i]);
        }

    }

    /**
     * Get file list
     *
     * @param   directoryName file ( Directory path )
     *
     * @return result  string array[]
     */
    public String[] getFileList(String directoryName) {
        Log.d(TAG, "[FileIO][getFileList] directoryName : " + directoryName);

        String[] result = null;
        if (directoryName == null) {
            Log.e(TAG, "[FileIO][getFileList] :  directoryName is null ");
            return result;
        }

        File dir = new File(directoryName);
        // Returns null when the path is missing or is not a directory. Otherwise the array holds
        // bare entry names, not full paths, in no guaranteed order, and File.list itself may
        // return null on an I/O error.
        if (dir.exists() && dir.isDirectory()) {
            result = dir.list();
        }

        return result;
    }

    /**
     * Create Directory
     *
     * @param   directoryName Directory ( Directory path )
     *
     * @return result  true : success | false : failure
     */
    public boolean createDirectory(String directoryName){
        Log.d(TAG, "[FileIO][createDirectory] directoryName : " + directoryName);
        Log.d(TAG, "[FileIO][createDirectory] writeOwnerOnly : " + true);

        boolean result = false;
        if(directoryName == null) {
            Log.e(TAG, "[FileIO][createDirectory] :  directoryName is null ");
            return result;
        }

        File directory = new File(directoryName);
        // mkdir creates a single level and fails if the parent is missing. An already existing
        // path returns false, which moveDirectoryUsingCopy treats as a reason to stop.
        if(!directory.exists()) {
            result = directory.mkdir();
            if (result) { /* Permissions are set only if the directory was created. */
                directory.setReadable(true, true);
                directory.setWritable(true, true);
                directory.setExecutable(true, true);
            }
        }

        return result;
    }

    /**
     * Rename Directory
     *
     * @param   originalDirectoryPath Directory ( Originaly Directory path )
     *          newDirectoryPath  Directory ( New Directory path )
     *
     * @return result  true : success | false : failure
     */
    public boolean renameDirectory(String originalDirectoryPath, String newDirectoryPath) {
        Log.d(TAG, "[FileIO][renameDirectory] originalDirectoryPath : " + originalDirectoryPath);
        Log.d(TAG, "[FileIO][renameDirectory] newDirectoryPath : " + newDirectoryPath);

        boolean result = false;

        if(originalDirectoryPath == null) {
            Log.e(TAG, "[FileIO][renameDirectory] :  originalDirectoryPath is null ");
            return result;
        }

        try {
            File originalDir = new File(originalDirectoryPath);
            File newDir = new File(newDirectoryPath);

            // Renames in one step through File.renameTo. A null newDirectoryPath throws in the
            // constructor and ends up as a false result through the catch.
            result = originalDir.renameTo(newDir);
        } catch(Exception e) {
            Log.e(TAG, "[FileIO][newDir] : Exception" +  e.getMessage());
        }

        return result;
    }

    /**
     * Remove Directory
     *
     * @param   directoryName Directory ( Directory path )
     *
     * @return result  true : done | false : directoryName is null
     */
    public boolean removeDirectory(String directoryName){
        Log.d(TAG, "[FileIO][removeDirectory] directoryName : " + directoryName);

        boolean result = false;

        if(directoryName == null) {
            Log.e(TAG, "[FileIO][removeDirectory] :  directoryName is null ");
            return result;
        }

        File file  = new File(directoryName);
        // listFiles returns null for a plain file or a missing path, so len stays 0 and the method
        // falls through to deleting the path itself; this also lets it remove single files.
        File[] childFileList = file.listFiles();
        int len = 0;

        if( childFileList != null ) {
            len = childFileList.length;
        }

        boolean isDelete = false;
        // Files are deleted directly and subdirectories are emptied and deleted recursively, so
        // each directory is empty by the time its own delete runs below.
        if(len > 0){
            for(int i=0; i < len; i++) {
                if(childFileList[i].isFile()){
                    isDelete = childFileList[i].delete();
                    Log.d(TAG, "[FileIO][removeDirectory] " +  childFileList[i] + " : " + isDelete + " delete");
                } else {
                    removeDirectory(directoryName + "/" + childFileList[i].getName());
                }
            }
        }

        if (file != null) {
            // The outcome of this delete is ignored and result becomes true for any non-null name,
            // so a true return does not show that anything was removed.
            file.delete();
        }

        result = true;
        return result;
    }

    /**
     * Move Directory
     *
     * @param   originalPath String ( original file path )
     *             newPath String ( Target file path )
     *
     * @return result  true : success | false : failure
     */
    public boolean moveDirectory(String originalPath, String newPath){
        Log.d(TAG, "[FileIO][moveDirectory] originalPath : " + originalPath);
        Log.d(TAG, "[FileIO][moveDirectory] newPath : " + newPath);

        boolean result = false;
        if(originalPath == null) {
            Log.e(TAG, "[FileIO][moveDirectory] :  originalPath is null ");
            return result;
        }

        try{
            File originalFile  = new File(originalPath);
            File newFile = new File(newPath);

            result = originalFile.renameTo(newFile);

            // These calls run whether or not the rename succeeded, so a path that already existed
            // at newPath is changed too; the returned value reflects the rename alone.
            newFile.setReadable(true, true);
            newFile.setWritable(true, true);
            newFile.setExecutable(true, true);
        } catch(Exception e) {
            Log.e(TAG, "[FileIO][moveDirectory] : Exception" +  e.getMessage());
        }

        return result;
    }

    /**
     * Move Directory ( Use Copy )
     *
     * @param   originalPath String ( original file path )
     *             newPath String ( Target file path )
     *
     * @return result  true : success | false : failure
     */
    public boolean moveDirectoryUsingCopy(String originalPath, String newPath){
        Log.d(TAG, "[FileIO][moveDirectoryUsingCopy] originalPath : " + originalPath);
        Log.d(TAG, "[FileIO][moveDirectoryUsingCopy] newPath : " + newPath);

        boolean result = false;

        if(originalPath == null) {
            Log.e(TAG, "[FileIO][moveDirectoryUsingCopy] :  originalPath is null ");
            return result;
        }

        try {
            File originalFile  = new File(originalPath);
            // Stops early when the source is missing. createDirectory returns false for a target
            // that already exists or whose parent is absent, so the method only moves into a fresh
            // directory.
            if(!originalFile.exists()){
                return result;
            }

            File newFile = new File(newPath);
            result  = createDirectory(newFile.getAbsolutePath());

            if(result == false){
                return result;
            }

            File[] fileArray = originalFile.listFiles();
            if(fileArray != null) {
                // Subdirectories recurse with matching child paths, and their results are ignored.
                // Files go through the static copyFile, whose IOException reaches the catch below
                // and returns false, leaving the source in place and the target partly filled.
                for(File f : fileArray){
                    if(f.isDirectory()){
                        File subDir = new File(newFile, f.getName());
                        String subDirPath  = subDir.getAbsolutePath();
                        String orgSubPath  = f.getAbsolutePath();
                        moveDirectoryUsingCopy(orgSubPath , subDirPath);
                    } else {
                        copyFile(f, new File(newFile, f.getName()));
                    }
                }
            }

            newFile.setReadable(true, true);
            newFile.setWritable(true, true);
            newFile.setExecutable(true, true);

            // The source tree is deleted only after the loop finishes without an exception
            // escaping it. Since removeDirectory returns true for any non-null path, reaching this
            // line yields true.
            result  = removeDirectory(originalPath);

        } catch(Exception e) {
            Log.e(TAG, "[FileIO][moveDirectoryUsingCopy] : Exception" +  e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Setting Permission for Directory
     *
     * @param   directoryName Directory ( Target file path )
     *
     * @return result  None
     */
    public void setDirPermission(String directoryName){
        Log.d(TAG, "[FileIO][setDirPermission] " + directoryName + "true");

        // A null name throws NullPointerException from the File constructor; a missing path is
        // left alone without error.
        File file = new File(directoryName);

        if(file.exists()) {
            file.setReadable(true, true);
            file.setWritable(true, true);
            file.setExecutable(true, true);
        }
    }
}
