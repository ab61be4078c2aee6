/*
 * Routes process-level operations through one replaceable singleton so callers can redirect or
 * record them: exit, environment lookups, console output and input, and memory measurement. Each
 * public static method delegates to an underscore-prefixed instance method on the current
 * altSystem, and reset swaps in a fresh instance with default settings and empty buffers.
 * Environment reads merge the real process environment with an override map filled by setenv.
 * Output can be echoed to System.out/err, captured into string buffers, or both, and exit can be
 * recorded without terminating the process. The capture buffers and the pending input text are
 * guarded by the instance lock.
 */
package com.torrazo.utilities;

import com.torrazo.utilities.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public final class AltSystem {
   /**
    * Shared instance that every static method forwards to; reset reassigns it, so anything set
    * before a reset is lost.
    */
   private static AltSystem altSystem = new AltSystem();
   /**
    * When false, exit only records the call, so code paths that would end the process can be run
    * and inspected.
    */
   private boolean exitOnExit = true;
   private boolean includeStdInOnRead = true;
   /**
    * Number of exit calls since the last getExitCount, which reads and clears it.
    */
   private int exitCount;
   private int mostRecentExitCode = 0;
   private boolean includeRealEnvironment = true;
   /**
    * Null until the first setenv or clearenv(key), and clearenv() sets it back to null. An entry
    * mapped to null hides the real variable of that name in getenv(name).
    */
   private Map<String, String> environmentOverrides = null;
   /**
    * Text queued by sendToRead; the next read returns it and empties it.
    */
   private String inputText = "";
   private String stdOutText = "";
   private String stdErrText = "";
   /**
    * The snag flags append output to the buffers and the send flags echo it to the real stream;
    * both may be on at once.
    */
   private boolean snagStdOut = false;
   private boolean sendStdOut = true;
   private boolean snagStdErr = false;
   private boolean sendStdErr = true;
   private static final String CR = "\n";
   private static final int DEFAULT_GARBAGE_COLLECT_ITERATIONS = 3;

   public static void setenv(final String key, final String value) {
      altSystem._setEnv(key, value);
   }

   public static void exit(final int status) {
      altSystem._exit(status);
   }

   public static void print(String str) {
      altSystem._print(str);
   }

   /**
    * Echo and capture are independent of each other; the method is synchronized so concurrent
    * prints append whole strings to stdOutText.
    */
   private synchronized void _print(String str) {
      if (sendStdOut) {
         final PrintStream out = System.out;
         out.print(str);
         out.flush();
      }
      if (snagStdOut) {
         stdOutText = stdOutText + str;
      }
   }

   /**
    * Debug output on LogUtils' debug logger: level 1 is FINE, 2 FINER, higher FINEST.
    */
   public static void dprint(int level, String str) {
      LogUtils.getDebugLogger().log(level <= 1 ? Level.FINE : level == 2 ? Level.FINER : Level.FINEST, str);
   }

   public static void println(String str) {
      altSystem._println(str);
   }

   public static void printf(final String fmt, final Object... args) {
      final String s = String.format(fmt, args);
      print(s);
   }

   private void _println(String str) {
      _print(str + CR);
   }

   public static Map<String, String> getenv() {
      return altSystem._getenv();
   }

   public static String getenv(final String name) {
      return altSystem._getenv(name);
   }

   public static void reset() {
      altSystem = new AltSystem();
   }

   /**
    * Records the call before deciding whether to really exit, so with exitOnExit off the status
    * can be read back through getMostRecentExitCode and getExitCount.
    */
   private void _exit(final int status) {
      ++exitCount;
      mostRecentExitCode = status;
      if (exitOnExit) {
         System.exit(status);
      }
   }

   /**
    * Builds a new map on each call: a copy of the real environment, or an empty map, with the
    * overrides laid on top. An override therefore wins over a real variable of the same name, and
    * changing the returned map affects neither source.
    */
   protected Map<String, String> _getenv() {
      Map<String, String> result = null;
      if (isIncludeRealEnvironment()) {
         result = new HashMap<String, String>(System.getenv());
      }
      else {
         result = new HashMap<String, String>();
      }

      if (environmentOverrides != null) {
         result.putAll(environmentOverrides);
      }

      return result;
   }

   /**
    * An override key takes precedence even when its value is null: with overrides {PATH=null},
    * getenv("PATH") returns null although the real PATH exists. Without an override, the real
    * value is used only when includeRealEnvironment is set; otherwise the result is null.
    */
   protected String _getenv(final String name) {
      String result = null;
      boolean isOverridden = false;
      if (environmentOverrides != null) {
         result = environmentOverrides.get(name);
         isOverridden = environmentOverrides.containsKey(name);
      }

      if (!isOverridden && includeRealEnvironment) {
         result = System.getenv(name);
      }

      return result;
   }

   Map<String, String> _getEnvironmentOverrides() {
      if (environmentOverrides == null) {
         environmentOverrides = new HashMap<String, String>();
      }
      return environmentOverrides;
   }

   void _setEnvironmentOverrides(Map<String, String> environment) {
      environmentOverrides = environment;
   }

   public void _setEnv(final String key, final String value) {
      final Map<String, String> overrides = _getEnvironmentOverrides();
      overrides.put(key, value);
   }

   public void clearEnvOverride(String key) {
      final Map<String, String> overrides = _getEnvironmentOverrides();
      overrides.remove(key);
   }

   public boolean isExitOnExit() {
      return exitOnExit;
   }

   public void _setExitOnExit(final boolean value) {
      exitOnExit = value;
   }

   public boolean isIncludeRealEnvironment() {
      return includeRealEnvironment;
   }

   public void _setIncludeRealEnvironment(final boolean include) {
      includeRealEnvironment = include;
   }

   /**
    * Read-and-reset: after two exits, two calls return 2 and then 0.
    */
   public int _getExitCount() {
      final int result = exitCount;
      exitCount = 0;
      return result;
   }

   public int _getMostRecentExitCode() {
      return mostRecentExitCode;
   }

   @Override
   public String toString() {
      String s = "";
      s += "overridden env:\n";
      Set<Map.Entry<String, String>> entries = null;
      if (environmentOverrides != null) {
         entries = environmentOverrides.entrySet();
      }
      // Each override line shows the real environment value beside it, printed as "null" when the
      // real variable is absent.
      if (entries != null && entries.size() > 0) {
         for (Iterator<Map.Entry<String, String>> iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            s += "   " + key + " = " + value;
            s += "   (was " + System.getenv(key) + ")";
            s += CR;
         }
      }
      else {
         s += "   (none)" + CR;
      }

      return s;
   }

   private boolean _isIncludeStdInOnRead() {
      return includeStdInOnRead;
   }

   private void _setIncludeStdInOnRead(final boolean value) {
      includeStdInOnRead = value;
   }

   public static boolean isIncludeStdInOnRead() {
      return altSystem._isIncludeStdInOnRead();
   }

   public static void setIncludeStdInOnRead(boolean includeStdInOnRead) {
      altSystem._setIncludeStdInOnRead(includeStdInOnRead);
   }

   private void _write(final String s) {
      synchronized (this) {
         inputText = inputText + s;
      }
   }

   public static void sendToRead(final String s) {
      altSystem._write(s);
   }

   public static String read() {
      return altSystem._read();
   }

   /**
    * Reads only the bytes System.in reports as available, so it does not wait for more input, then
    * appends and clears the queued sendToRead text. Each byte is cast to one char. An IOException
    * is not thrown; its message is appended to the result instead.
    */
   private String _read() {
      String result = "";
      if (includeStdInOnRead) {
         try {
            final InputStream in = System.in;
            while (in.available() > 0) {
               final int ch = in.read();
               final boolean gotSome = ch >= 0;
               if (gotSome) {
                  result += (char) ch;
               }
            }
         } catch (final IOException e) {
            result += e.getMessage();
         }
      }
      // Queued text always follows any stdin bytes in the result.
      synchronized (this) {
         if (inputText.length() > 0) {
            result += inputText;
            inputText = "";
         }
      }
      return result;
   }

   public static int getMostRecentExitCode() {
      final int result = altSystem._getMostRecentExitCode();
      return result;
   }

   public static void setExitOnExit(final boolean exit) {
      altSystem._setExitOnExit(exit);
   }

   public static int getExitCount() {
      final int result = altSystem._getExitCount();
      return result;
   }

   public static void clearenv(final String key) {
      altSystem.clearEnvOverride(key);
   }

   public static void clearenv() {
      altSystem._setEnvironmentOverrides(null);
   }

   public static void setIncludeRealEnvironment(final boolean include) {
      altSystem._setIncludeRealEnvironment(include);
   }

   public static void printlnErr(final String str) {
      altSystem._printlnErr(str);
   }

   public static void printErr(final String str) {
      altSystem._printErr(str);
   }

   private synchronized void _printErr(String str) {
      if (sendStdErr) {
         final PrintStream err = System.err;
         err.print(str);
      }
      if (snagStdErr) {
         stdErrText = stdErrText + str;
      }
   }

   private void _printlnErr(String str) {
      _printErr(str + CR);
   }

   /**
    * Arguments (true, false) capture output silently, while (false, true) is the default
    * pass-through.
    */
   public static void setStdOutCapture(final boolean saveInBuffer, final boolean sendToSystemOut) {
      altSystem._setStdOutCapture(saveInBuffer, sendToSystemOut);
   }

   private void _setStdOutCapture(final boolean snag, final boolean send) {
      snagStdOut = snag;
      sendStdOut = send;
   }

   public static void setStdErrCapture(final boolean saveInBuffer, final boolean sendToSystemErr) {
      altSystem._setStdErrCapture(saveInBuffer, sendToSystemErr);
   }

   private void _setStdErrCapture(final boolean snag, final boolean send) {
      snagStdErr = snag;
      sendStdErr = send;
   }

   public static String getStdOutText() {
      return altSystem._getStdOutText();
   }

   /**
    * Returns the buffer and empties it, so each captured piece is returned once.
    */
   private synchronized String _getStdOutText() {
      final String result = stdOutText;
      stdOutText = "";
      return result;
   }

   public static String getStdErrText() {
      return altSystem._getStdErrText();
   }

   private synchronized String _getStdErrText() {
      final String result = stdErrText;
      stdErrText = "";
      return result;
   }

   public static void garbageCollect() {
      garbageCollect(DEFAULT_GARBAGE_COLLECT_ITERATIONS);
   }

   /**
    * Repeats finalization, gc and a 100 ms pause while used memory keeps shrinking, for at most
    * maxIterations rounds; zero or less runs none. beforeGc starts at Long.MAX_VALUE so a first
    * round always runs. For example, readings of 50MB, 40MB and 40MB stop after the second round,
    * because 40 is not less than 40.
    */
   public static void garbageCollect(final int maxIterations) {
      final Runtime runtime = Runtime.getRuntime();
      long afterGc = getRawUsedMemory();
      long beforeGc = Long.MAX_VALUE;
      for (int i = 0; afterGc < beforeGc && i < maxIterations; ++i) {
         runtime.runFinalization();
         runtime.gc();
         Thread.yield();
         Utilities.sleep(100);
         beforeGc = afterGc;
         afterGc = getRawUsedMemory();
      }
   }

   /**
    * Heap in use: allocated heap minus its free part, measured without forcing a collection.
    */
   private static long getRawUsedMemory() {
      final Runtime runtime = Runtime.getRuntime();
      final long used = runtime.totalMemory() - runtime.freeMemory();
      return used;
   }

   public static long getUsedMemory(final boolean collectGarbageFirst) {
      if (collectGarbageFirst) {
         garbageCollect();
      }
      final long used = getRawUsedMemory();
      return used;
   }

   /**
    * Leaves a non-blank user.home alone. Otherwise it tries HOME, then USERPROFILE, then HOMEDRIVE
    * joined to HOMEPATH (both must be non-blank), reading them through getenv so overrides apply.
    * If every candidate is blank, the property is left unchanged.
    */
   public static void ensureUserHomeSystemProperty() {
      final String home = System.getProperty("user.home");
      if (AltString.aintBlank(home)) {
         return;
      }

      String envhome = getenv("HOME");
      if (AltString.isBlank(envhome)) {
         envhome = getenv("USERPROFILE");
      }

      if (AltString.isBlank(envhome)) {
         String homedrive = getenv("HOMEDRIVE");
         String homepath = getenv("HOMEPATH");
         if (AltString.aintBlank(homedrive) && AltString.aintBlank(homepath)) {
            envhome = homedrive + homepath;
         }
      }

      if (AltString.aintBlank(envhome)) {
         System.setProperty("user.home", envhome);
      }
   }
}
