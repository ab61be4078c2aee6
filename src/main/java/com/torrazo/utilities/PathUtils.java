package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

/**
 * Utility methods for converting file paths to their absolute counterparts,
 * and also converting absolute paths to relative ones given a certain base
 * path.
 * 
 */
public class PathUtils {
   
   /**
    * Resolves a relative path against the base's directory: the base itself if it is an existing
    * directory, otherwise its parent. A null path, or a null base for a relative path, gives null.
    * An absolute path comes back unchanged, separators included. Example: base "/w/proj/top.qsf"
    * and "../rtl/a.v" give "/w/rtl/a.v".
    */
   public static String convertToAbsolutePath(File relativeBasePath, String relativePathToConvert) throws IOException, RuntimeException {

      if (relativePathToConvert == null) {
         return null; // Nothing to convert
      }
      
      String absolutePath = relativePathToConvert;
      File relativePathFileToConvert = new File(relativePathToConvert);
    
      // no need to expand absolute file paths
      boolean conversionNeeded = !relativePathFileToConvert.isAbsolute();

      if (conversionNeeded) {
         
         if (relativeBasePath == null) {
            return null; // We have nothing to base this conversion on
         }
         
         String relativeBaseParentPath = relativeBasePath.getCanonicalFile().getParent(); 
         // isDirectory() is false for a path that does not exist, so such a base counts as a file.
         if (relativeBasePath.isDirectory()) {
            relativeBaseParentPath = relativeBasePath.getCanonicalFile().getCanonicalPath();
         }                
         if (relativeBaseParentPath == null) { // triggered when base path is rootDir and there's no parent
            throw new IOException(relativeBasePath + " does not have a parent directory");
         }       
         relativeBaseParentPath = relativeBaseParentPath + File.separator + relativePathToConvert;
         File relativeBaseParentFile = new File(relativeBaseParentPath);

         absolutePath = relativeBaseParentFile.getCanonicalPath();
         // Only converted paths get forward slashes.
         absolutePath = absolutePath.replace(File.separatorChar, '/');
      }

      return absolutePath;
   }
   
   public static String convertToRelativePath(File cwdRelativeFileToConvert, File cwdRelativeBaseFile) throws IOException {
      return convertToRelativePath(cwdRelativeFileToConvert.getPath(), cwdRelativeBaseFile.getPath(), true);
   }
   
   /**
    * Convert an absolute or cwd-relative path (the 'file to include' below) to
    * a path relative to another absolute or cwd-relative path (the
    * base). Pays attention to root drives - will not convert from one
    * to another.
    * 
    * @param cwdRelativePathToConvert a (possibly cwd-relative) path corresponding 
    *        to an absolute or relative path to a file
    * @param cwdRelativeBasePath The working (or reference) directory path (it 
    *        can be but doesn't have to be an existing directory name)
    * @param forceConversion if false, absolute paths are left untouched (
    *        example: if file to include = C:/foo/bar/zip.vh, it is
    *        returned as it is).
    * @return path relative to cwdRelativeBasePath where
    *         you would have to change directories to get to
    *         cwdRelativePathToConvert. The result uses forward slashes.
    *         
    *         If cwdRelativePathToConvert == null then result == null, regardless of the
    *         value of cwdRelativeBasePath.
    *         
    *         If cwdRelativeBasePath == null, or the two paths are on different
    *         root drives, the result == cwdRelativePathToConvert.
    *         
    *         If cwdRelativePathToConvert is absolute and forceConversion==false, then
    *         the result == cwdRelativePathToConvert.
    * @throws IOException if cannot convert one of the args to its canonical path
    */
   public static String convertToRelativePath(String cwdRelativePathToConvert, String cwdRelativeBasePath, 
                                              boolean forceConversion) throws IOException {
      if (cwdRelativePathToConvert == null) {
         return null;
      }
      
      if (cwdRelativeBasePath == null) {
         return cwdRelativePathToConvert;
      }
      
      Stack<String> stackConvertFile = new Stack<String>();
      Stack<String> stackBasePathDir = new Stack<String>();
   
      File cwdRelativePathToConvertFile = new File(cwdRelativePathToConvert);
      File relativeBasePathFile = new File(cwdRelativeBasePath);               

      // Paths on different root drives can't be made relative to each other.

      if (checkForDifferentRootDrives(cwdRelativePathToConvertFile, relativeBasePathFile)) {
         // Checked before forceConversion, so paths on different drives are never converted.
         return cwdRelativePathToConvert;
      }

      if (!forceConversion && cwdRelativePathToConvertFile.isAbsolute()) {
         return cwdRelativePathToConvert;
      }

      // Collect the directory segments of the path to convert.

      File cwdRelativePathToConvertParentFile = null;      
      // we need to get the parent if we have a file, otherwise we can think of directory like a file path     
      if (isDirectoryPath(cwdRelativePathToConvert)) {
         // The canonical form resolves ".", ".." and links, so segments of both paths compare
         // equal.
         cwdRelativePathToConvertParentFile = cwdRelativePathToConvertFile.getCanonicalFile();
      } else {
         cwdRelativePathToConvertParentFile = cwdRelativePathToConvertFile.getCanonicalFile().getParentFile();
      }      
      // Segments are pushed from the deepest directory up, so the root ends on top and the common
      // prefix can be popped from the root down. A root has an empty name, so its path, such as
      // "/" or "C:\", is used instead.
      while (cwdRelativePathToConvertParentFile != null) {
         String segment = cwdRelativePathToConvertParentFile.getName();
         if (segment.equals("")) {
            segment = cwdRelativePathToConvertParentFile.getPath();
         } 
         
         if (!segment.equals(".")) {
            stackConvertFile.push(segment);
         }
         cwdRelativePathToConvertParentFile = cwdRelativePathToConvertParentFile.getParentFile();
      }

      // Collect the directory segments of the base path.

      File absoluteBasePathFile = relativeBasePathFile.getCanonicalFile();                           
      File absoluteBasePathParentFile = null;      
      // we need to get the parent if we have a file, otherwise we can think of directory like a file path
      if (isDirectoryPath(cwdRelativeBasePath)) {
         absoluteBasePathParentFile = absoluteBasePathFile.getCanonicalFile(); // don't get parent if base is the directory
      } else {
         absoluteBasePathParentFile = absoluteBasePathFile.getParentFile();
      }      
      //Walk up right path
      cwdRelativePathToConvertParentFile = absoluteBasePathParentFile;
      while (cwdRelativePathToConvertParentFile != null) {
         String segment = cwdRelativePathToConvertParentFile.getName();
         if (segment.equals("")) {
            segment = cwdRelativePathToConvertParentFile.getPath();
         } 
         
         if (!segment.equals(".")) {
            stackBasePathDir.push(segment);
         }

         cwdRelativePathToConvertParentFile = cwdRelativePathToConvertParentFile.getParentFile();
      }

      // Pops the shared leading directories. Example: converting "/a/b/c/x.v" against the
      // directory "/a/d" pops "/" and "a". That leaves d on the base side and b, c on the other,
      // which gives "../b/c/x.v".
      while (!stackBasePathDir.empty() && !stackConvertFile.empty() && stackConvertFile.peek().equals(stackBasePathDir.peek())) {
         stackConvertFile.pop();
         stackBasePathDir.pop();
      }                 

      File relativeFile = null;
      if (isDirectoryPath(cwdRelativePathToConvert) && stackBasePathDir.empty() && stackConvertFile.empty()) {
         // Both paths name the same directory.
         relativeFile = new File("./");
      }

      // Deal with different basepath to convert depth.
      while (!stackBasePathDir.empty()) {
         stackBasePathDir.pop();
         // A null parent makes File(File, String) behave like File(String), so the first step is
         // just "..".
         relativeFile = new File(relativeFile, "..");
      }

      // Deal with different parts.
      while (!stackConvertFile.empty()) {
         String popped = stackConvertFile.pop();
         relativeFile = new File(relativeFile, popped);
      }
         
      if (!isDirectoryPath(cwdRelativePathToConvert)) {
         // The original file name is used, not its canonical form.
         relativeFile = new File(relativeFile, cwdRelativePathToConvertFile.getName());
      }

      String relativePath = null;
      if (relativeFile != null) {
         relativePath = relativeFile.getPath();      
         relativePath = AltFile.ensureDirectorySlash(relativePath);
         relativePath = relativePath.replace(File.separatorChar, '/');
      }
      
      return relativePath;
   }


