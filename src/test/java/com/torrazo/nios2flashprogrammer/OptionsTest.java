/*
 * Drives Nios2FlashProgrammer with argument lists that are wrong or ask only for help, and checks
 * the exit value and the text captured from stdout and stderr. Capture is switched on before each
 * test, and AltSystem.reset runs after each one. The run helper asserts the exit value and hands
 * back stderr, so each test only has to check the message.
 */
package com.torrazo.nios2flashprogrammer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.utilities.AltSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The usage, and option mistakes reported before any hardware is touched: exit 2 for those that
 * processArgs finds, 0 for an unknown option or a missing value, which end the run early.
 */
class OptionsTest {
   @BeforeEach
   void capture() {
      AltSystem.setStdOutCapture(true, false);
      AltSystem.setStdErrCapture(true, false);
   }

   @AfterEach
   void reset() {
      AltSystem.reset();
   }

   /**
    * The run is complete once the constructor returns, since getRetValue is the only thing read
    * afterwards; everything captured on stderr is then returned.
    */
   private static String run(int expected, String... args) {
      assertEquals(expected, new Nios2FlashProgrammer(args).getRetValue());
      return AltSystem.getStdErrText();
   }

   @Test
   void helpPrintsTheUsage() {
      run(Nios2FlashProgrammer.SUCCESS, "--help");
      String usage = AltSystem.getStdOutText();
      assertTrue(usage.contains("Usage: nios2-flash-programmer"), usage);
      assertTrue(usage.contains("-b, --base=<value>"), usage);
      // The last test passes the SOF with -s, so the usage must not also list -s for --silent.
      assertFalse(usage.contains("-s, --silent"), "-s is --sof's alone");
      assertTrue(usage.contains("relocated at a higher"), usage);
   }

   @Test
   void eachMistakeIsReported() {
      // Each call leaves out or spoils one required piece in turn: the SOF, the base, the input
      // file, and then an EPCS base other than zero.
      assertTrue(run(2, "--base=0", "x.flash").contains("No SOF file specified"));
      assertTrue(run(2, "--sof=a.sof", "x.flash").contains("No flash base specified"));
      assertTrue(run(2, "--sof=a.sof", "--base=0").contains("Input file required when programming flash"));
      assertTrue(run(2, "--sof=a.sof", "--epcs", "--base=0x100", "x.flash")
         .contains("In EPCS mode, the flashBase must be zero"));
      // --relocate together with --erase still needs an input file.
      assertTrue(run(2, "--sof=a.sof", "--base=0", "--relocate", "--erase").contains("Input file required"));
      // A base that does not parse as a number is reported as though no base had been given.
      assertTrue(run(2, "--sof=a.sof", "--base=zz", "x.flash").contains("No flash base specified"));
      // A cable name that opens with a quote but never closes it is refused.
      assertTrue(run(2, "--sof=a.sof", "--base=0", "--cable='USB-Blaster", "x.flash")
         .contains("Cable name starts with a quote, but doesn't end with one"));
   }

   @Test
   void anUnknownOptionOrAMissingValueEndsTheRunBeforeAnythingRuns() {
      // Had the run gone on, the missing x.flash would end it with INPUT_ERROR.
      assertTrue(run(0, "--sof=a.sof", "--base=0", "--bogus", "x.flash").contains("Unknown option: --bogus"));
      // --sof followed by another option counts as having no value, and the usage is printed to
      // stdout as well.
      assertTrue(run(0, "--sof", "--base=0", "x.flash").contains("Option --sof requires a value"));
      assertTrue(AltSystem.getStdOutText().contains("Usage: nios2-flash-programmer"));
   }

   @Test
   void anUnreadableInputFileEndsTheRunWithAnInputError() {
      // The short -s and a --base given as a separate word are both accepted, and then reading the
      // input path fails.
      String err = run(Nios2FlashProgrammer.INPUT_ERROR, "-s", "a.sof", "--base", "0x0", "--input=/no/such/file.flash");
      assertTrue(err.contains("Unable to read input-data from: /no/such/file.flash"), err);
   }
}
