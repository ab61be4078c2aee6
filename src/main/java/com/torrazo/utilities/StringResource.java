package com.torrazo.utilities;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class StringResource
{
   // global collection to store ResourceBundles per location
   
   private static HashMap<String, ResourceBundle> bundleMap = new HashMap<String, ResourceBundle>();
   
   public static String getString(Enum<?> key)
   {
      return getResourceString(key);
   }

   /**
    * The bundle is named after the enum class and the key is the constant name, so key FOO with
    * subKey "title" looks up "FOO.title".
    */
   public static String getString(Enum<?> key, String subKey)
   {
      if (key == null) { return ""; }
      String path = key.getClass().getName();
      String keyString = key.name();
      String defaultValue = keyString;
      if (subKey != null)
      {
         keyString += "." + subKey;
         // If the bundle loads but lacks the key, the result is null rather than the constant
         // name.
         defaultValue = null; // means the translation .properties file must provide a value
      }
     
      ClassLoader classloader = key.getClass().getClassLoader();
      String value = getResourceBundleValue(classloader,
            /*resourceBundleLocation*/ path,
            /*key*/ keyString,
            /*default*/ defaultValue);
      return value;
   }
   
   public static String getString(Class<?> c, String key, String subKey)
   {
      return getString(c, "", key, subKey);
   }
   
   public static String getString(Class<?> c,
                                  String pathQualifier, 
                                  String key,
                                  String subKey)
   {
      if (key == null) { return ""; }
      String path = c.getName();
      if (pathQualifier != null)
      {
         // The qualifier is appended with no separator: class com.x.Foo and "Strings" give bundle
         // "com.x.FooStrings".
         path += pathQualifier;
      }
      String keyString = key;
      String defaultValue = key;
      if (subKey != null)
      {
         keyString += "." + subKey;
         defaultValue = null; // means the translation .properties file must provide a value
      }

      ClassLoader classloader = c.getClassLoader();
      String value = getResourceBundleValue(classloader,
            /*resourceBundleLocation*/ path,
            /*key*/ keyString,
            /*default*/ defaultValue);
      return value;
   }
   
   public static String getResourceString(Enum<?> key)
   {
      return getString(key, null);
   }
   
   public static String format(Enum<?> formatEnum, Object... args)
   {
      String format = getResourceString(formatEnum); // the raw resource with sequences like {0}, {1}, etc.
      String text = "";
      try
      {
         text = MessageFormat.format(format, args);
      }
      catch (IllegalArgumentException ex)
      {
         // If the pattern is malformed, the exception message is returned instead of the formatted
         // text.
         text = ex.getLocalizedMessage();
      }
      return text;
   }

   /**
    * Get the value of the resource with the given key in the resource bundle
    * tied with the given resource bundle location. Return the default value
    * if we cannot find the value.
    * 
    * @param resourceBundleLocation
    * @param key
    * @param defaultValue
    * @return String
    */
   public static String getResourceBundleValue(
         String resourceBundleLocation,
         String key, 
         String defaultValue)
   {
      // Get the resource bundle that is tied with the resourceBundleLocation
      return getResourceBundleValue(null /*ClassLoader*/,
				                        resourceBundleLocation,
				                        key,
				                        defaultValue);
   }

   /**
    * Get the value of the resource with the given key in the resource bundle
    * tied with the given resource bundle location. Return the default value
    * if we cannot find the value.
    * 
    * @param classloader
    * @param resourceBundleLocation
    * @param key
    * @param dflt
    * @return String
    */
   private static String getResourceBundleValue(
         ClassLoader classloader,
         String resourceBundleLocation,
         String key, 
         String dflt)
   {
      String result = null;
      // Get the resource bundle that is tied with the resourceBundleLocation
      try
      {
          // Default to the default Locale
          ResourceBundle bundle = getBundle(classloader, resourceBundleLocation);
          if (bundle != null)
          {
            result = bundle.getString(key);
          }
      }
      catch (MissingResourceException ex)
      {
      }

      if (result == null)
      {
         result = dflt;
      }
      
      return result;
   }
   
   private static ResourceBundle getBundle(ClassLoader classloader, String location)
   {
      ResourceBundle bundle = bundleMap.get(location);
      if (bundle == null)
      {
         try
         {
            if (classloader == null)
            {
               // fall back on my own classloader ...
               classloader = StringResource.class.getClassLoader();
            }
            Locale locale = Locale.getDefault();
            bundle = ResourceBundle.getBundle(location, locale, classloader);
         }
         catch (MissingResourceException ex)
         {
            // Return a dummy resource bundle to prevent further attempts
            // to load this bundle.
            bundle = new ResourceBundle()
            {
                 @Override
                 public Enumeration<String> getKeys()
                 {
                    return new Vector<String>().elements();
                 }

                 @Override
                 protected Object handleGetObject(String key)
                 {
                    return key;
                 }
            };
         }
         bundleMap.put(location, bundle);
      }
      return bundle;
   }
}
