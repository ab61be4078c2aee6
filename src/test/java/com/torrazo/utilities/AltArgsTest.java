/*
 * Checks AltArgs: describedArgs declares four switches and then parses the given argument list.
 * The tests read back switch values, positional arguments, the arguments nothing consumed, and the
 * generated help text.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AltArgsTest {
   /**
    * The switch named "1" is the first positional argument, which the help shows as <1st arg
    * file>; "level" defaults to "0x10" and can also be given as --depth.
    */
   private static AltArgs describedArgs(String... argv) {
      AltArgs args = new AltArgs();
      args.setToolName("copier");
      args.addSwitch("output-file", "o", AltArgs.ESwitchKind.FILE, true, true, true, null);
      args.addSwitch("verbose", "v", AltArgs.ESwitchKind.BOOLEAN, false, false, false, null);
      args.addSwitch("level", null, AltArgs.ESwitchKind.INTEGER, false, true, false, "0x10")
         .setAliases(Arrays.asList("depth"));
      args.addSwitch("1", null, AltArgs.ESwitchKind.FILE, true, true, false, null);
      args.setArgv(argv);
      return args;
   }

   @Test
   void switchesShortNamesAliasesAndPositionalArgumentsAreParsed() {
      // The long name matches even written with capitals and an underscore. "# comment" is neither
      // positional nor unused, and after "--" even "-literal" counts as positional.
      AltArgs args = describedArgs("--Output_File", "out.bin", "-v", "in.bin", "# comment", "--depth=7",
         "--", "-literal");
      assertEquals("out.bin", args.getSwitch("output-file"));
      assertTrue(args.getSwitchBoolean("verbose", false));
      assertEquals(7, args.getSwitchInt("level", 0));
      assertArrayEquals(new String[] {"in.bin", "-literal"}, args.getPositionalArguments());
      // The result is null, not an empty string, when every argument was used.
      assertNull(args.getUnusedArguments());
   }

   @Test
   void defaultsSystemPropertiesAndUnreadArgumentsFillTheGaps() {
      AltArgs args = describedArgs("--output-file", "-x", "--extra=1");
      // -x is not taken as the value of --output-file, and the switch then reads as "_".
      assertEquals("_", args.getSwitch("output-file"));
      // The default string "0x10" is parsed as hex, giving 16.
      assertEquals(16, args.getSwitchInt("level", 0));
      assertEquals("fallback", args.getSwitch("missing", "fallback"));
      System.setProperty("altargs.test.color", "red");
      try {
         // Once this is enabled, a name that matches no switch falls back to the Java system
         // property of that name.
         args.useSystemProperties(true);
         assertEquals("red", args.getSwitch("altargs.test.color"));
      } finally {
         System.clearProperty("altargs.test.color");
      }
      // Arguments that no switch claimed come back in their original order, joined by ", ".
      assertEquals("-x, --extra=1", args.getUnusedArguments());
      // level passes this check, while output-file, whose value came out as "_", fails it.
      assertTrue(args.validateSwitch("level", true, true));
      assertTrue(!args.validateSwitch("output-file", true, true));
   }

   @Test
   void helpTextShowsUsageOptionsAndWrappedDetails() {
      AltArgs args = describedArgs();
      args.addHelp("Copies a file.");
      args.addSwitchHelp("verbose", "Prints <b>every</b> step.");
      String help = args.getHelpText();
      assertTrue(help.contains("Usage: copier --output-file=<file> <file>"), help);
      assertTrue(help.contains("-o, --output-file=<file>"), help);
      assertTrue(help.contains("--level=<integer>"), help);
      assertTrue(help.contains("<1st arg file>"), help);
      assertTrue(help.contains("COPIER\n------\nCopies a file."), help);
      // The <b> tags are dropped and their text is upper-cased, and the entry is marked Optional.
      assertTrue(help.contains("     Optional. Prints EVERY step."), help);
      // With indent 2 and width 10, "  bbbbbbbb" fills exactly 10 columns, so neither neighbouring
      // word fits beside it; no newline follows the last line.
      assertEquals("  aaaa\n  bbbbbbbb\n  cc", AltArgs.wrapStringNoCr("aaaa bbbbbbbb cc", 2, 10));
   }
}
