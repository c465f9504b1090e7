package com.samsung.dct.sta.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * List of installed applications (installedApk section of install_info.xml, or optimal_app.xml).
 */
@Root
public class AppBackupInfo {
   @ElementList(required=false, entry="app")
   List<String> applications;

   public List<String> getAppications() {
      return applications;
   }

   public void setAppications(List<String> applications) {
      this.applications = applications;
   }
}
