/*
 * Maps a "password" XML root to an array of StaPasswordMap entries, returned and replaced exactly
 * as held.
 */
package com.samsung.dct.sta.model;

import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root(name="password")
public class StaPassword {

   @ElementArray
   StaPasswordMap[] passwordMaps;
   
   public StaPasswordMap[] getPasswordMaps() {
      return passwordMaps;
   }
   
   public void setPasswordMaps(StaPasswordMap[] passwordMaps) {
      this.passwordMaps = passwordMaps;
   }
}
