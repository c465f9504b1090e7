package com.cyretra.retailmode.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.CodeSource;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class PayloadJarCreator {

    /* Buffer size for Reading and writing */
    public static int BUFFER_SIZE = RmConstants.RM_BUFFER_LEN;

    private static boolean createJarArchive(File archiveFile, File[] tobeJared) {
        boolean ret = false;
        try {

            byte buffer[] = new byte[BUFFER_SIZE];
            // Open archive file
            FileOutputStream stream = new FileOutputStream(archiveFile);
            JarOutputStream out = new JarOutputStream(stream, new Manifest());

            String packageName = PayloadJarCreator.class.getPackage().getName().replace('.', '/');

            for (int i = 0; i < tobeJared.length; i++) {
                if (tobeJared[i] == null || !tobeJared[i].exists() || tobeJared[i].isDirectory()) {
                    continue; // Just in case...
                }

                // Add archive entry
                JarEntry jarAdd = null;
                if (tobeJared[i].getName().equals(RmConstants.RMPAYLOADFILE)) {
                    jarAdd = new JarEntry(tobeJared[i].getName());
                }
                else {
                    jarAdd = new JarEntry(new StringBuilder(packageName).append("/").append(tobeJared[i].getName())
                            .toString());
                }

                jarAdd.setTime(tobeJared[i].lastModified());
                out.putNextEntry(jarAdd);

                // Write file to archive
                FileInputStream in = new FileInputStream(tobeJared[i]);
                while (true) {
                    int nRead = in.read(buffer, 0, buffer.length);
                    if (nRead <= 0)
                        break;
                    out.write(buffer, 0, nRead);
                }

                in.close();
            }

            out.close();
            stream.close();

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.println("Error: " + ex.getMessage());
        }
        return ret;
    }

    private static File[] getJarFileList() {
        String packageName = PayloadJarCreator.class.getPackage().getName().replace('.', '/');

        String dirPath = "bin/" + packageName;

        File dirFile = new File(dirPath);
        File[] listOfFiles = dirFile.listFiles();

        // Class files of the package plus the payload file
        File[] payloadJarFiles = null;
        if (listOfFiles != null) {
            int i = 0;
            payloadJarFiles = new File[listOfFiles.length + 1];
            for (; i < listOfFiles.length; i++) {
                String afileName = "bin/" + packageName + "/" + listOfFiles[i].getName();
                payloadJarFiles[i] = new File(afileName);
            }

            File payload = new File(RmConstants.RMPAYLOADFILE);
            payloadJarFiles[i] = payload;
            i++;
        }

        return payloadJarFiles;
    }

    public static boolean generate() {
        boolean ret = false;
        File payloadFile = new File(RmConstants.RMPAYLOADJAR);
        CodeSource src = PayloadJarCreator.class.getProtectionDomain().getCodeSource();
        if (src != null) {
            String path = src.getLocation().getPath();
            Log.println("Path: " + path);
            if (path.endsWith(".jar")) {
                ret = createJarArchiveFromJar(payloadFile);
            }
            else {
                File[] tobeJared = getJarFileList();
                ret = createJarArchive(payloadFile, tobeJared);
            }
        }
        return ret;
    }

    private static boolean createJarArchiveFromJar(File archiveFile) {
        boolean ret = false;
        try {

            byte buffer[] = new byte[BUFFER_SIZE];
            // Open archive file
            FileOutputStream stream = new FileOutputStream(archiveFile);
            JarOutputStream out = new JarOutputStream(stream, new Manifest());

            JarInputStream in = new JarInputStream(PayloadJarCreator.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI().toURL().openStream());
            JarEntry entry = in.getNextJarEntry();

            Log.println("Entery name: " + entry.getName());

            while (entry != null) {
                JarEntry jarAdd = new JarEntry(entry.getName());
                jarAdd.setTime(entry.getTime());
                out.putNextEntry(jarAdd);

                while (true) {
                    int nRead = in.read(buffer, 0, buffer.length);
                    if (nRead <= 0)
                        break;
                    out.write(buffer, 0, nRead);
                }
                in.closeEntry();
                entry = in.getNextJarEntry();
            }
            in.close();

            JarEntry jarAdd = new JarEntry(RmConstants.RMPAYLOADFILE);
            out.putNextEntry(jarAdd);
            FileInputStream fin = new FileInputStream(RmConstants.RMPAYLOADFILE);
            while (true) {
                int nRead = fin.read(buffer, 0, buffer.length);
                if (nRead <= 0)
                    break;
                out.write(buffer, 0, nRead);
            }
            fin.close();
            out.close();
            stream.close();

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.println("Error: " + ex.getMessage());
        }
        return ret;
    }
}
