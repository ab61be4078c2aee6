/*
 * Checks how AltSystem layers environment overrides over the real environment, captures stdout and
 * stderr, records exit calls, queues input for read, and fills in a blank user.home. Reset runs
 * after each test.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AltSystemTest {
   @AfterEach
   void reset() {
      AltSystem.reset();
   }

   @Test
   void environmentOverridesWinUntilCleared() {
      AltSystem.setenv("PATH", "/override");
      AltSystem.setenv("ALT_SYSTEM_TEST_NEW", "x");
      assertEquals("/override", AltSystem.getenv("PATH"));
      assertEquals("x", AltSystem.getenv().get("ALT_SYSTEM_TEST_NEW"));
      // A null value hides the real variable instead of falling through to it.
      AltSystem.setenv("HOME", null);
      assertNull(AltSystem.getenv("HOME"));
      AltSystem.clearenv("PATH");
      // clearenv drops the override, so the real value shows through again.
      assertEquals(System.getenv("PATH"), AltSystem.getenv("PATH"));
      AltSystem.setIncludeRealEnvironment(false);
      // Without the real environment, any variable that is not overridden reads as null.
      assertNull(AltSystem.getenv("PATH"));
   }

   @Test
   void capturedOutputExitAndQueuedInput() {
      AltSystem.setStdOutCapture(true, false);
      AltSystem.setStdErrCapture(true, false);
      AltSystem.printf("%d-%s", 1, "a");
      AltSystem.println("");
      AltSystem.printlnErr("bad");
      assertEquals("1-a\n", AltSystem.getStdOutText());
      // Reading the captured text empties it, so the second read gives "".
      assertEquals("", AltSystem.getStdOutText());
      assertEquals("bad\n", AltSystem.getStdErrText());

      // With exit-on-exit off, exit only records its code: after calls with 3 and 4 the latest
      // code is 4 and the count is 2.
      AltSystem.setExitOnExit(false);
      AltSystem.exit(3);
      AltSystem.exit(4);
      assertEquals(4, AltSystem.getMostRecentExitCode());
      assertEquals(2, AltSystem.getExitCount());
      // Reading the count clears it.
      assertEquals(0, AltSystem.getExitCount());

      AltSystem.setIncludeStdInOnRead(false);
      // Each piece of sent input is queued; read returns "abc" all at once and then "" once the
      // queue is drained.
      AltSystem.sendToRead("ab");
      AltSystem.sendToRead("c");
      assertEquals("abc", AltSystem.read());
      assertEquals("", AltSystem.read());
   }

   @Test
   void userHomeIsTakenFromTheEnvironmentWhenBlank() {
      String home = System.getProperty("user.home");
      try {
         // A blank user.home, an empty HOME and no USERPROFILE leave HOMEDRIVE and HOMEPATH as the
         // source, and they are joined as "C:" + "\Users\ann".
         System.setProperty("user.home", " ");
         AltSystem.setenv("HOME", "");
         AltSystem.setenv("USERPROFILE", null);
         AltSystem.setenv("HOMEDRIVE", "C:");
         AltSystem.setenv("HOMEPATH", "\\Users\\ann");
         AltSystem.ensureUserHomeSystemProperty();
         assertEquals("C:\\Users\\ann", System.getProperty("user.home"));
      } finally {
         System.setProperty("user.home", home);
      }
   }
}
