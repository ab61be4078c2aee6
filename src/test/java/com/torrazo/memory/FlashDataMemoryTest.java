/*
 * Exercises FlashDataMemory and SrecordMemory through real files in a temporary directory. The
 * first test writes blocks with a header and reads them back, the second reads a headerless
 * S-record file at an offset, and the third checks that bad content is refused with an
 * RWMemoryException. Each read builds a fresh instance, so nothing is shared between writing and
 * reading.
 */
package com.torrazo.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlashDataMemoryTest {
   @Test
   void aFlashFileIsWrittenAndReadBack(@TempDir Path tmp) throws Exception {
      byte[] code = new byte[100];
      for (int i = 0; i < code.length; i++)
         code[i] = (byte) (i * 7);
      FlashDataMemory out = new FlashDataMemory(0x1000, 0x1FFFF, "boot", "ext_flash", FlashDataMemory.FLASH_DESIGN);
      assertNull(out.add(0x1010, code));
      // This block starts at 0x1010 + 100 = 0x1074, right where the first ends, so the read-back
      // file holds it joined to the first.
      assertNull(out.add(0x1010 + code.length, new byte[] {1, 2}));
      // Not contiguous with the others, so it stays a separate block.
      assertNull(out.add(0x1800, new byte[] {9}));
      String file = tmp.resolve("boot.flash").toString();
      assertTrue(out.write(file));
      assertTrue(Files.readAllLines(Path.of(file)).get(0).startsWith("S0"));

      FlashDataMemory in = new FlashDataMemory("input data");
      assertTrue(in.read(file));
      assertEquals("ext_flash", in.getDesignator());
      assertEquals(FlashDataMemory.FLASH_DESIGN, in.getType());
      assertEquals(0x1000, in.base());
      assertEquals(0x1FFFF, in.end());
      // 100 + 2 + 1 bytes were added, giving 103.
      assertEquals(103, in.estimateSize());
      // The iterator yields segment keys, which are then passed to getAddr and get.
      Iterator it = in.iterator();
      Object first = it.next();
      assertEquals(0x1010, in.getAddr(first));
      // 100 + 2 joined bytes; the first 100 must still equal the code array.
      assertEquals(102, in.get(first).length);
      assertArrayEquals(code, java.util.Arrays.copyOf(in.get(first), 100));
      assertEquals(0x1800, in.getAddr(it.next()));
   }

   @Test
   void aFileWithoutHeaderIsBinaryDataAddedToItsBase(@TempDir Path tmp) throws Exception {
      File file = tmp.resolve("plain.srec").toFile();
      // One S1 record carrying AA BB at 0x0010; its checksum is 0x85 because 05+00+10+AA+BB =
      // 0x17A, and the complement of its low byte 0x7A is 0x85.
      Files.writeString(file.toPath(), "S1050010AABB85\nS9030000FC\n");
      SrecordMemory mem = new SrecordMemory(0, 0xFFFF, "plain");
      // The offset 0x100 moves the record's address 0x0010 to 0x110.
      mem.read(file.getPath(), 0x100);
      assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, mem.get(0x110L, 2));
      FlashDataMemory data = new FlashDataMemory("input data");
      data.read(file.getPath());
      // With no header, the data is typed as binary.
      assertEquals(FlashDataMemory.FLASH_BINARY, data.getType());
   }

   @Test
   void malformedFilesAreRejectedWithFileAndLine(@TempDir Path tmp) throws Exception {
      File badSum = tmp.resolve("bad.flash").toFile();
      Files.writeString(badSum.toPath(), "S1050010AABB85\nS1050010AABB86\n");
      RWMemoryException e = assertThrows(RWMemoryException.class, () -> new FlashDataMemory("x").read(badSum.getPath()));
      assertTrue(e.getMessage().contains("bad.flash:2: bad S-record checksum"), e.getMessage());

      File garbage = tmp.resolve("garbage.flash").toFile();
      Files.writeString(garbage.toPath(), "S1050010AABB85\nhello\n");
      e = assertThrows(RWMemoryException.class, () -> new FlashDataMemory("x").read(garbage.getPath()));
      assertTrue(e.getMessage().contains("garbage.flash:2: malformed"), e.getMessage());

      SrecordMemory headerOnly = new SrecordMemory(0, 0, null);
      // A header without colons cannot be split into fields.
      headerOnly.setHeader("noColonHere");
      File noColon = tmp.resolve("nocolon.flash").toFile();
      headerOnly.write(noColon.getPath());
      e = assertThrows(RWMemoryException.class, () -> new FlashDataMemory("x").read(noColon.getPath()));
      assertEquals("Malformed FLASH file header", e.getMessage());

      // This colon-separated header must also be refused.
      headerOnly.setHeader("cfi:01:0000000000:0000FFFF");
      headerOnly.write(noColon.getPath());
      assertThrows(RWMemoryException.class, () -> new FlashDataMemory("x").read(noColon.getPath()));

      // A missing file also surfaces as an RWMemoryException.
      assertThrows(RWMemoryException.class, () -> new FlashDataMemory("x").read(tmp.resolve("none.flash").toString()));
   }
}
