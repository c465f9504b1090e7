package com.samsung.dct.sta.model.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A file, by name, left out of its contents directory.
 */
@Root(name = "file")
public class ContentsFile {
   @Attribute
   private String name;

   public String getName() {
      return name;
   }
}
