/*
 * Holds one named channel's settings as a string map. Each entry is written inline as a
 * channelconfig element, with the key in a "key" attribute and the value as its text. Entry makes
 * the name attribute its Dictionary key, and the map stays null when no entries are present.
 */
package com.samsung.dct.sta.model.config;

import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Entry;

@Root
public class ChannelConfig implements Entry {
   @Attribute
   private String name;

   @ElementMap(required=false, entry="channelconfig", key="key", attribute=true, inline=true)
   private Map<String, String> cconfigs = null;

   
   public Map<String, String> getConfigs() {
      return cconfigs;
   }
   
   public void setConfigs(Map<String, String> configs) {
      cconfigs = configs;
   }

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
	    this.name = name;
	}   

}
