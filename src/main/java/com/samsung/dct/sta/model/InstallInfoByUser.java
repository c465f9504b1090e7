/*
 * Reads and writes two user-side install records kept as XML under the app's "sta" file-stream
 * path: optimal_contents.xml holds a FileBackupInfo list of content files, and optimal_app.xml
 * holds an AppBackupInfo list of applications. Each call builds its own Simple XML Persister and
 * goes straight to disk, so nothing is cached between calls and the last write wins. The getters
 * never return null; they fall back to an empty list when the file is missing, unreadable or has
 * no list. The setters replace the stored list, making a fresh record when the existing file can't
 * be read.
 */
package com.samsung.dct.sta.model;

import android.content.Context;

import com.samsung.dct.sta.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class InstallInfoByUser {
   private static final String LOG_TAG = InstallInfoFromObb.class.getSimpleName();

   public static List<String> getInstalledContents(Context ctxt) {
      Serializer serializer = new Persister();
      // create file list first for not null
      List<String> installedFileList = new ArrayList<String>();
      FileBackupInfo fileInfo = null;
      try {
         // Any read failure, including a file that does not exist yet, ends in the catch with the
         // empty list.
         fileInfo = serializer.read(FileBackupInfo.class,
               new File(ctxt.getFileStreamPath("sta"), "optimal_contents.xml"));
      } catch (Exception e) {
         Log.d(LOG_TAG, "reading install_info.xml is failure!");
         return installedFileList; // no file. nothing to do
      }

      if ( fileInfo != null ) {
         if ( fileInfo.getFiles() != null ) {
            // The parsed list is returned as is, and replaces the empty default only when present.
            installedFileList = fileInfo.getFiles();
         }
      }

      return installedFileList;
   }

   
   public static List<String> getInstalledApks(Context ctxt) {
      Serializer serializer = new Persister();
      // create file list first for not null
      List<String> installedFileList = new ArrayList<String>();
      AppBackupInfo apksInfo = null;
      try {
         apksInfo = serializer.read(AppBackupInfo.class,
               new File(ctxt.getFileStreamPath("sta"), "optimal_app.xml"));
      } catch (Exception e) {
         Log.d(LOG_TAG, "reading install_info.xml is failure!");
         return installedFileList; // no file. nothing to do
      }

      if ( apksInfo != null ) {
         if ( apksInfo.getAppications() != null ) {
            installedFileList = apksInfo.getAppications();
         }
      }

      return installedFileList;
   }

   public static void setInstalledContents(Context ctxt, List<String> installedList) {
	  Serializer serializer = new Persister();
      File f = new File(ctxt.getFileStreamPath("sta"), "optimal_contents.xml");
      // A null list leaves the file untouched, while an empty list is written and clears the
      // record.
      if ( installedList != null ) {
         FileBackupInfo fileInfo = null;
         try {
            // Reading first keeps whatever else the existing record holds; only the list is
            // overwritten below.
            fileInfo = serializer.read(FileBackupInfo.class, f);
          } catch (Exception e) {
             Log.d(LOG_TAG, "reading install_info.xml is failure!" + e + e.getStackTrace()[0]);
          }
         // A failed read does not stop the write here: a new record is made, so the file is
         // created on first use.
         if (fileInfo == null) {
            fileInfo = new FileBackupInfo();
         }
         fileInfo.setFiles(installedList);
         try {
            serializer.write(fileInfo, f);
         } catch(Exception e) {
            Log.d(LOG_TAG, "writing install_info.xml is failure!" + e + e.getStackTrace()[0]);
         }
      }
   }


   public static void setInstalledApks(Context ctxt, List<String> installedList) {
      Serializer serializer = new Persister();
      File f = new File(ctxt.getFileStreamPath("sta"), "optimal_app.xml");
      if ( installedList != null ) {
         AppBackupInfo apkInfo = null;
         try {
            // This is the same read-modify-write as for contents, applied to optimal_app.xml and
            // the application list.
            apkInfo = serializer.read(AppBackupInfo.class, f);
          } catch (Exception e) {
             Log.d(LOG_TAG, "reading install_info.xml is failure!" + e + e.getStackTrace()[0]);
          }
         if (apkInfo == null) {
            apkInfo = new AppBackupInfo();
         }
         apkInfo.setAppications(installedList);
         try {
            serializer.write(apkInfo, f);
         } catch(Exception e) {
            Log.d(LOG_TAG, "writing install_info.xml is failure!" + e + e.getStackTrace()[0]);
         }
      }
   }

}
