/*
 * Checks how AltProfile gathers timed samples into named bins and the table printBin prints from
 * them. The bins are static, so clearAll and AltSystem.reset run after each test.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AltProfileTest {
   @AfterEach
   void reset() {
      AltProfile.clearAll();
      AltSystem.reset();
   }

   @Test
   void binnedSamplesArePrintedWithTheirStatistics() {
      // Two profiles created under the same bin name add two rows to one bin.
      for (int run = 0; run < 2; run++) {
         AltProfile profile = AltProfile.create("copy", false);
         // The 2 ms sleep makes the first sample's elapsed time greater than zero.
         Utilities.sleep(2);
         assertTrue(profile.sample("read") > 0);
         profile.sample("write");
      }
      assertEquals("[copy]", AltProfile.getBinNames().toString());
      assertEquals(2, AltProfile.getBinMaximum("copy").getSamples().size());

      AltSystem.setStdOutCapture(true, false);
      AltProfile.printBin("copy");
      String[] lines = AltSystem.getStdOutText().split("\n");
      assertEquals("profile bin for \"copy\"", lines[0]);
      // The table has a 6-character label column plus one 12-character column for each sample
      // name, here read and write.
      assertEquals("------" + AltString.repeat(2, "------------+"), lines[1]);
      assertTrue(lines[2].matches(" {7} {6}read \\|  {5}write \\| "), lines[2]);
      // Row 0 shows a time in mS under each column.
      assertTrue(lines[4].matches("\\[   0\\] +\\d+mS \\| +\\d+mS \\| "), lines[4]);
      // The sample rows are followed by average, minimum and maximum lines.
      assertTrue(lines[7].startsWith("[ avg]") && lines[8].startsWith("[ min]") && lines[9].startsWith("[ max]"));
   }

   @Test
   void profilesNeverSampledAndSamplesAfterClearAllAreTakenAsTheyCome() {
      // A profile that was never sampled prints without failing and still takes row 0, so the
      // sampled profile appears as row [   1].
      AltProfile.create("idle", false);
      AltSystem.setStdOutCapture(true, false);
      AltProfile.printBin("idle");
      AltProfile.create("idle", false).sample("x");
      AltProfile.printBin("idle");
      assertTrue(AltSystem.getStdOutText().contains("[   1] "), AltSystem.getStdOutText());

      AltProfile late = AltProfile.create("late", false);
      // A profile created before clearAll can still be sampled afterwards, and the result is not
      // negative.
      AltProfile.clearAll();
      assertTrue(late.sample("after") >= 0);
   }
}
