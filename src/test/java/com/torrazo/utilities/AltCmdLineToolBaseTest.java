/*
 * Exercises AltCmdLineToolBase through a minimal subclass. runTheTool parses a command line and
 * returns 0 or 1, and the tests then inspect the captured output, the log text and the per-message
 * counts. Help is answered before required switches are checked, mistakes are counted by kind, and
 * a valid line is logged as one Info message. In XML streaming mode, messages are written and read
 * back one per line.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.utilities.AltCmdLineToolBase.Msgs;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AltCmdLineToolBaseTest {
   static class SampleTool extends AltCmdLineToolBase {
      enum Switches {
         E_NAME, E_COLOR, E_DEFINE,
      }

      SampleTool() {
         // The tests read everything back through getOutputText and getLogText, so nothing needs
         // to be echoed.
         setEchoToConsole(false);
      }
   }

   @Test
   void helpIsAnsweredBeforeValidationWithTheHelpSetsAsked() {
      SampleTool tool = new SampleTool();
      // --name is required, yet --help on its own returns 0, because help is handled before
      // validation.
      assertEquals(0, tool.runTheTool("--help"));
      String help = tool.getOutputText();
      assertTrue(help.contains("Usage: sample --name=<value>"), help);
      assertTrue(help.contains("--color=<red|green>"), help);
      assertTrue(help.contains("--help[=<value>]"), help);
      assertTrue(help.contains("SAMPLE v1.0\n-----------\nGreets someone."), help);
      // Expert-only switches such as --jvm-max-heap-size are left out of the plain help.
      assertFalse(help.contains("jvm-max-heap-size"), help);

      SampleTool expert = new SampleTool();
      // Asking for the expert help set adds those switches.
      assertEquals(0, expert.runTheTool("--help=expert"));
      assertTrue(expert.getOutputText().contains("--jvm-max-heap-size=<value>"));
   }

   @Test
   void mistakesAreLoggedCountedAndFailValidation() {
      SampleTool tool = new SampleTool();
      // This one line carries five separate mistakes: --name is absent, --bogus is unknown, blue
      // is outside the choices, --color is given twice, and the second --color has no value.
      assertEquals(1, tool.runTheTool("--bogus", "--color=blue", "--color"));
      assertEquals(1, tool.getErrorCount(Msgs.MISSING_REQUIRED_SWITCH));
      assertEquals(1, tool.getErrorCount(Msgs.REPEATED_SWITCH));
      assertEquals(1, tool.getErrorCount(Msgs.UNRECOGNIZED_SWITCH));
      assertEquals(1, tool.getErrorCount(Msgs.UNKNOWN_SWITCH_VALUE));
      assertEquals(1, tool.getErrorCount(Msgs.MISSING_SWITCH_VALUE_WITH_CHOICES));
      // The total is the sum of the five kinds, each counted once.
      assertEquals(5, tool.getErrorCount());
      String log = tool.getLogText();
      assertTrue(log.contains("Error: Missing required switch --name"), log);
      assertTrue(log.contains("Error: Unrecognized switch --bogus"), log);
      assertTrue(log.contains("Error: Switch --color has an unknown value blue; it takes one of [red, green]"), log);

      SampleTool lenient = new SampleTool();
      // Lowering unrecognized switches to a warning lets the run succeed, and the mistake is
      // counted as a warning instead of an error.
      lenient.setUnrecognizedSwitchSeverity(java.util.logging.Level.WARNING);
      assertEquals(0, lenient.runTheTool("--name=Ann", "--bogus"));
      assertEquals(1, lenient.getWarningCount(Msgs.UNRECOGNIZED_SWITCH));

      SampleTool keyValue = new SampleTool();
      // --define takes key=value, so a bare word with no = is refused.
      assertEquals(1, keyValue.runTheTool("--name=Ann", "--define=novalue"));
      assertEquals(1, keyValue.getErrorCount(Msgs.MISSING_KEYVALUE_SWITCH_VALUE));
   }

   @Test
   void aValidCommandLineIsActedOnAndLoggedAsXml() {
      SampleTool tool = new SampleTool();
      tool.setLoggerXml(true);
      // --COLOR=Red still matches; the logged command shows the switch as --color but keeps the
      // value Red as written.
      assertEquals(0, tool.runTheTool("--name=Ann", "--COLOR=Red"));
      assertEquals("Ann", tool.getSwitch(SampleTool.Switches.E_NAME));
      assertEquals(1, tool.getInfoCount());
      String line = tool.getLogText().trim();
      // The time attribute differs on every run, so the pattern only requires it to be present.
      assertTrue(line.matches("<message time=\"[^\"]+\" level=\"Info\" problem=\"Command: sample --name=Ann --color=Red\"/>"), line);
   }

   @Test
   void xmlStreamingMessagesGoOutOneALineAndAreReadBack() throws Exception {
      SampleTool tool = new SampleTool();
      tool.setXmlStreaming(true);
      AltNode out = new AltNode("progress");
      out.setValue("step", "1 > 0 & \"done\"\nnext");
      tool.writeXmlStreamingMessage(out);
      String written = tool.getOutputText();
      // The newline inside the value must be escaped, so the only newline in the output is the one
      // after />.
      assertTrue(written.endsWith("/>\n") && written.indexOf('\n') == written.length() - 1, written);

      // This keeps the process's standard input out of the reads, so only the text passed to write
      // is parsed.
      AltSystem.setIncludeStdInOnRead(false);
      try {
         // The message is placed between a line that is not XML and an unfinished element, and
         // only the complete message is counted.
         tool.write("noise\n" + written + "<half");
         assertEquals(1, tool.getXmlStreamingMessageCount());
         AltNode in = tool.readXmlStreamingMessage();
         // The round trip keeps the attribute value intact, including <, >, &, quotes and the
         // newline.
         assertEquals(AltNodeXML.toXmlString(out, ""), AltNodeXML.toXmlString(in, ""));
         // The trailing "<half" never completes, so no further message is returned.
         assertEquals(null, tool.readXmlStreamingMessage());
      } finally {
         AltSystem.reset();
      }
   }

   @Test
   void eventsReachEveryListener() {
      SampleTool tool = new SampleTool();
      final List<String> seen = new ArrayList<String>();
      // Each event is recorded as type=arg so the check sees both fields.
      tool.addEventListener(event -> seen.add(event.getType() + "=" + event.getArg()));
      tool.fireEvent("done", 3);
      assertEquals("[done=3]", seen.toString());
   }
}
