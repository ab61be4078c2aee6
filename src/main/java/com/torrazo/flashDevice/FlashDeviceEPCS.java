/*
 * Drives an EPCS serial configuration device entirely through 'X' pass-through packets: the
 * command bytes go out as the payload, and the reply payload, checked to be the same length,
 * carries what the device clocked back, with the answer in its last byte. open must run first. It
 * sets the byte widths and command-set code, identifies the part to build a one-region block map,
 * and then clears write protection. Unprotect and erase both follow write-enable, command, then
 * polling the status register until the write-in-progress bit clears. offsetPastConfig reads the
 * bit-reversed header at offset 0 to find how many bytes the stored design occupies.
 */
package com.torrazo.flashDevice;

import com.torrazo.utilities.Unsigned;

/* EPCS serial configuration device, driven through pass-through ('X')
 * commands of the flash monitor.  Data read back from the device is
 * bit-reversed byte by byte (see readReversed).
 */

public class FlashDeviceEPCS extends FlashDevice {

  static final int EPCS_COMMAND_SET_CODE = 0xffff;
  static final int EPCS_ERASE_TIMEOUT_MILLISECONDS = 4000;
  static final int EPCS_WRITE_TIMEOUT_MILLISECONDS = 20;

  // EPCS uses these flash commands:
  static final byte EPCS_WRITE_STATUS_COMMAND = (byte) 0x01;
  static final byte EPCS_WRITE_COMMAND = (byte) 0x02;
  static final byte EPCS_READ_COMMAND = (byte) 0x03;
  static final byte EPCS_READ_STATUS_COMMAND = (byte) 0x05;
  static final byte EPCS_WRITE_ENABLE_COMMAND = (byte) 0x06;
  static final byte EPCS_ID_COMMAND = (byte) 0xAB;
  static final byte EPCS_ERASE_SECTOR_COMMAND = (byte) 0xD8;

  // Other EPCS config / information:
  static final byte EPCS_STATUS_WRITE_IN_PROGRESS_MASK = (byte) 0x01;
  static final byte EPCS1_ID_CODE = (byte) 0x10;
  static final byte EPCS4_ID_CODE = (byte) 0x12;

  /**
   * Error results of offsetPastConfig, negative so a caller can tell them apart from a design
   * size.
   */
  static final int EPCS_ERROR_NO_CONFIG = -1;
  static final int EPCS_READ_FAILED = -2;
  static final int EPCS_NOT_OPEN = -3;

  /* Header size */
  static final int EPCS_HEADER_SIZE = 1024;

  // Constructor:
  public FlashDeviceEPCS(int baseAddress, String devType,
                         FlashmonTargetConnection theTarget) {
    super(baseAddress, devType, theTarget);

    super.setReadFast(false);
    super.setWriteFast(false);
  }

  /**
   * Returns the stored design's size in bytes, taken from the first EPCS_HEADER_SIZE bytes at
   * offset 0, or a negative error code; 0 comes back when the header holds no design-size record.
   */
  public int offsetPastConfig() {
    if (!checkOpen()) {
      return EPCS_NOT_OPEN;
    }

    byte[] buf = new byte[EPCS_HEADER_SIZE];
    if (!readReversed(buf, 0)) {
      return EPCS_READ_FAILED;
    }

    return getDesignSize(buf);
  }

  public boolean open() {

    // These are assigned before buildBlockMap sends the first command, because every packet built
    // for this device reads its command-set code and byte widths when it is constructed, and the
    // ack is checked against them.
    this.eraseTimeoutMilliseconds = EPCS_ERASE_TIMEOUT_MILLISECONDS;
    this.physByteWidth = 8;
    this.modeByteWidth = 8;
    this.commandSetCode = EPCS_COMMAND_SET_CODE;

    // Initialize the block map:
    boolean res = buildBlockMap();

    // Unprotect the device:
    if (res) {
      res = unprotectAll();
    }

    return res;
  }

  private boolean unprotectAll() {

    if (!writeEnable()) {
      return false;
    }

    // Preceded by write-enable, as erase is; a status value of 0 leaves no protection bits set.
    if (!(0 < doEPCSCommand(new byte[] { EPCS_WRITE_STATUS_COMMAND,
                                         (byte) 0 }).length)) {
      System.err.println("Error issuing un-protect command to EPCS device.");
      return false;
    }

    // Polled with the erase timeout because the status write also runs on the device's own time.
    return waitForOpFinish(eraseTimeoutMilliseconds, "Unprotect / write-status");
  }

  private boolean writeEnable() {

    if (!(0 < doEPCSCommand(new byte[] {EPCS_WRITE_ENABLE_COMMAND} ).length)) {
      System.err.println("Error: cannot write-enable EPCS device");
      return false;
    }

    return true;
  }

  private boolean buildBlockMap() {

    // The four trailing zero bytes only clock out the reply; the signature arrives in the last
    // byte, which the switch reads.
    byte[] idCommand = new byte[] { EPCS_ID_COMMAND, 0, 0, 0, 0 };
    byte[] deviceID = doEPCSCommand(idCommand);


    if ( !(0 < deviceID.length) ) {
      return false;
    }

    {
      ByteDump theDump = new ByteDump(0, deviceID);
      theDump.setDataItemWidth(1);
    }

    int numSectors = 0;
    int sectorSize = 0;

    // EPCS1 gives 4 × 32 KB = 128 KB and EPCS4 gives 8 × 64 KB = 512 KB; any other ID fails open
    // before it unprotects.
    switch (deviceID[(deviceID.length) - 1]) {
      case EPCS1_ID_CODE: {
        numSectors = 4;
        sectorSize = 32 * 1024;
        break;
      }

      case EPCS4_ID_CODE: {
        numSectors = 8;
        sectorSize = 64 * 1024;
        break;
      }

      default: {
        System.err.println("Unrecognized EPCS device ID: "
                           + deviceID[(deviceID.length) - 1]);
        return false;
      }
    }

    // A single region starting at offset 0 covers the whole device.
    regionMap = new FlashRegion[1];

    regionMap[0] = new FlashRegion(0, numSectors, sectorSize);
    blockMap = FlashRegion.assembleBlockMap(regionMap);

    return true;
  }

