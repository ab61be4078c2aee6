package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrazo.utilities.FileUtilities.AlteraIpException;
import com.torrazo.utilities.FileUtilities.IpError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and writing protected files against the stand-in IP-encryption library (stubs/), which
 * refuses every encrypted read and every write for want of a licence; and finding that library
 * under QUARTUS_ROOTDIR.
 * The order matters: the loader test loads the library first, and after the first encrypted file
 * every read goes through the library.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProtectedFilesTest {
   @Test
   @Order(1)
   void theLibraryIsLoadedFromTheToolsBinDirectory() {
      File binDir = new File(System.getenv(QuartusPlatform.QUARTUS_ROOTDIR), "linux64");
      assertEquals(binDir, AltLibraryLoader.getQuartusBinDir());
      final List<String> loaded = new ArrayList<String>();
      new AltLibraryLoader() {
         @Override
         protected void load(String filename) {
            loaded.add(filename);
            System.load(filename);
         }
      }.loadLibraries("sld_filejni");
      assertEquals(Arrays.asList(new File(binDir, "libsld_filejni.so").getPath()), loaded);
   }

   @Test
   @Order(2)
   void plainFilesAreReadAndProtectedOnesNeedALicence(@TempDir Path tmp) throws Exception {
      File plain = Files.writeString(tmp.resolve("plain.v"), "module top;\nendmodule\n").toFile();
      FileUtilities.FileContents contents = FileUtilities.readFile(plain);
      assertEquals("module top;\nendmodule\n", contents.getText());
      assertFalse(contents.isEncrypted());

      File encrypted = Files.write(tmp.resolve("ip.v"), new byte[] {(byte) 0x8B, 0x13, (byte) 0x9C, 0x2F, 1, 2, 3, 4}).toFile();
      AlteraIpException refused = assertThrows(AlteraIpException.class, () -> FileUtilities.readFile(encrypted));
      assertEquals(IpError.NO_LICENSE, refused.getCode());

      OutputStreamEncryptingFilter filter = new OutputStreamEncryptingFilter(new ByteArrayOutputStream(), Arrays.asList(plain));
      filter.write("secret".getBytes());
      refused = assertThrows(AlteraIpException.class, filter::close);
      assertEquals(IpError.NO_LICENSE, refused.getCode());
   }
}
