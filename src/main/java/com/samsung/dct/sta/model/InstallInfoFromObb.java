/*
 * Reads and updates one install_info.xml under the app's "sta" file-stream path, parsed as a
 * RetailInstalledInfo holding an optional file record and an optional app record. Each getter
 * parses the whole file again and pulls out one list: content files, MP4s or applications. Each
 * returns an empty list rather than null when the file or the list is missing. The two setters do
 * a read-modify-write of one record and write back the other record as read. They only change a
 * file that already parses, so they never create install_info.xml.
 */
package com.samsung.dct.sta.model;

import android.content.Context;

import com.samsung.dct.sta.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class InstallInfoFromObb {
   private static final String LOG_TAG = InstallInfoFromObb.class.getSimpleName();

   /**
    * get Installed data file list
    */
   public static List<String> getInstalledContents(Context ctxt) {
      Serializer serializer = new Persister();
      // create file list first for not null
      List<String> installedFileList = new ArrayList<String>();
      RetailInstalledInfo installInfo = null;
      try {
         // A missing or malformed file lands in the catch and yields the empty list.
         installInfo = serializer.read(RetailInstalledInfo.class,
               new File(ctxt.getFileStreamPath("sta"), "install_info.xml"));
      } catch (Exception e) {
         Log.d(LOG_TAG, "reading install_info.xml is failure!");
         return installedFileList; // no file. nothing to do
      }

      // installedFile is optional in the XML, so it can be null even after a successful read.
      FileBackupInfo fileInfo = installInfo.getInstalledFile();
      if ( fileInfo != null ) {
         if ( fileInfo.getFiles() != null ) {
            installedFileList = fileInfo.getFiles();
         }
      }

      return installedFileList;
   }

   /**
    * get Installed app file list
    */
   public static List<String> getInstalledApks(Context ctxt) {
      Serializer serializer = new Persister();
      // create file list first for not null
      List<String> installedFileList = new ArrayList<String>();
      RetailInstalledInfo installInfo = null;
      try {
         installInfo = serializer.read(RetailInstalledInfo.class,
               new File(ctxt.getFileStreamPath("sta"), "install_info.xml"));
      } catch (Exception e) {
         Log.d(LOG_TAG, "reading install_info.xml is failure!");
         return installedFileList; // no file. nothing to do
      }

      AppBackupInfo apkInfo = installInfo.getInstalledApk();
      if ( apkInfo != null ) {
         if ( apkInfo.getAppications() != null ) {
            installedFileList = apkInfo.getAppications();
         }
      }

      return installedFileList;
   }

   public static List<String> getInstalledMp4(Context ctxt) {
      Serializer serializer = new Persister();
      // create file list first for not null
      List<String> installedFileList = new ArrayList<String>();
      RetailInstalledInfo installInfo = null;
      try {
         installInfo = serializer.read(RetailInstalledInfo.class,
               new File(ctxt.getFileStreamPath("sta"), "install_info.xml"));
      } catch (Exception e) {
         Log.d(LOG_TAG, "reading install_info.xml is failure!");
         return installedFileList; // no file. nothing to do
      }

      // The MP4 list sits in the same file record as the content list and is read through getMp4s
      // instead of getFiles.
      FileBackupInfo fileInfo = installInfo.getInstalledFile();
      if ( fileInfo != null ) {
         if ( fileInfo.getMp4s() != null ) {
            installedFileList = fileInfo.getMp4s();
         }
      }

      return installedFileList;
   }


   public static void setInstalledContents(Context ctxt, List<String> installedList) {
      Serializer serializer = new Persister();
      File f = new File(ctxt.getFileStreamPath("sta"), "install_info.xml");
      // A null list is ignored, and nothing is read or written.
      if ( installedList != null ) {
         RetailInstalledInfo installInfo = null;
         try {
            installInfo = serializer.read(RetailInstalledInfo.class, f);
          } catch (Exception e) {
             Log.d(LOG_TAG, "reading install_info.xml is failure!" + e + e.getStackTrace()[0]);
             // Returning here means this setter never creates install_info.xml; it can only change
             // a file that already parses.
             return;
          }
         FileBackupInfo fileInfo = installInfo.getInstalledFile();
         if (fileInfo == null) {
            fileInfo = new FileBackupInfo();
         }
         // Only setFiles is called, and the record read from the file is reused rather than
         // rebuilt.
         fileInfo.setFiles(installedList);
         // This is needed when the record was absent and a new one was made above, so that it
         // becomes part of what is written.
         installInfo.setInstalledFile(fileInfo);
         try {
            serializer.write(installInfo, f);
         } catch(Exception e) {
            Log.d(LOG_TAG, "writing install_info.xml is failure!" + e + e.getStackTrace()[0]);
         }
      }
   }


   public static void setInstalledApks(Context ctxt, List<String> installedList) {
      Serializer serializer = new Persister();
      File f = new File(ctxt.getFileStreamPath("sta"), "install_info.xml");
      if ( installedList != null ) {
         RetailInstalledInfo installInfo = null;
         try {
            installInfo = serializer.read(RetailInstalledInfo.class, f);
          } catch (Exception e) {
             Log.d(LOG_TAG, "reading install_info.xml is failure!" + e + e.getStackTrace()[0]);
             return;
          }
         AppBackupInfo apkInfo = installInfo.getInstalledApk();
         if (apkInfo == null) {
            apkInfo = new AppBackupInfo();
         }
         apkInfo.setAppications(installedList);
         // Attaching the app record leaves installedFile as read, so a content update and an app
         // update can follow each other without either being lost.
         installInfo.setInstalledApk(apkInfo);
         try {
            serializer.write(installInfo, f);
         } catch(Exception e) {
            Log.d(LOG_TAG, "writing install_info.xml is failure!" + e + e.getStackTrace()[0]);
         }
      }
   }

}