   /**
    * Only two absolute paths can be on different drives; any relative path gives false. Roots are
    * found by walking getParentFile() and compared ignoring case, so "c:\" and "C:\" match. A path
    * that is itself a root has no parent and counts as a different drive.
    */
   public static boolean checkForDifferentRootDrives(
         File cwdRelativePathToConvertFile, File relativeBasePathFile) {
      boolean haveDifferentDrives = false;      
      if (cwdRelativePathToConvertFile.isAbsolute() && 
            relativeBasePathFile.isAbsolute()) {
         
         haveDifferentDrives = true;
         
         File tmpFile;
         // find the root of each path
         tmpFile = cwdRelativePathToConvertFile;
         File rootFile1 = null;
         while (tmpFile != null) {
            rootFile1 = tmpFile;
            tmpFile = tmpFile.getParentFile();
         }        
         tmpFile = relativeBasePathFile;
         File rootFile2 = null;
         while (tmpFile != null) {
            rootFile2 = tmpFile;
            tmpFile = tmpFile.getParentFile();
         }
         
         if ((rootFile1 != null) && (rootFile2 != null) && 
               rootFile1.getPath().toLowerCase().equals(
                     rootFile2.getPath().toLowerCase())) {
            haveDifferentDrives = false;
         }
         
      }
      return haveDifferentDrives;
   }


   /**
    * Check if the path is for a directory. If the path points to an existing
    * directory, it is a directory.
    * <br/>
    * Otherwise this method checks the canonical path: a path with a trailing
    * slash, or with no dot after the last slash, is treated as a directory.
    *  
    * @param cwdRelativePathToConvert
    * @return true if this is likely a directory, otherwise assume a file
    */
   private static boolean isDirectoryPath(String cwdRelativePathToConvert) {
      // When the path is not an existing directory, this guesses from the name: no dot after the
      // last slash means a directory. So "rtl" and "Makefile" count as directories, and "a.v" as a
      // file.
      File cwdRelativePathToConvertFile = new File(cwdRelativePathToConvert);
      if (cwdRelativePathToConvertFile.isDirectory()) {
         return true;
      } else {
         // check the canonical form for a dot after the last slash
         String path = AltFile.getCanonicalPath(cwdRelativePathToConvert);
         path = AltFile.goodSlash(path);
         int lastSlash = path.lastIndexOf("/");
         int lastDot = path.lastIndexOf(".");
         if (lastDot <= lastSlash) {
            return true;
         } 
      }
      return false;
   }
   
   
}
