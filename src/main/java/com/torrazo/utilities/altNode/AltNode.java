package com.torrazo.utilities.altNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named node holding named text values, in the order they were first set.
 */
public class AltNode {
   final String name;
   final Map<String, String> values = new LinkedHashMap<String, String>();

   public AltNode(String name) {
      this.name = name;
   }

   public void setValue(String key, String value) {
      values.put(key, value);
   }
}
