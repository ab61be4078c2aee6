/*
 * Checks SegmentedMemory's rules on how added byte ranges become segments, how reads may span
 * touching segments, and how bounds are enforced. Each test builds its own memory with fixed
 * bounds, and the hex counts in the assertions follow directly from the ranges that were added.
 */
package com.torrazo.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

/** The rules FlashBlockMemory relies on: one segment per erase block, copied on add. */
class SegmentedMemoryTest {
   private static byte[] filled(int length, int value) {
      byte[] bytes = new byte[length];
      java.util.Arrays.fill(bytes, (byte) value);
      return bytes;
   }

   @Test
   void touchingBlocksStaySeparateAndOverlapsMerge() {
      SegmentedMemory mem = new SegmentedMemory(0, 0x2FF);
      byte[] block0 = filled(0x100, 0xFF);
      assertNull(mem.add(0, block0));
      // Touching block 0 end to end does not join it: two segments remain.
      assertNull(mem.add(0x100, filled(0x100, 0xFF)));
      assertEquals(2, mem.getNumSegments());

      // Writing inside block 0 keeps the segment count and length, and leaves the caller's array
      // unchanged.
      assertNull(mem.add(0x80, new byte[] {1, 2}));
      assertEquals((byte) 0xFF, block0[0x80], "added bytes are copied, not kept");
      assertEquals(2, mem.getNumSegments());
      assertEquals(0x100, mem.get(Long.valueOf(0)).length);

      assertNull(mem.add(0x250, filled(0x10, 3)));
      // 0x240..0x25F covers the earlier 0x250..0x25F, so the two merge into one 0x20-byte segment.
      assertNull(mem.add(0x240, filled(0x20, 4)));
      assertEquals(3, mem.getNumSegments());
      assertArrayEquals(filled(0x20, 4), mem.get(0x240, 0x20));

      Iterator it = mem.iterator();
      assertEquals(0, mem.getAddr(it.next()));
      assertEquals(0x100, mem.getAddr(it.next()));
      assertEquals(0x240, mem.getAddr(it.next()));
      // 0x100 + 0x100 + 0x20 bytes held.
      assertEquals(0x220, mem.total());
      // The region 0x1F0..0x24F holds 0x10 bytes before 0x200 and 0x10 bytes from 0x240.
      assertEquals(0x20, mem.howManyBytesSpecifiedInRegion(0x1F0, 0x60));
   }

   @Test
   void readsSpanTouchingSegmentsButNeedEveryByteHeld() {
      SegmentedMemory mem = new SegmentedMemory(0, 0x2FF);
      mem.add(0, filled(0x100, 1));
      mem.add(0x100, filled(0x100, 2));
      byte[] across = mem.get(0xF0, 0x20);
      assertEquals(1, across[0x0F]);
      assertEquals(2, across[0x10]);
      // Reading from 0xF0 with no length runs to the end of the touching run at 0x200, giving
      // 0x110 bytes.
      assertEquals(0x110, mem.get(0xF0L).length);
      // 0x1F0..0x20F reaches past 0x1FF into unheld bytes, so nothing is returned.
      assertNull(mem.get(0x1F0, 0x20));
      assertNull(mem.get(0x200L));
      assertTrue(mem.has(0x1FF));
      assertFalse(mem.has(0x200));
   }

   @Test
   void bytesOutsideTheBoundsAreRefusedWhole() {
      SegmentedMemory mem = new SegmentedMemory(0x100, 0x1FF);
      byte[] tooLong = filled(0x10, 0);
      // 0x1F8 + 0x10 ends beyond 0x1FF, so the whole array is handed back and nothing is stored.
      assertSame(tooLong, mem.add(0x1F8, tooLong));
      assertTrue(mem.isEmpty());
      // Only 0x1F8..0x1FF lies inside the bounds: 8 bytes.
      assertEquals(8, mem.intersection(0x1F8, 0x10));
      assertEquals(0x100, mem.intersection(0, 0x1000));
      assertEquals(0, mem.intersection(0x200, 4));
   }
}
