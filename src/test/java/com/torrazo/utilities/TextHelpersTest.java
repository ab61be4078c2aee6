/*
 * Exercises text helpers: Tcl list and map splitting and quoting, CSV row parsing, HDL-legal
 * unique names, expression simplifying, Version hashing and rewriting a file only when its content
 * changes.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.utilities.csv.CSVParser;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextHelpersTest {
   @Test
   void tclListsMapsAndQuoting() {
      assertEquals("[a, b c, d {e}]", TclUtilities.splitTclList("a {b c} \"d {e}\"").toString());
      // An unbalanced brace yields null rather than a partial list.
      assertNull(TclUtilities.splitTclList("a {b"));
      assertEquals("{k1=v1, k2=v 2}", TclUtilities.splitTclMap("k1 v1 k2 {v 2}").toString());
      // An odd word count leaves a key without a value, so the result is null.
      assertNull(TclUtilities.splitTclMap("k1 v1 k2"));
      // The dollar sign is backslash-escaped and the newline becomes the two characters \n, all
      // inside double quotes.
      assertEquals("\"a\\$b\\n\"", TclUtilities.tclQuote("a$b\n"));
      // An empty element must still appear, written as {}.
      assertEquals("a {b c} {}", TclUtilities.stringArrayToTclList(new String[] {"a", "b c", ""}));
   }

   @Test
   void csvRowsKeepQuotedSeparators() throws Exception {
      CSVParser parser = new CSVParser(new StringReader("name,value\n\"a, b\", 2\n"));
      assertEquals("[name, value]", parser.getNextRow().toString());
      // The printed list joins cells with ", ", so this text is the quoted cell "a, b" followed by
      // "2" with its leading blank dropped.
      assertEquals("[a, b, 2]", parser.getNextRow().toString());

      parser = new CSVParser(new StringReader("a,b,\nc, \nd\n"));
      assertEquals("[a, b, ]", parser.getNextRow().toString());
      // A lone blank cell prints as nothing, since " " would show as two spaces after the comma.
      assertEquals("[c, ]", parser.getNextRow().toString());
      assertEquals("[d]", parser.getNextRow().toString());
   }

   @Test
   void hdlNamesAreMadeLegalAndUnique() {
      NameDecorator decorator = new NameDecorator();
      decorator.avoidName("Data");
      // The pieces are lowercased and joined by an underscore.
      assertEquals("data_in", decorator.getSafeName("Data", "In"));
      // The underscores collapse to the same data_in base, which is taken, so the suffix _1 is
      // added.
      assertEquals("data_in_1", decorator.getSafeName("data__", "in"));
      // Repeating the first inputs returns the first name again.
      assertEquals("data_in", decorator.getSafeName("Data", "In"));
      assertEquals("id9abc", NameDecorator.makeHdlLegal("9abc"));
      assertEquals("id9", NameDecorator.makeHdlLegal("_9"));
      // Runs of hyphens and underscores shrink to one underscore and are trimmed from both ends.
      assertEquals("a_b", NameDecorator.makeHdlLegal("-_a_-_b_-"));
      // When nothing is left, the fallback "name" is used.
      assertEquals("name", NameDecorator.makeHdlLegal("-_"));
      assertFalse(NameDecorator.isLegalHdlName("_x"));
      // Reserving a name that differs only in case from one already known must fail.
      assertThrows(RuntimeException.class, () -> decorator.avoidName("DATA"));
   }

   @Test
   void expressionsSimplifiedAndFilesWrittenOnlyWhenChanged(@TempDir Path tmp) throws Exception {
      assertEquals("w+6", Utilities.simplify("w+1-1 +4", 2));
      assertEquals("7", Utilities.simplify("3+4", 0));
      // Version needs equals and hashCode that agree, so an equal new instance is found in a
      // HashSet.
      assertTrue(new java.util.HashSet<>(java.util.List.of(new Utilities.Version(2, 5))).contains(new Utilities.Version(2, 5)));

      File file = tmp.resolve("out.txt").toFile();
      Utilities.writeFileIfChanged(file.getPath(), "text");
      // Setting a known old timestamp shows whether the next identical write touches the file.
      assertTrue(file.setLastModified(1000));
      Utilities.writeFileIfChanged(file.getPath(), "text");
      assertEquals(1000, file.lastModified());
      // New content differs, so this time the file is rewritten.
      Utilities.writeFileIfChanged(file.getPath(), "more");
      assertEquals("more", new String(Files.readAllBytes(file.toPath())));
   }
}
