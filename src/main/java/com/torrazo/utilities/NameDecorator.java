package com.torrazo.utilities;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ensure HDL-safe names.
 * 
 * Keeps track of the legal names we have handed out and rename in case of 
 * conflicts. This class is NOT thread-safe and NOT re-entrant.
 * 
 * 
 */
public class NameDecorator {
   
   /**
    * Cache key for getSafeName(): the exact, case-sensitive base name plus suffix. A null suffix
    * is allowed and differs from an empty one.
    */
   private class Key { 
      private final String name;
      private final String suffix;
      
      public Key (String name, String suffix) {
         if (name == null) {
            throw new NullPointerException("Name was null");
         }
         this.name = name;
         this.suffix = suffix;
      }
      
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = name.hashCode();
         result = prime * result + ((suffix == null) ? 0 : suffix.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }
         Key other = (Key) obj;
         if (!name.equals(other.name)) {
            return false;
         }
         if (suffix == null) {
            if (other.suffix != null) {
               return false;
            }
         } else if (!suffix.equals(other.suffix)) {
            return false;
         }
         return true;
      }
      
      
   }

   private Map<Key,String> hdlSafeNames = new HashMap<Key,String>();
   private Set<String> usedNames = new HashSet<String>();





   
   /**
    * Reserves a fixed name, ignoring case, so getSafeName() never hands it out. Reserving the same
    * name twice, in any case, throws.
    */
   public void avoidName(String name) {
      String lowerName = name.toLowerCase();
      if (usedNames.contains(lowerName)) {
         throw new RuntimeException("Fixed name used more than once: " + name);            
      }
      usedNames.add(lowerName);
   }
   
   public void avoidNames(Collection<String> names) {
      for (String name : names) {
         avoidName(name);
      }
   }

   /**
    * 1. Fix name to be HDL safe (underscores only, start with letter, etc)
    * 2. If name is reused (case-insensitively) append suffix
    * 3. If name is reused (case-insensitively) append increasing integer
    * NOTE: If the same baseName and suffix are requested again, the same name
    * will be provided
    */
   public String getSafeName(final String baseName, final String suffix) {
      Key key = new Key(baseName,suffix);
      // The same base name and suffix always get the first name issued for them, even though that
      // name is now in usedNames.
      if (hdlSafeNames.containsKey(key)) {
         return hdlSafeNames.get(key);
      }      
      
      // Fix name
      String decName = makeHdlLegal(baseName);
      
      // Check for conflict
      if (usedNames.contains(decName) &&
          (suffix != null) &&
          (suffix.length() > 0)) {
         // makeHdlLegal() output is lower case, so these checks ignore case. Example: base "Data"
         // and suffix "In" with "data" taken give "data_in". If that is taken too, they give
         // "data_in_1", then "data_in_2", and so on.
         decName += "_" + suffix.toLowerCase();   
      }
      
      // Re-check for conflict
      if (usedNames.contains(decName)) {
         String namePlusSuffix = decName + "_";
         
         int digit = 1;
         do {
            decName = namePlusSuffix + Integer.toString(digit++);
         } while (usedNames.contains(decName));
      }
      
      hdlSafeNames.put(key,decName);
      usedNames.add(decName);
      return decName;
   }

   public static boolean isLegalHdlName(String name) {
      // Legal means the name survives makeHdlLegal() apart from letter case: "Foo" is legal, while
      // "a__b" and "_x" are not.
      return name.equalsIgnoreCase(makeHdlLegal(name));
   }
   
   public static String makeHdlLegal(String rawName) {
      
      StringBuffer sb = new StringBuffer(rawName.length() + 16);
      
      // Starting as true drops leading underscores, and runs of underscores collapse to one.
      // Example: "_My__Sig_" becomes "my_sig".
      boolean prevUnderscore = true;
      for (int i = 0; i < rawName.length(); i++) {
         char c = rawName.charAt(i);
         
         // Prepend "id" to identifiers that start with a number.
         if (sb.length() == 0 && Character.isDigit(c)) {
            // "9abc" becomes "id9abc".
            sb.append("id");
         }
         if (Character.isLetterOrDigit(c)) {
            sb.append(Character.toLowerCase(c));
         } else if (c == '_' && !prevUnderscore) {
            sb.append(c);
         }
         prevUnderscore = (sb.length() == 0) || (sb.charAt(sb.length() - 1) == '_');
      }
      
      // If string is empty, try "name"
      if (sb.length() == 0) {
         // Input with no letters or digits, such as "___", becomes "name".
         sb.append("name");
      }         
      // If string ends in an underscore, remove it
      else if (prevUnderscore) {
         sb.setLength(sb.length() - 1);
      }
      return sb.toString();
   }   
}
