/*
 * Runs Nios2FlashProgrammer end to end against the flash image held in the file named by
 * JTAG_STUB_FLASH, then reads that file back to see what the run left there. Before each test a
 * fresh all-0xFF image and a one-byte SOF are written, and the inputs are built as FlashDataMemory
 * files. The run helper appends --sof to every argument list, so each test passes only the flash
 * options.
 */
package com.torrazo.nios2flashprogrammer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.flashDevice.FlashDeviceEPCS;
import com.torrazo.memory.FlashDataMemory;
import com.torrazo.utilities.AltSystem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Programming, erasing and checking CFI and EPCS flash, and the failures a run reports, against
 * the stand-in board (stubs/): the flash is the file JTAG_STUB_FLASH names, 8 erase blocks of
 * 64 KiB.
 */
class ProgrammingTest {
   /**
    * Every image layFlash writes has this length, 524288 bytes. The oversize case places 8 bytes
    * at FLASH_SIZE - 4 so that 4 of them fall past the end.
    */
   private static final int FLASH_SIZE = 512 * 1024;
   /**
    * This is read once, when the class loads, so the variable must be set; Path.of throws if
    * getenv returns null.
    */
   private static final Path FLASH = Path.of(System.getenv("JTAG_STUB_FLASH"));

   @TempDir
   Path tmp;
   private String sof;

   @BeforeEach
   void setUp() throws Exception {
      // A one-byte file is written so that the SOF path exists; the failure test shows that a
      // missing SOF ends the run.
      sof = Files.write(tmp.resolve("design.sof"), new byte[] {1}).toString();
      // Starting from all 0xFF means every byte reads as erased until the test changes it.
      layFlash((byte) 0xFF);
      AltSystem.setStdOutCapture(true, false);
      AltSystem.setStdErrCapture(true, false);
   }

   @AfterEach
   void reset() {
      AltSystem.reset();
   }

   private static void layFlash(byte value) throws Exception {
      byte[] flash = new byte[FLASH_SIZE];
      Arrays.fill(flash, value);
      Files.write(FLASH, flash);
   }

   private static byte[] flash() throws Exception {
      return Files.readAllBytes(FLASH);
   }

   /**
    * Byte i is i*seed + 7, cut to 8 bits. For example, seed 3 gives 7, 10, 13 and so on, so a copy
    * placed at the wrong offset does not match.
    */
   private static byte[] pattern(int length, int seed) {
      byte[] bytes = new byte[length];
      for (int i = 0; i < length; i++)
         bytes[i] = (byte) (i * seed + 7);
      return bytes;
   }

   /**
    * Builds a FlashDataMemory with one record at addr, writes it under tmp with the given name,
    * and returns the path. "test_flash" is the name the run's success messages repeat.
    */
   private String flashFile(String name, int type, long addr, byte[] data) {
      FlashDataMemory memory = new FlashDataMemory(0, 0xFFFFFF, name, "test_flash", type);
      memory.add(addr, data);
      String file = tmp.resolve(name).toString();
      assertTrue(memory.write(file));
      return file;
   }

   /** A configuration whose header gives its own size, as FlashDeviceEPCS.getDesignSize reads it. */
   private static byte[] configuration(int size) {
      // Starts from a pattern and then sets the header fields that getDesignSize reads: four 0xFF
      // bytes, 0x6A at index 4, and the size in bits, little-endian, in bytes 9 to 12.
      byte[] config = pattern(size, 5);
      Arrays.fill(config, 0, 4, (byte) 0xFF);
      config[4] = 0x6A;
      for (int i = 0; i < 4; i++)
         config[9 + i] = (byte) ((size * 8) >> (8 * i));
      // Checking the header against the code that reads it means a failure here points at the
      // header rather than at programming.
      assertEquals(size, FlashDeviceEPCS.getDesignSize(config));
      return config;
   }

   /**
    * The arguments are copied with --sof appended last, so each run uses the SOF from setUp or
    * whatever path a test has since put in sof.
    */
   private int run(String... args) {
      String[] withSof = Arrays.copyOf(args, args.length + 1);
      withSof[args.length] = "--sof=" + sof;
      return new Nios2FlashProgrammer(withSof).getRetValue();
   }

   @Test
   void cfiFlashIsProgrammedAroundWhatItHeldAndAnIdenticalRunWritesNothing() throws Exception {
      byte[] before = flash();
      // The first 0x100 bytes hold 0x55 so the test can see whether the bytes just before the
      // record survive.
      Arrays.fill(before, 0, 0x100, (byte) 0x55);
      Files.write(FLASH, before);
      // 70000 bytes starting at 0x100 end at 0x11270, which crosses from the first 64 KiB block
      // into the second; that is why 128Kbytes is reported.
      byte[] code = pattern(70000, 3);
      String file = flashFile("code.flash", FlashDataMemory.FLASH_CODE, 0x100, code);

      assertEquals(0, run("--base=0x0", file));
      assertTrue(AltSystem.getStdOutText().contains("Success. Verified 128Kbytes written to test_flash."));
      byte[] after = flash();
      assertArrayEquals(code, Arrays.copyOfRange(after, 0x100, 0x100 + code.length));
      // The 0x55 below the record and the 0xFF above it survive, even though the blocks holding
      // them were programmed.
      assertEquals(0x55, after[0xFF]);
      assertEquals((byte) 0xFF, after[0x100 + code.length]);

      // Running again with the same file, now given through --input, finds nothing to change: no
      // bytes are written and the image stays byte-for-byte the same.
      assertEquals(0, run("--base=0x0", "--input=" + file));
      assertTrue(AltSystem.getStdOutText().contains("Success.  Zero bytes written to test_flash"));
      assertArrayEquals(after, flash());
   }

