/*
 * Checks how the Quartus tool directory is found: it is built from the root directory plus a
 * platform folder unless a separate bin-directory override is set, which then wins.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QuartusPlatformTest {
   @AfterEach
   void reset() {
      // Clears the environment overrides set through AltSystem so that one test's values do not
      // leak into the next.
      AltSystem.reset();
   }

   @Test
   void toolDirectoriesFollowTheRootAndTheBinOverride() {
      AltSystem.setenv(QuartusPlatform.QUARTUS_ROOTDIR, "/opt/q/");
      // With no bin override, the path must come from the root.
      AltSystem.setenv(QuartusPlatform.QUARTUS_BINDIR, null);
      // For example, on amd64 the expected path is "/opt/q/linux64", with no doubled slash after
      // the root's trailing one.
      String bits = System.getProperty("os.arch").endsWith("64") ? "64" : "";
      assertEquals("/opt/q/linux" + bits, QuartusPlatform.getQuartusBinDir());
      AltSystem.setenv(QuartusPlatform.QUARTUS_BINDIR, "/elsewhere/bin");
      assertEquals("/elsewhere/bin", QuartusPlatform.getQuartusBinDir());
   }
}
