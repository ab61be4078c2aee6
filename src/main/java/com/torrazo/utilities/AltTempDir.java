/*
 * Hands out per-instance scratch directories under one shared base directory, which is created
 * once per process in a temp area. getBase creates a uniquely named alt<day>_*.tmp file, derives a
 * sibling .dir directory from its name, and starts a background thread that deletes alt-prefixed
 * entries more than seven days old. Each AltTempDir instance creates a numbered subdirectory of
 * that base on first use, can empty it on request, and deletes it on delete or finalization.
 */
package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AltTempDir {
   private static final int TENK = 10000;
   private static final String TMP = "TMP";
   /**
    * Placeholder file whose unique name reserves the base directory's name; it is kept only while
    * that directory exists.
    */
   private static File baseFile;
   private static File baseDir;
   /**
    * Next subdirectory number, shared by all instances and advanced under the class lock.
    */
   private static int count = 1;
   private static File baseTempDirOverride;

   private String suffix;
   private File tmpDir;
   private boolean deleteAutomatically = true;

   private static synchronized File getBase() {
      if (baseDir == null) {
         try {
            // Day number since the epoch; only four digits are kept, so day 19500 gives the prefix
            // alt9500_.
            final long day = System.currentTimeMillis() / 86400000;
            File base;
            final File baseTempDir = getBaseTempDir();
            final String prefix = String.format("alt%04d_", day % TENK);
            baseFile = File.createTempFile(prefix, ".tmp", baseTempDir);
            baseFile.deleteOnExit();
            final Thread cleaner = new Thread(new CleanUpOldTempDirs(baseFile.getParentFile(), day - 7), "Clean temp");
            cleaner.start();
            final String baseFileName = baseFile.getPath();
            // Swaps the four-character .tmp extension for .dir, so the directory name is as unique
            // as the temp file's name.
            base = new File(baseFileName.substring(0, baseFileName.length() - 4) + ".dir");
            if (base.mkdir()) {
               base.deleteOnExit();
               baseDir = base;
            }
         } catch (final IOException e) {
            // to cover the _possibility_ that createTempFile partially
            // succeeded
         }
         // On any failure the placeholder is removed and baseDir stays null, so the next call
         // starts over.
         if (baseFile != null && baseDir == null) {
            baseFile.delete();
            baseFile = null;
         }
      }
      return baseDir;
   }

   /**
    * A null result makes createTempFile use the JVM's default temp directory; a TMP value that
    * names a missing path is ignored.
    */
   private static File getBaseTempDir() {
      File result = null;
      if (baseTempDirOverride != null) {
         result = baseTempDirOverride;
      }
      else {
         final String tmpEnvVar = System.getenv(TMP);
         if (tmpEnvVar != null) {
            final File possibleTempDir = new File(tmpEnvVar);
            if (possibleTempDir.exists()) {
               result = possibleTempDir;
            }
         }
      }

      return result;
   }

   static class CleanUpOldTempDirs implements Runnable {
      private final File parentFile;
      private final int until;

      public CleanUpOldTempDirs(final File parentFile, final long until) {
         this.parentFile = parentFile;
         // Reduced to the same four-digit cycle as the day number in file names.
         this.until = (int) (until % TENK);
      }

      @Override
      public void run() {
         // list returns null when the parent is not a readable directory.
         final String[] leafNames = parentFile.list();
         if (leafNames == null) {
            return;
         }

         final Pattern altTemp = Pattern.compile("alt(\\d+)_\\w+.(dir|tmp)");
         for (final String leafName : leafNames) {
            final Matcher matcher = altTemp.matcher(leafName);
            if (matcher.matches()) {
               try {
                  final int day = Integer.parseInt(matcher.group(1));
                  if (tooOld(day, until)) {
                     final File dir = new File(parentFile, leafName);
                     AltFile.deleteDirectory(dir.getPath());
                  }
               } catch (final Exception e) {
                  // Probably racy deletion by some other thread/process, or
                  // pathological suffix with lots of digits in it.
               }
            }
         }
      }

      // Day numbers wrap around at TENK; a day within the preceding half cycle counts as old.
      static boolean tooOld(final int day, final int until) {
         // With until 5, day 9998 gives diff 7 and is old; day 5 gives 0 and is not old; day 6
         // gives 9999, which lies ahead and is not old.
         final int diff = (TENK + until - day) % TENK;
         if (diff > 0 && diff < TENK / 2) {
            return true;
         }
         return false;
      }
   }

   public AltTempDir(final Enum<?> suffixEnum) {
      this(suffixEnum.toString());
   }

   public AltTempDir(final String suffix) {
      this.suffix = suffix;
   }

   public File getDir() {
      return internalGetDir(false);
   }

   public File getCleanDir() {
      return internalGetDir(true);
   }

   /**
    * A clean request empties the existing directory and recreates it; if the deletion fails, the
    * old path is dropped and a fresh numbered directory is made. A new leaf is the id padded to
    * four digits plus the suffix, so id 3 with suffix work gives 0003_work. Returns null when no
    * base exists or mkdirs fails.
    */
   private synchronized File internalGetDir(final boolean wantClean) {
      if (tmpDir != null && wantClean) {
         if (AltFile.deleteDirectory(tmpDir.getPath())) {
            tmpDir.mkdir();
         }
         else {
            tmpDir = null;
         }
      }
      if (tmpDir == null) {
         final File base = getBase();
         if (base == null) {
            return null;
         }

         int id;
         synchronized (AltTempDir.class) {
            id = count++;
         }
         final String leafName = String.format("%04d_", id) + suffix;
         final File created = new File(base, leafName);
         if (created.mkdirs()) {
            tmpDir = created;
         }
      }
      return tmpDir;
   }

   public synchronized boolean delete() {
      return unsyncDelete();
   }

   @Override
   protected void finalize() throws Throwable {
      if (deleteAutomatically) {
         unsyncDelete();
      }
   }

   /**
    * Returns true when there is nothing to delete. After a failed deletion tmpDir is kept, so a
    * later call can retry.
    */
   private boolean unsyncDelete() {
      if (tmpDir != null) {
         if (AltFile.deleteDirectory(tmpDir.getPath())) {
            tmpDir = null;
         }
         else {
            return false;
         }
      }
      return true;
   }

   /**
    * Turning this off leaves the directory on disk after finalization.
    */
   public void setDeleteAutomatically(boolean automatic) {
      deleteAutomatically = automatic;
   }

   /** Forget any base path we might already know. */
   static synchronized void resetTemporaryPaths() {
      // Clearing both means the next getBase call creates a new placeholder file and base
      // directory.
      baseFile = null;
      baseDir = null;
   }

   static void setBaseTempDirOverride(File override) {
      baseTempDirOverride = override;
   }
}
