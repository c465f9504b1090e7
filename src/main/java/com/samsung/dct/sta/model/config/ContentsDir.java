package com.samsung.dct.sta.model.config;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A contents directory of a carrier: its name, its type ("Apps" or other) and the files it
 * excludes.
 */
@Root(name = "dir")
public class ContentsDir {
   @Attribute
   private String name;

   @Attribute(required = false)
   private String type;

   @ElementList(required = false)
   List<ContentsFile> exclude;

   public String getName() {
      return name;
   }

   public String getType() {
      return type;
   }

   public List<ContentsFile> getExclude() {
      return exclude;
   }
}
