package com.torrazo.utilities;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers shared by the utilities.
 */
public class AltString {
   private AltString() {
   }

   public static boolean isBlank(String s) {
      return s == null || s.trim().length() == 0;
   }

   public static boolean aintBlank(String s) {
      return !isBlank(s);
   }

   /**
    * The local date and time as "yyyy.MM.dd.HH:mm:ss", as log lines show it.
    */
   public static String dateTime() {
      return new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss").format(new Date());
   }

   public static String join(Object[] items, String joiner) {
      return join(Arrays.asList(items), joiner);
   }

   public static String join(Collection<?> items, String joiner) {
      StringBuilder sb = new StringBuilder();
      String separator = "";
      for (Object item : items) {
         sb.append(separator).append(item);
         separator = joiner;
      }
      return sb.toString();
   }

   /**
    * Matches the whole string; "." also matches line breaks.
    *
    * @return groups 0..n, or null if the string does not match
    */
   public static String[] match(String s, String regex) {
      return match(s, Pattern.compile(regex, Pattern.DOTALL));
   }

   public static String[] match(String s, Pattern pattern) {
      if (s == null) {
         return null;
      }
      Matcher m = pattern.matcher(s);
      if (!m.matches()) {
         return null;
      }
      String[] result = new String[m.groupCount() + 1];
      for (int i = 0; i < result.length; i++) {
         result[i] = m.group(i);
      }
      return result;
   }

   /** "st", "nd", "rd" or "th": 1st, 2nd, 3rd, 11th, 22nd. */
   public static String ordinalSuffix(int n) {
      int lastTwo = Math.abs(n) % 100;
      if (lastTwo < 11 || lastTwo > 13) {
         switch (lastTwo % 10) {
         case 1: return "st";
         case 2: return "nd";
         case 3: return "rd";
         default: break;
         }
      }
      return "th";
   }

   public static String repeat(int count, String text) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < count; i++) {
         sb.append(text);
      }
      return sb.toString();
   }

   public static boolean stringIsInt(String s) {
      try {
         stringToInt(s);
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   /**
    * Blank, "0", "false", "no" and "off" are false; anything else, such as "1", "true", "yes",
    * "on" or "_" (a switch given with no value), is true.
    */
   public static boolean stringToBoolean(String s) {
      if (isBlank(s)) {
         return false;
      }
      String v = s.trim().toLowerCase();
      return !(v.equals("0") || v.equals("false") || v.equals("no") || v.equals("off"));
   }

   public static int stringToInt(String s) {
      long value = stringToLong(s);
      if (value != (int) value) {
         throw new NumberFormatException("out of int range: " + s);
      }
      return (int) value;
   }

   /**
    * Decimal, or hexadecimal after "0x"; either may have a sign.
    */
   public static long stringToLong(String s) {
      if (s == null) {
         throw new NumberFormatException("null");
      }
      String v = s.trim();
      boolean negative = v.startsWith("-");
      if (negative || v.startsWith("+")) {
         v = v.substring(1);
      }
      long value;
      if (v.toLowerCase().startsWith("0x")) {
         value = Long.parseUnsignedLong(v.substring(2), 16);
      } else {
         value = Long.parseLong(v);
      }
      return negative ? -value : value;
   }
}
