/*
 * Describes one carrier's content directories as a "carrier" element, with a name attribute and
 * the ContentsDir elements listed inline beneath it. Implementing Entry lets a Simple XML
 * Dictionary look the carrier up by that name.
 */
package com.samsung.dct.sta.model.config;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Entry;

@Root(name = "carrier")
public class CarrierSepcific implements Entry{
   @Attribute
   private String name;

   @ElementList(inline=true)
   List<ContentsDir> dirs;

   /**
    * The no-argument constructor lets the serializer create an instance before filling its fields
    * from XML.
    */
   public CarrierSepcific() {
   }

   public CarrierSepcific(String name, List<ContentsDir> dirs) {
      this.name = name;
      this.dirs = dirs;
   }

   public List<ContentsDir> getDirs() {
      return dirs;
   }

   public void setDirs(List<ContentsDir> dirs) {
      this.dirs = dirs;
   }

   @Override
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
