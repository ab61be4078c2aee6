package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File and path helpers shared by the utilities. Paths come back with forward slashes, except from
 * getCanonicalPath, which keeps the platform's separators.
 */
public class AltFile {
   private AltFile() {
   }

   /** Backslashes become forward slashes. */
   public static String goodSlash(String path) {
      return path == null ? null : path.replace('\\', '/');
   }

   /** Removes "." steps and each "name/.." pair: "/a/./b/../c" gives "/a/c". */
   public static String crushDotDot(String path) {
      if (path == null) {
         return null;
      }
      path = goodSlash(path);
      List<String> kept = new ArrayList<String>();
      for (String step : path.split("/", -1)) {
         int last = kept.size() - 1;
         if (step.equals(".") && kept.size() > 0) {
            continue;
         }
         if (step.equals("..") && last >= 0 && !kept.get(last).equals("..") && !kept.get(last).isEmpty()) {
            kept.remove(last);
            continue;
         }
         kept.add(step);
      }
      return String.join("/", kept);
   }

   public static String getAbsolutePath(String path) {
      return path == null ? null : goodSlash(new File(path).getAbsolutePath());
   }

   /** A relative path is taken relative to base. */
   public static String getAbsolutePath(String base, String path) {
      if (path == null) {
         return null;
      }
      File file = new File(path);
      if (!file.isAbsolute()) {
         file = new File(getAbsolutePath(base), path);
      }
      return goodSlash(file.getAbsolutePath());
   }

   /** Falls back to the absolute path where the canonical one cannot be had. */
   public static String getCanonicalPath(String path) {
      try {
         return new File(path).getCanonicalPath();
      } catch (IOException e) {
         return new File(path).getAbsolutePath();
      }
   }

   public static String getParent(String path) {
      return goodSlash(new File(path).getParent());
   }

   public static boolean isExistingFile(String path) {
      return path != null && new File(path).isFile();
   }

   public static String ensureTrailingSlash(String path) {
      if (path == null || path.endsWith("/") || path.endsWith("\\")) {
         return path;
      }
      return path + "/";
   }

   /** Adds a trailing slash only when the path names an existing directory. */
   public static String ensureDirectorySlash(String path) {
      if (path != null && new File(path).isDirectory()) {
         return ensureTrailingSlash(path);
      }
      return path;
   }

   /** Removes trailing slashes, but leaves a root such as "/" alone. */
   public static String quellTrailingSlash(String path) {
      while (path != null && path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))) {
         path = path.substring(0, path.length() - 1);
      }
      return path;
   }

   /** The entries of a directory sorted by name; empty when it cannot be read. */
   public static File[] readDirectory(File directory) {
      File[] files = directory.listFiles();
      if (files == null) {
         return new File[0];
      }
      Arrays.sort(files);
      return files;
   }

   /** @return the file's bytes, or null when it cannot be read */
   public static byte[] readFileBytes(String path) {
      try {
         return Files.readAllBytes(new File(path).toPath());
      } catch (IOException e) {
         return null;
      }
   }

   /** Writes the text only when the file does not already hold exactly that text. */
   public static void writeFileX(String fileName, String contents) throws IOException {
      byte[] bytes = contents.getBytes(StandardCharsets.UTF_8);
      if (!Arrays.equals(bytes, readFileBytes(fileName))) {
         Files.write(new File(fileName).toPath(), bytes);
      }
   }

   /** @return true when the file is gone */
   public static boolean deleteFile(String path) {
      File file = new File(path);
      return file.delete() || !file.exists();
   }

   /** Deletes a file, or a directory with everything in it; true when nothing is left. */
   public static boolean deleteDirectory(String path) {
      File file = new File(path);
      if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
         for (File child : readDirectory(file)) {
            deleteDirectory(child.getPath());
         }
      }
      return deleteFile(path);
   }
}
