/*
 * Checks glob search with AltFileTraverser, conversion between absolute and relative paths with
 * PathUtils, and how AltTempDir creates, cleans, deletes and sweeps away old temporary
 * directories, all inside a JUnit temporary directory.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesAndPathsTest {
   private static File touch(File dir, String path) throws Exception {
      File file = new File(dir, path);
      file.getParentFile().mkdirs();
      // Each file's content is its own relative path, so no file is empty.
      Files.write(file.toPath(), path.getBytes());
      return file;
   }

   private static List<String> names(List<File> files) {
      List<String> names = new ArrayList<String>();
      for (File f : files) {
         names.add(f.getName());
      }
      return names;
   }

   @Test
   void globSearchFindsFilesAtAnyDepth(@TempDir Path tmp) throws Exception {
      File root = tmp.toFile();
      touch(root, "src/A.java");
      touch(root, "src/deep/er/B.java");
      touch(root, "src/notes.txt");
      touch(root, "other/C.java");
      // Backslashes become slashes so the glob pattern has the same form on every platform.
      String base = root.getPath().replace('\\', '/');
      // "other/.." cancels out, and ** reaches both src/A.java and src/deep/er/B.java, while
      // other/C.java lies outside src.
      assertEquals("[A.java, B.java]", names(AltFileTraverser.searchDirectory(base + "/other/../src/**/*.java")).toString());
      // A single * matches only files directly inside src.
      assertEquals("[notes.txt]", names(AltFileTraverser.searchDirectory(base + "/src/*.txt")).toString());
      // ** on its own matches files of any name, so the check is only that these three are
      // included.
      assertTrue(names(AltFileTraverser.searchDirectory(base + "/src/**")).containsAll(List.of("A.java", "B.java", "notes.txt")));
   }

   @Test
   void pathsAreMadeAbsoluteAndRelative(@TempDir Path tmp) throws Exception {
      // Taking the canonical form keeps a symlinked temporary path from making the expected
      // strings differ.
      File root = tmp.toFile().getCanonicalFile();
      File rtl = touch(root, "rtl/a.v");
      File qsf = touch(root, "proj/top.qsf");
      String rootPath = root.getPath().replace('\\', '/');
      // The relative path is resolved from the directory holding top.qsf, which is proj, so
      // ../rtl/a.v lands at root/rtl/a.v.
      assertEquals(rootPath + "/rtl/a.v", PathUtils.convertToAbsolutePath(qsf, "../rtl/a.v"));
      // The reverse conversion gives the path of rtl/a.v as seen from proj.
      assertEquals("../rtl/a.v", PathUtils.convertToRelativePath(rtl, qsf));
   }

   @Test
   void tempDirsAreMadeCleanedAndOldOnesSweptAway(@TempDir Path tmp) throws Exception {
      AltTempDir temp = new AltTempDir("work");
      File dir = temp.getDir();
      assertTrue(dir.isDirectory() && dir.getName().endsWith("_work"));
      // The work directory sits inside a parent directory named alt, four digits, an underscore,
      // word characters and .dir.
      assertTrue(dir.getParentFile().getName().matches("alt\\d{4}_\\w+\\.dir"));
      touch(dir, "x/y.txt");
      // getCleanDir empties the same directory in place and returns it.
      assertEquals(dir, temp.getCleanDir());
      assertEquals(0, dir.list().length);
      assertTrue(temp.delete());
      assertFalse(dir.exists());

      // This is the day count since 1970, and the directory names carry it modulo 10000; for
      // example, day 19800 is written as alt9800_... .
      long today = System.currentTimeMillis() / 86400000;
      File old = touch(tmp.toFile(), String.format("alt%04d_123.dir/f", (today - 8) % 10000)).getParentFile();
      File recent = touch(tmp.toFile(), String.format("alt%04d_456.dir/f", today % 10000)).getParentFile();
      // Directories dated before the cutoff of today - 7 are removed, so the one eight days old
      // goes and today's stays.
      new AltTempDir.CleanUpOldTempDirs(tmp.toFile(), today - 7).run();
      assertFalse(old.exists());
      assertTrue(recent.exists());
   }
}
