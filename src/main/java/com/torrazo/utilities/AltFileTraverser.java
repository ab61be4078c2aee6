package com.torrazo.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Support file-system traversal with file-glob patterns.
 * <p>
 * It is relatively expensive (due to tree-walks and pattern matching).
 *
 */
public class AltFileTraverser {

  /**
   * Callback class for searchDirectory()
   * <p>
   * This interface is called as each directory is read
   * <p>
   *
   */
  public interface ITraverserGatherer {
    /**
     * Receives the matching files and the subdirectories of one directory.
     *
     * @return false to stop descending into the subdirectories
     */
    public boolean oneDirectory(List<File> foundFiles, List<File> foundSubdirs);
  }

  /**
   * Return a list of files that match a search pattern in the form xx/**<br>
   * <br>
   * For example
   *
   * <pre>
   * ./df/**<br>
   * ./df/contextfactory.java<br>
   * ./df/contextsaveroutine.java<br>
   * </pre>
   */
  public static List<File> searchDirectory(String directoryPathWithPattern) {
    // Every directory's matching files are collected and the callback always returns true, so the
    // whole tree under the pattern is walked.
    final List<File> result = new ArrayList<>();

    AltFileTraverser.searchDirectory(directoryPathWithPattern, new ITraverserGatherer() {

      public boolean oneDirectory(List<File> foundFiles, List<File> foundSubdirs) {
        result.addAll(foundFiles);
        return true;
      }
    });
    return result;
  }

  static Pattern partsPattern = Pattern.compile("([^*]*/)(.*\\*.*)", Pattern.DOTALL);

  /**
   * Search a directory, callback to ITraverserGatherer as each directory is read
   */
  public static void searchDirectory(String directoryPathWithPattern, ITraverserGatherer gatherer) {

    // The path is made absolute and its ".." steps are collapsed before splitting, so the
    // directory part names a real starting directory.
    directoryPathWithPattern = AltFile.getAbsolutePath(".", directoryPathWithPattern);
    directoryPathWithPattern = AltFile.crushDotDot(directoryPathWithPattern);
    String[] parts = AltString.match(directoryPathWithPattern, partsPattern);
    if ((parts != null) && (parts.length == 3)) {
      String path = parts[1];
      String pattern = parts[2];
      searchDirectory(path, pattern, gatherer);
    } else {
      // With no '*' the path itself is reported as the only file, without checking that it exists.
      // There is no descent, and the callback's result is ignored.
      List<File> files = new ArrayList<>();
      List<File> subdirs = Collections.emptyList();
      File file = new File(directoryPathWithPattern);
      files.add(file);
      gatherer.oneDirectory(files, subdirs);
    }
  }

  /**
   * Search a directory, callback to ITraverserGatherer as each directory is read
   */
  private static void searchDirectory(String path, String pattern,
      ITraverserGatherer gatherer) {

    // This reports the matches of one directory first, then recurses depth-first into each queued
    // entry with its remaining pattern. The gatherer sees the subdirectory list before any of them
    // is searched and can veto the descent.
    File directoryToSearch = new File(path);
    File[] files = AltFile.readDirectory(directoryToSearch);
    List<File> directoryEntries = Arrays.asList(files);
    List<File> foundFiles = new ArrayList<>();
    List<PathAndPattern> foundSubdirs = new ArrayList<>();
    examineDirectory(pattern, directoryEntries, foundFiles, foundSubdirs);
    List<File> subdirs = new ArrayList<>();
    for (PathAndPattern pp : foundSubdirs) {
      subdirs.add(pp.getDirectory());
    }
    boolean continueDescent = gatherer.oneDirectory(foundFiles, subdirs);
    if (continueDescent) {
      for (PathAndPattern pp : foundSubdirs) {
        File subpath = pp.getDirectory();
        String subpattern = pp.getPattern();
        searchDirectory(subpath.getAbsolutePath(), subpattern, gatherer);
      }
    }
  }

  protected static class PathAndPattern {
    private File directory;
    private String pattern;

    public PathAndPattern() {
      // Do absolutely nothing
    }

    public PathAndPattern(File baseDirectory, String pathPattern) {
      setDirectory(baseDirectory);
      setPattern(pathPattern);
    }

    public String getPattern() {
      return pattern;
    }

    public void setPattern(String pathPattern) {
      pattern = pathPattern;
    }

    public File getDirectory() {
      return directory;
    }

    public void setDirectory(File baseDirectory) {
      directory = baseDirectory;
    }

  }

  /**
   * Examine a single directory for a path-wildcard-pattern
   */
  protected static void examineDirectory(String pathPattern, List<File> directoryContents, List<File> matchingFilesOut,
      List<PathAndPattern> directoriesToExploreOut) {
    // On win32 the pattern is lowercased and compiled case-insensitively, so "*.JAVA" also matches
    // "x.java".
    boolean caseSensitive = true;
    if (Utilities.OS_WIN32.equals(Utilities.getShortOS())) {
      caseSensitive = false;
    }
    if (!caseSensitive) {
      pathPattern = pathPattern.toLowerCase();
    }

    pathPattern = AltFile.goodSlash(pathPattern);
    // The pattern is split at the first '/'. The front is matched against this directory's
    // entries, and the back is passed on to the next level.
    String pathPatternParts[] = pathPattern.split("/", 2);

    boolean seekingDirs = (pathPatternParts.length == 2);
    String front = pathPatternParts[0];

    String back = seekingDirs ? pathPatternParts[1] : null;

    // A trailing slash, as in "src/", leaves back empty, so matching entries are reported as files
    // rather than descended into.
    boolean seekingJustOneDir = (back == null) || (back.length() == 0);
    // Every entry, files included, is queued with the full "**" pattern so the rest can match at
    // any depth. The back part is also tried here, which covers zero levels; a final "**" stands
    // for "**/*".
    if (front.equals("**")) {
      for (File directoryItem : directoryContents) {
        directoriesToExploreOut.add(new PathAndPattern(directoryItem, pathPattern));
      }
      examineDirectory(back == null ? "*" : back, directoryContents, matchingFilesOut, directoriesToExploreOut);
      return;
    }
    // Dots must be escaped before '*' becomes ".*", or the new dot would be escaped too. For
    // example "*.java" becomes ".*\.java". Only '.' and '*' are translated, and other characters
    // keep their regex meaning.
    front = front.replaceAll("\\.", "\\\\.");
    front = front.replaceAll("\\*", ".*");

    Pattern frontPattern = null;
    boolean matchAll = false;
    Matcher frontMatcher;
    if (front.equals(".*") || front.equals("*")) {
      matchAll = true;
    } else {
      int patternFlags = 0;
      if (!caseSensitive) {
        patternFlags |= Pattern.CASE_INSENSITIVE;
      }
      frontPattern = Pattern.compile(front, patternFlags);
    }

    for (File directoryItem : directoryContents) {
      // Only the leaf name is matched, and matches() requires the whole name to fit.
      String directoryItemForMatching = directoryItem.getName();
      boolean matches = false;
      if (matchAll) {
        matches = true;
      } else if (frontPattern != null) {
        frontMatcher = frontPattern.matcher(directoryItemForMatching);
        matches = frontMatcher.matches();
      }
      if (matches) {
        // Entries are not checked with isDirectory. Any match on a non-final component is queued
        // with the back pattern.
        if (!seekingDirs || seekingJustOneDir) {
          matchingFilesOut.add(directoryItem);
        } else {
          PathAndPattern bp = new PathAndPattern();
          bp.setDirectory(directoryItem);
          bp.setPattern(back);
          directoriesToExploreOut.add(bp);
        }
      }
    }
  }
}
