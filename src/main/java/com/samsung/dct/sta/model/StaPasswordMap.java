package com.samsung.dct.sta.model;

import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * The passwords of one carrier: entries with a key attribute and the password as text.
 */
@Root(name="passwordMap")
public class StaPasswordMap {
   @Attribute
   String carrier;

   @ElementMap(inline=true, required=false, entry="password", key="key", attribute=true)
   Map<String, String> passwordMap;

   public String getCarrier() {
      return carrier;
   }

   public Map<String, String> getPasswordMap() {
      return passwordMap;
   }
}