   @Test
   void epcsCodeFollowsTheConfigurationAndRelocateKeepsItThere() throws Exception {
      byte[] app = pattern(5000, 11);
      // The same data is stored in two records, at 0 and at 8000, so the test can tell whether
      // each keeps its own offset once placed behind the configuration.
      FlashDataMemory twoRecords = new FlashDataMemory(0, 0xFFFFFF, "app.flash", "test_flash", FlashDataMemory.FLASH_CODE);
      twoRecords.add(0, app);
      twoRecords.add(8000, app);
      String appFile = tmp.resolve("app.flash").toString();
      assertTrue(twoRecords.write(appFile));
      // A 100000-byte configuration is programmed first, and its header decides where the code may
      // start.
      assertEquals(0, run("--epcs", flashFile("cfg1.flash", FlashDataMemory.FLASH_DESIGN, 0, configuration(100000))));
      byte[] stored = flash();
      // 0x6A reversed bit by bit is 0x56: 01101010 becomes 01010110.
      assertEquals((byte) 0x56, stored[4], "configuration bytes are stored bit-reversed");
      // Without --relocate the code is placed right after the configuration, so the record at 0
      // lands at 100000 and the one at 8000 lands at 108000.
      assertEquals(0, run("--epcs", appFile));
      assertArrayEquals(app, Arrays.copyOfRange(flash(), 100000, 105000));
      assertArrayEquals(app, Arrays.copyOfRange(flash(), 108000, 113000), "each record keeps its place after the configuration");

      // With --relocate, the code already in flash moves up so that it starts where the larger
      // 150000-byte configuration ends.
      assertEquals(0, run("--epcs", "--relocate", flashFile("cfg2.flash", FlashDataMemory.FLASH_DESIGN, 0, configuration(150000))));
      assertArrayEquals(app, Arrays.copyOfRange(flash(), 150000, 155000));
      // A smaller configuration moves the code down in the same way, to start at 20000.
      assertEquals(0, run("--epcs", "--relocate", flashFile("cfg3.flash", FlashDataMemory.FLASH_DESIGN, 0, configuration(20000))));
      assertArrayEquals(app, Arrays.copyOfRange(flash(), 20000, 25000));
   }

   @Test
   void eraseLeavesEveryByteErasedBeforeAnyProgramming() throws Exception {
      // Starting from all zeros makes any byte the erase missed show up as 0x00.
      layFlash((byte) 0);
      assertEquals(0, run("--base=0", "--erase"));
      byte[] erased = new byte[FLASH_SIZE];
      Arrays.fill(erased, (byte) 0xFF);
      assertArrayEquals(erased, flash());

      layFlash((byte) 0);
      // With an input file as well, the whole device is erased and then only the one byte at
      // 0x70000 is programmed; every other byte stays 0xFF.
      assertEquals(0, run("--base=0", "--erase", flashFile("one.flash", FlashDataMemory.FLASH_CODE, 0x70000, new byte[] {1})));
      System.arraycopy(new byte[] {1}, 0, erased, 0x70000, 1);
      assertArrayEquals(erased, flash());
   }

   @Test
   void checkOnlyRunsLeaveTheFlashAsItWas() throws Exception {
      String file = flashFile("code.flash", FlashDataMemory.FLASH_CODE, 0, pattern(1000, 1));
      byte[] before = flash();
      // Neither --nothing nor --debug, even together with --erase, changes the image, and both
      // runs still exit 0.
      assertEquals(0, run("--base=0", "--nothing", file));
      assertEquals(0, run("--base=0", "--debug", "--erase", file));
      assertArrayEquals(before, flash());
      // The completion message is printed even though nothing was written.
      assertTrue(AltSystem.getStdOutText().contains("Flash programming complete"));
   }

   @Test
   void failuresEndTheRunWithTheirExitCodes() throws Exception {
      String file = flashFile("code.flash", FlashDataMemory.FLASH_CODE, 0, pattern(10, 1));
      // This points sof at a file that was never created.
      sof = tmp.resolve("missing.sof").toString();
      assertEquals(Nios2FlashProgrammer.SOF_DOWNLOAD_ERROR, run("--base=0", file));
      assertTrue(AltSystem.getStdErrText().contains("Unable to download SOF: " + sof));

      // A real SOF is written again so that the later cases fail for their own reasons.
      sof = Files.write(tmp.resolve("design.sof"), new byte[] {1}).toString();
      // 8 bytes at FLASH_SIZE - 4 overrun the end of the flash by 4, and the run reports
      // DATA_ERROR.
      assertEquals(Nios2FlashProgrammer.DATA_ERROR, run("--base=0", flashFile("big.flash", FlashDataMemory.FLASH_CODE, FLASH_SIZE - 4, pattern(8, 1))));
      assertTrue(AltSystem.getStdErrText().contains("Flash file is too large to fit in flash memory"));

      // Replacing the image file with a directory of the same name makes opening the target
      // hardware fail.
      Files.delete(FLASH);
      Files.createDirectory(FLASH);
      try {
         assertEquals(Nios2FlashProgrammer.CONNECTION_ERROR, run("--base=0", file));
         assertTrue(AltSystem.getStdErrText().contains("Error opening target hardware"));
      } finally {
         // This removes the empty directory; the next test's setUp writes the image file again.
         new File(FLASH.toString()).delete();
      }
   }
}
