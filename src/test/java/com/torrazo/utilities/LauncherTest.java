/*
 * Checks Launcher's one-shot runCommand, a line-by-line exchange with a running child, the prefix
 * filter on collected output, and what a command that cannot start leaves behind.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LauncherTest {
   @Test
   void runCommandGivesStdoutOnlyForAZeroExit() {
      // Only stdout is returned; text on stderr does not change the result.
      assertEquals("hello\n", Launcher.runCommand("sh", "-c", "echo hello; echo oops >&2"));
      // A non-zero exit gives null even though the child printed something.
      assertNull(Launcher.runCommand("sh", "-c", "echo partial; exit 3"));
   }

   @Test
   void linesWrittenToTheChildComeBackLineByLine() {
      Launcher launcher = Launcher.getInstance("cat");
      launcher.launch();
      launcher.write("one\r\ntwo\n");
      String first = null;
      // readLine returns null until a whole line has arrived, so it is polled for up to 500 × 10
      // ms, which is 5 s.
      for (int i = 0; i < 500 && first == null; i++) {
         first = launcher.readLine();
         Utilities.sleep(10);
      }
      assertEquals("one", first);
      // "\r\n" ends the first line just as "\n" ends the second, and neither terminator is
      // returned.
      assertEquals("two", launcher.readLine());
      assertNull(launcher.readLine());
      launcher.destroy();
      assertFalse(launcher.running());
      // After destroy, read returns an empty string rather than null.
      assertEquals("", launcher.read());
   }

   @Test
   void outputFilterKeepsOnlyLinesStartingWithIt() {
      Launcher launcher = Launcher.createAndRunCommand("sh", "-c",
         "printf 'Info: a\\nError: b\\nError: c'; echo bad >&2; exit 2");
      // Only lines beginning with "Error:" pass the filter; the last line has no newline of its
      // own but comes back with one.
      launcher.setOutputFilter("Error:");
      assertEquals("Error: b\nError: c\n", launcher.getOutput(0));
      // The first call consumes the output, so a second call gives "".
      assertEquals("", launcher.getOutput(0));
      assertEquals("bad\n", launcher.readStdErr());
      assertEquals(2, launcher.exitValue());
   }

   @Test
   void aCommandThatCannotStartLeavesNoExitValue() {
      Launcher launcher = Launcher.createAndRunCommand("/no/such/command");
      // A command that fails to start reports -1 as its exit value and keeps the exception from
      // the failed start.
      assertEquals(-1, launcher.exitValue());
      assertNotNull(launcher.getLastException());
      assertNull(Launcher.runCommand("/no/such/command"));
   }
}