  public boolean erase(long offset) {
    if (!checkOpen()) {
      return false;
    }

    if (!writeEnable()) {
      return false;
    }

    // 24-bit address, most significant byte first; e.g. offset 0x012345 sends D8 01 23 45, and
    // offset bits above 23 are dropped.
    byte[] eraseCommand = new byte[] { EPCS_ERASE_SECTOR_COMMAND,
                                       (byte) (((offset >> 16) & 0xFF) >> 0),
                                       (byte) (((offset >> 8) & 0xFF) >> 0),
                                       (byte) (((offset >> 0) & 0xFF) >> 0) };

    if (! (0 < doEPCSCommand(eraseCommand).length)) {
      System.err.println("Error issuing EPCS write-command (to " + offset + ")");
      return false;
    }

    if (! waitForOpFinish(eraseTimeoutMilliseconds, "Erase @" + offset)) {
      return false;
    }

    return true;
  }


  public String getDescription() {
    return "EPCS";
  }

  /**
   * Wraps the bytes in an 'X' packet at offset 0; a failed exchange yields an empty array, never
   * null, so callers test length > 0.
   */
  private byte[] doEPCSCommand(byte[] data) {
    byte[] rv;
    FlashmonProtocolPacket pack = new FlashmonProtocolPacket('X', this, 0, data);
    FlashmonProtocolPacket resp = pack.getResponseFromTarget(theTarget);

    if (null == resp) {
      rv = new byte[] {};
    } else {
      rv = resp.getPayload();
    }


    return rv;
  }

  private boolean waitForOpFinish(int timeoutMilliseconds, String actionString) {
    // The trailing 0 is a dummy byte that clocks out the status register, read from the last reply
    // byte.
    byte[] data = new byte[] { EPCS_READ_STATUS_COMMAND,
                               (byte) 0 };
    boolean finished;
    long elapsedMillis = 0;

    do {

      byte[] statusResp = doEPCSCommand(data);

      if (0 == statusResp.length) {
        System.err.println("Error Reading EPCS Status register");
        return false;
      }

      finished =
          0 == (statusResp[(statusResp.length) - 1] & EPCS_STATUS_WRITE_IN_PROGRESS_MASK);

      if (!finished) {
        // elapsedMillis counts busy polls, each followed by a 1 ms sleep, so with 4000 the call
        // fails on the 4002nd busy read and real elapsed time exceeds the limit by the command
        // round trips.
        if ((elapsedMillis++) > timeoutMilliseconds) {
          System.err.println("Timeout waiting for EPCS operation (" + actionString
                             + ") to complete");
          return false;
        }

        // Sleep for a millisecond
        try {
          Thread.sleep(1);
        } catch (Exception e) {
          System.err.println(e.toString());
          return false;
        }

      }
    } while (!finished);

    return true;
  }

  /**
   * Fills buf from offset via the base-class read with each byte's bit order reversed, e.g. raw
   * 0x56 (0101 0110) becomes 0x6A (0110 1010); buf is untouched if the read fails.
   */
  public boolean readReversed(byte[] buf, long offset) {
    
    // "raw" is what we read from memory
    // "buf" is raw with the bits of each byte reversed
    byte[] raw = new byte[buf.length];

    if(!super.read(raw, offset)) {
      return false;
    }
    
    // Reverse the bits of each byte
    for(int i = 0; i < (buf.length); ++i) {
      buf[i] = Unsigned.reverseByte(raw[i]);
    }
    
    return true;
  }

  /**
   * Skips leading 0xFF bytes. At the first other byte, 0x6A marks a record whose bytes i+5..i+8
   * hold a little-endian bit count; anything else ends the scan with 0, as does a buffer of only
   * 0xFF.
   */
  public static int getDesignSize(byte[] buf) {
    int j;
    int i;

    j = 0;
    for (i = 0; i < buf.length; i++) {
      if (0x6A == buf[i]) {
        int byteIndex = i + 8;
        // Starts at i+8, the most significant byte, shifting left after each, so i+5 ends up as
        // the low byte.
        j |= Unsigned.toInt(buf[byteIndex--]);
        j <<= 8;
        j |= Unsigned.toInt(buf[byteIndex--]);
        j <<= 8;
        j |= Unsigned.toInt(buf[byteIndex--]);
        j <<= 8;
        j |= Unsigned.toInt(buf[byteIndex--]);
        // data-section size is the design size in bits. Convert to
        // bytes and round up so that
        // we do not accidentally snip an extra byte at the end
        // (left partial byte is OK, but not
        // valid as a full byte)
        j += 7;
        // Rounds up, e.g. 65537 bits gives (65537 + 7) / 8 = 8193 bytes.
        j /= 8;
        break;
      } else if (-1 != buf[i]) {
        break;
      }
    }
    return j;
  }

}
