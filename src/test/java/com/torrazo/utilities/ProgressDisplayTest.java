/*
 * Swaps System.out for a buffer, lets ProgressDisplay print through done, and then parses the
 * seconds between the last "(" and " sec" to check they are under a minute.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ProgressDisplayTest {
   @Test
   void doneShowsTheSecondsSinceTheDisplayWasMade() {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try {
         ProgressDisplay display = new ProgressDisplay("Erasing");
         display.set(50);
         display.done();
      } finally {
         // System.out is restored even if the display throws.
         System.setOut(out);
      }
      String text = printed.toString();
      double seconds = Double.parseDouble(text.substring(text.lastIndexOf('(') + 1, text.indexOf(" sec")));
      assertTrue(seconds < 60, text);
   }
}
