package com.samsung.dct.sta.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Lists of files, directories and mp4 files (installedFile section of install_info.xml,
 * optimal_contents.xml, or the file list of FileRestoreManager).
 */
@Root
public class FileBackupInfo {
   @ElementList(required=false, entry="file")
   List<String> files;

   @ElementList(required=false, entry="dir")
   List<String> dirs;

   @ElementList(required=false, entry="mp4")
   List<String> mp4s;

   public List<String> getFiles() {
      return files;
   }

   public void setFiles(List<String> files) {
      this.files = files;
   }

   public List<String> getDirs() {
      return dirs;
   }

   public void setDirs(List<String> dirs) {
      this.dirs = dirs;
   }

   public List<String> getMp4s() {
      return mp4s;
   }
}
