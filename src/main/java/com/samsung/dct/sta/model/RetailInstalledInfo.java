/*
 * Root of install_info.xml, holding an optional app record and an optional file record. Both
 * elements are required=false, so a file missing either one still parses, and the matching getter
 * then returns null.
 */
package com.samsung.dct.sta.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class RetailInstalledInfo {
   @Element(required=false)
   AppBackupInfo installedApk;

   @Element(required=false)
   FileBackupInfo installedFile;

   public FileBackupInfo getInstalledFile() {
      return installedFile;
   }

   public void setInstalledFile(FileBackupInfo installedFile) {
      this.installedFile = installedFile;
   }

   public AppBackupInfo getInstalledApk() {
      return installedApk;
   }

   public void setInstalledApk(AppBackupInfo installedApk) {
      this.installedApk = installedApk;
   }


}
