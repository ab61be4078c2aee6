/*
 * Runs real shell commands through AlteraNativeLauncher and checks the exit code, both captured
 * streams, the extra environment, the PATH prefix, the starting directory and the process-factory
 * hook. The second test has the child write more to stderr than a pipe holds, so the run can only
 * finish if stderr is read while the child runs.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlteraNativeLauncherTest {
   @Test
   void execRunsTheCommandWithItsEnvironmentAndCollectsBothStreams(@TempDir Path dir) throws Exception {
      // The words are joined into one bash command line, so the shell expands "$GREETING;" and
      // acts on ">&2;" instead of passing them on literally.
      AlteraNativeLauncher launcher = new AlteraNativeLauncher(new String[] {"echo", "$GREETING;", "echo", "$PATH;", "pwd;", "echo", "warn", ">&2;", "exit", "4"});
      launcher.appendExtraEnv("GREETING", "hi there");
      // The directory is placed in front of the inherited PATH, separated by a colon.
      launcher.prependPath("/opt/tools/bin");
      launcher.setStartingDirectory(dir.toFile());
      final List<String[]> created = new ArrayList<String[]>();
      // The default factory is wrapped so the test can record the command array while the real
      // process still starts.
      launcher.setProcessFactory(new Launcher.RuntimeProcessFactory() {
         @Override
         public Process createProcess(String[] cmdarray, String[] envp, File directory) throws IOException {
            created.add(cmdarray);
            return super.createProcess(cmdarray, envp, directory);
         }
      });

      assertEquals(4, launcher.exec());
      String[] lines = launcher.getStdoutBuffer().toString().split("\n");
      assertEquals("hi there", lines[0]);
      assertTrue(lines[1].startsWith("/opt/tools/bin:"), lines[1]);
      // pwd prints the canonical path, so the starting directory is compared in that form.
      assertEquals(dir.toFile().getCanonicalPath(), lines[2]);
      assertEquals("warn\n", launcher.getStderrBuffer().toString());
      // The words are run through /bin/bash rather than by executing echo directly.
      assertEquals("/bin/bash", created.get(0)[0]);
   }

   @Test
   void aChildThatFillsItsStderrPipeStillRunsToTheEnd() {
      // 300000 bytes is more than a pipe buffer usually holds, so the child can only finish if its
      // stderr is drained while it runs.
      AlteraNativeLauncher launcher = new AlteraNativeLauncher(new String[] {"head", "-c", "300000", "/dev/zero", ">&2;", "echo", "out"});
      // The timeout turns a hang into a test failure.
      assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> launcher.exec()));
      assertEquals("out\n", launcher.getStdoutBuffer().toString());
   }
}
