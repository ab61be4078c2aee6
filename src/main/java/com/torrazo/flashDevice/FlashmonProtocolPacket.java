/*
 * Builds, serializes and exchanges flash-monitor packets with a target, and checks each reply
 * against its request. A request takes its header fields from a FlashDevice, or zeros without one.
 * toBytes lays them out little-endian after the 0xAA start byte. getResponseFromTarget sends the
 * packet, reads one reply into a fresh packet sized by getExpectedPayloadSize, and accepts it only
 * if validateAckPacket finds the lower-case command and matching header fields; any failure in
 * that chain yields null. reSynch recovers a lost stream by echo-testing random byte sequences and
 * then an 'S' handshake, and static flags switch on resynchronizing before each send and
 * diagnostic output.
 */
package com.torrazo.flashDevice;

import com.torrazo.utilities.ProgressDisplay;

import java.util.Random;

/* Flashmon packets on the wire:                                       */
/*                                                                     */
/*     field           #bytes                                          */
/* +------------------------------+                                    */
/* | start-byte            1      |                                    */
/* | command-code           1     |                                    */
/* | flash base-address     4     |                                    */
/* | flash offset/address   4     |                                    */
/* | flash command-set      2     |                                    */
/* | flash phys-byte-width  1     |                                    */
/* | flash mode-byte-width  1     |                                    */
/* | payload-size           4     |                                    */
/* | payload               m      |                                    */
/* +------------------------------+                                    */


public class FlashmonProtocolPacket {

  static final int MAX_PAYLOAD_SIZE = 0x2000; //8192
  /**
   * Upper bound for the doubling sequence lengths tried by lowLevelSynch.
   */
  static final int MAX_PACKET_SIZE = 8292;
  static final int max_retries = 5;

  static boolean cautious = true;

  /**
   * When true, sendToTarget resynchronizes before every packet except 'S'; 'S' is left out because
   * reSynch sends 'S' itself and would otherwise re-enter.
   */
  static boolean alwaysResynch = false;

  /**
   * Prints failure details for reply timeouts and synchronization attempts.
   */
  private static boolean curious = false;

  /**
   * Prints every packet sent and received.
   */
  private static boolean reallyCurious = false;

  private char command;
  
  private long flashBase;
  
  private long flashOffset;
  
  private int flashCommandSet;
  
  private int physByteWidth;
  
  private int modeByteWidth;
  
  private byte[] payload;
  
  /**
   * Payload size from a received header; only the variable-length read path uses it to size the
   * payload.
   */
  private int reportedPayloadSize;

  /**
   * blow only prints, so a command with the wrong arity, or an invalid one reported in init, still
   * yields a packet holding that command.
   */
  public FlashmonProtocolPacket(char p_command) {
    super();

    if (numCommandArgs(p_command) != 0) {
      blow("Not a zero-arg command: \'" + p_command + "\'");
    }
    init(p_command, null, 0, new byte[] {});
  }

  public FlashmonProtocolPacket(char p_command,
                                FlashDevice theFlash) {
    super();

    if (numCommandArgs(p_command) != 1) {
      blow("Not a one-arg command: \'" + p_command + "\'");
    }
    init(p_command, theFlash, 0, new byte[] {});
  }

  public FlashmonProtocolPacket(char p_command,
                                FlashDevice theFlash,
                                long offsetAddr) {
    super();

    if (numCommandArgs(p_command) != 2) {
      blow("Not a two-arg command: \'" + p_command + "\'");
    }
    init(p_command, theFlash, offsetAddr, new byte[] {});
  }

  /**
   * The int becomes a 4-byte little-endian payload, e.g. 256 gives 00 01 00 00; for 'R' this value
   * is read back as the expected reply size.
   */
  public FlashmonProtocolPacket(char p_command,
                                FlashDevice theFlash,
                                long offsetAddr,
                                int payload) {
    super();
    init(p_command, theFlash, offsetAddr, intToBytes(payload));
  }

  public FlashmonProtocolPacket(char p_command,
                                FlashDevice theFlash,
                                long offsetAddr,
                                byte[] payload) {
    super();
    init(p_command, theFlash, offsetAddr, payload);
  }

  private void init(char p_command,
                    FlashDevice theFlash,
                    long offsetAddr,
                    byte[] payload) {
    if (!isCommand(p_command)) {
      blow("Invalid Command \'" + p_command + "\'"); }

    this.command = p_command;
    this.flashOffset = offsetAddr;

    // 0 or null defaults in case no flash context:
    this.flashBase = 0;
    this.flashCommandSet = 0x0000;
    this.physByteWidth = 0;
    this.modeByteWidth = 0;

    this.payload = payload;

    // Without a flash context the header fields stay 0, and the ack must then echo 0 for each.
    if (theFlash != null) {
      this.flashBase = theFlash.getBaseAddress();
      this.flashCommandSet = theFlash.getCommandSetCode();
      this.physByteWidth = theFlash.getPhysByteWidth();
      this.modeByteWidth = theFlash.getModeByteWidth();
    }

  }

  // A negative payloadSize means the size is taken from the received header.
  private boolean readFromTarget( FlashmonTargetConnection theTarget,
                              int timeoutMilliseconds,
                              int payloadSize,
                              ProgressDisplay progressDis,
                              boolean syncSearch) {

    // The header comes from a recursive zero-payload call, then exactly reportedPayloadSize more
    // bytes are read, so the length comes from the reply itself; only the payload read reports
    // progress.
    if (payloadSize < 0) {
      // Variable-length payloads:
      if (!readFromTarget( theTarget, timeoutMilliseconds, 0, null, syncSearch)) {

        System.err.println("Failed to get header for variable-payload packet.");
        return false;
      }

      payload = new byte[reportedPayloadSize];

      if (!theTarget.getBytesWithProgress(payload, progressDis)) {
        System.err.println("Failed to get payload from target.");
        return false;
      }
      return true;
    }

    // get anything, and analyze layout:
    int expectedNumBytes = (getHeaderSize() + payloadSize);

    // Synch-byte search:
    if (syncSearch) {
      // Bytes before 0xAA are thrown away one at a time, each read with the full timeout.
      byte[] syncByte = new byte[1];
      boolean gotSyncByte = false;
      do {
        if (! theTarget.getBytes( syncByte, timeoutMilliseconds, progressDis) ) {
          System.err.println( "Timeout waiting for start-byte" );
          return false;
        }

        if (syncByte[0] == (byte)0xAA) {
          gotSyncByte = true;
        }

      } while(!gotSyncByte);
      
      // We've removed the start-byte, so, accordingly: 
      expectedNumBytes--;
    }

    long startTime_millis =
        System.currentTimeMillis();

    // With payloadSize 0 this is just the header, minus the start byte if it was already consumed.
    byte[] received = new byte[expectedNumBytes];
    
    if (!theTarget.getBytes(received, timeoutMilliseconds, progressDis)) {
      long endTime_millis =
          System.currentTimeMillis();
      if (curious) {
        System.err.print("Failed to get enough bytes in " +
                         timeoutMilliseconds +
                         " milliseconds.");

        System.err.println("Needed " + expectedNumBytes + ".");
        System.err.println("  Actual: " +
                           ((endTime_millis - startTime_millis) + " ms"));
        System.err.println((new ByteDump(0, received)).toString(">   "));

      }
      return false;
    }

    ShrinkingByteArray packetGuts = new ShrinkingByteArray(received);

    // Without a sync search the first byte must be the start byte, so any leading noise fails the
    // read.
    if (!syncSearch) {
      // Syncing is taken care of the easy way when syncSearch is enabled
      if( (byte)0xAA != packetGuts.breakOffNextByte() ) {
        System.err.println("Bad start-byte");
        return false;
      }
    }

    // Fields are decoded little-endian in wire order, each decode consuming its bytes from
    // packetGuts.
    this.command = (char) packetGuts.breakOffNextByte();

    this.flashBase = FlashmonProtocolPacket.getIntFromBytes(packetGuts);
    this.flashOffset = FlashmonProtocolPacket.getIntFromBytes(packetGuts);
    this.flashCommandSet = (int) FlashmonProtocolPacket.getIntFromBytes(packetGuts, 2);
    this.physByteWidth = (int) FlashmonProtocolPacket.getIntFromBytes(packetGuts, 1);
    this.modeByteWidth = (int) FlashmonProtocolPacket.getIntFromBytes(packetGuts, 1);
    this.reportedPayloadSize = (int) FlashmonProtocolPacket.getIntFromBytes(packetGuts, 4);

    // Everything after the 17 remaining header bytes is the payload, so its length follows the
    // size asked for, not reportedPayloadSize.
    this.payload = packetGuts.toBytes();

    if (reallyCurious) {
      System.out.println("Got: " + this.toString());
    }
    return true;
  }

  // Getter methods
  public char getCommand() {

    return this.command;
  }

  public long getFlashBase() {

    return this.flashBase;
  }

  public long getFlashOffset() {

    return this.flashOffset;
  }

  public int getFlashCommandSet() {

    return this.flashCommandSet;
  }

  public int getPhysByteWidth() {

    return this.physByteWidth;
  }

  public int getModeByteWidth() {

    return this.modeByteWidth;
  }

  public byte[] getPayload() {

    return this.payload;
  }

  /**
   * Length of the payload actually held, which for a received packet can differ from the header's
   * size field.
   */
  public int getPayloadSize() {

    return this.payload.length;
  }
  
  public long[] getPayloadAsInts() {
    return getPayloadAsInts(4);
  }

  public long[] getPayloadAsInts(int bytesPerInt) {
    long[] rv;

    // The count rounds up, so a 6-byte payload with bytesPerInt 4 gives 2 values, the last from
    // the 2 bytes left. Bytes are combined least significant first.
    rv = new long[(this.getPayloadSize() + (bytesPerInt - 1)) / bytesPerInt];

    for (int ix = 0; ix < rv.length; ix++) {

      rv[ix] = 0;

      for (int jx = 0; jx < bytesPerInt && (ix * bytesPerInt) + jx < this.getPayloadSize(); jx++) {
        // Masking with 0xffL stops sign extension; e.g. payload 34 12 with bytesPerInt 2 gives
        // 0x1234.
        rv[ix] |= ((0xffL & this.getPayload()[(ix * bytesPerInt) + jx]) << (8 * jx));
      }
    }

    return rv;
  }

  /**
   * 1 start + 1 command + 4 base + 4 offset + 2 command set + 1 + 1 widths + 4 size = 18 bytes.
   */
  public static final int getHeaderSize() {
    return(18);
  }
  
  public static final int getMaxRetries() {
    return(max_retries);
  }

  /**
   * Each counter takes 16 bytes of the 'C' reply: an 8-byte clock count and an 8-byte event count.
   */
  public static final int getNumPerformanceCounters() {
    return(4);
  }

  // Serialize/deserialize methods
  public boolean sendToTarget( FlashmonTargetConnection theTarget ) {

    // When alwaysResynch is on, a failed resynchronization stops the send before any packet bytes
    // go out.
    if ( (alwaysResynch) && (this.getCommand() != 'S') ) {
      if (!reSynch(theTarget)) {
        System.err.println("Unable to synchronize with target.");
        return(false);
      }
    }

    if (reallyCurious) {
      System.out.println("Sending: " + this.toString());
    }

    byte[] toSend = this.toBytes();

    // The connection scales the write timeout to the packet length.
    return theTarget.sendBytes(toSend, 
                               theTarget.getWriteTimeoutMilliseconds(toSend.length));
  }
  
  public FlashmonProtocolPacket getResponseFromTarget( 
      FlashmonTargetConnection theTarget) {

    // Waits up to 1000 ms for the reply.
    return(this.getResponseFromTarget(theTarget, 1000));
  }

  // timeoutMilliseconds is timeout for receiving response:
  public FlashmonProtocolPacket getResponseFromTarget( 
      FlashmonTargetConnection theTarget,
      int timeoutMilliseconds ) {

    return(this.getResponseFromTarget(theTarget, timeoutMilliseconds, null));
  }

  public FlashmonProtocolPacket getResponseFromTarget( 
      FlashmonTargetConnection theTarget,
      int timeoutMilliseconds, 
      ProgressDisplay progressDis ) {

    // The 'S' only makes a placeholder, because readFromTarget overwrites every header field and
    // the payload.
    FlashmonProtocolPacket receivedPacket = new FlashmonProtocolPacket('S');

    // Each step runs only if the one before it succeeded; a send, read or validation failure
    // returns null with no retry.
    boolean weAreSynced = true;

    if (weAreSynced) {
      weAreSynced = sendToTarget(theTarget);
    }

    if (weAreSynced) {
      // The start byte is checked in place rather than searched for, because syncSearch is false.
      weAreSynced = receivedPacket.readFromTarget(theTarget,
                                                  timeoutMilliseconds,
                                                  getExpectedPayloadSize(),
                                                  progressDis,
                                                  false);
    }

    if (weAreSynced) {
      weAreSynced = validateAckPacket(receivedPacket);
    }

    if (weAreSynced) {
      return receivedPacket;
    }

    return null;
  }

  /**
   * Random bytes with every 0xAA replaced by 0, so the target never sees a packet start inside the
   * sequence.
   */
  public static byte[] makeRandomHomingSequence(int numBytes) {
      Random theRandom = new Random();
      byte[] theBytes = new byte[numBytes];

      theRandom.nextBytes(theBytes);

      // Remove chance of accidental start-byte:
      for(int ix = 0; ix < theBytes.length; ix++) {
        if ((byte)0xAA == theBytes[ix]) {
          theBytes[ix] = 0x00;
        }
      } // Done removing potential start-bytes

      return theBytes;
  }

  // Sends random sequences of growing length until one is echoed back;
  // a wrong echo ends the attempt.
  public static boolean lowLevelSynch(FlashmonTargetConnection theTarget) {
    
    int synchResponseMillis = 100;
    
    // Twelve lengths, 4 through 8192, stopping before 16384 exceeds MAX_PACKET_SIZE; only a
    // missing or short reply moves on to the next length.
    for(int numRandomBytes =  4;
            numRandomBytes <= MAX_PACKET_SIZE;
            numRandomBytes *= 2) {
      
      // Stale bytes from earlier traffic are drained first so they cannot be taken as the echo.
      theTarget.discardPendingBytes(synchResponseMillis);
      synchResponseMillis = 100;

      byte[] toSend = makeRandomHomingSequence(numRandomBytes);

      if (! theTarget.sendBytes(toSend, 50) ){
        return(false);
      }

      byte[] received = new byte[numRandomBytes];

      // A full echo within 100 ms is needed; every byte must match what was sent.
      if(theTarget.getBytes(received, synchResponseMillis)) {
        
        // Check each and every byte:
        boolean isGood = true;
        int kx;
        for(kx = 0; kx < numRandomBytes; kx++) {
          if( received[kx] != toSend[kx])
            isGood = false;
        }
        
        if (isGood) {
          if(curious) {
            System.out.println(
                "Low-level synch achieved with " +
                          numRandomBytes + "-byte sequence.");
          }
          return true;
        } else {
          if(curious) {
            System.err.println(
                "Failed low-level synch with " +
                numRandomBytes + "-byte sequence.");
            System.err.println("Sent:");
            ByteDump theDump = new ByteDump(0, toSend);
            System.err.print(theDump.toString());
            System.err.println("Got:");
            ByteDump theDump2 = new ByteDump(0, received);
            System.err.print(theDump2.toString());
          }
          return false;
        }
      } else {
        if(curious) {
          System.err.println("No low-level response: " +
              numRandomBytes + "-byte sequence.");
        }
      }
    }

    // We didn't succeed with any of the sequences that were tried:
    if(curious) {
      System.err.println("Failed to achieve low-level synch.");
    }
    
    return false;
  }
  
  /**
   * Up to two rounds of low-level echo followed by an 'S' handshake with a 100 ms reply timeout.
   * The 's' test repeats what validateAckPacket already required of the reply.
   */
  public static boolean reSynch(FlashmonTargetConnection theTarget) {

    // 2 attempts:
    for(int countAttempts = 0; countAttempts < 2; countAttempts++) {
  
      // Low-level synch as necessary for noise-prone transports:
      if (lowLevelSynch(theTarget)) {
  
        // Send the simplest command, which will give a
        // nice defined reply we can recognize:
        FlashmonProtocolPacket syncHandshake =
          new FlashmonProtocolPacket('S');
  
        // Goes through sendToTarget, whose 'S' exclusion keeps alwaysResynch from re-entering
        // reSynch.
        FlashmonProtocolPacket syncAck =
          syncHandshake.getResponseFromTarget(theTarget, 100);
  
        if (null != syncAck) {
          if ('s' == syncAck.getCommand()) {
            return true;
          }
        }
      }
    }

    System.err.println("Unable to synchronize with target.");
    return(false);
  }

  //
  // Pretty-printing:
  public String toString() {
    String accum = "";

    ByteDump payloadDump = new ByteDump(0, this.getPayload());
    payloadDump.setDataItemWidth(1);

    accum += ("\n");
    accum += ("+---Flash-Monitor Protocol Packet----------\n");
    accum += ("|  Command      : " + this.getCommand() + "\n");
    accum += ("|  Flash-Base   : " + this.getFlashBase() + "\n");
    accum += ("|  Flash-Offset : " + this.getFlashOffset() + "\n");
    accum += ("|  Command-Set  : " + this.getFlashCommandSet() + "\n");
    accum += ("|  Flash Width  : " + this.getPhysByteWidth() + "\n");
    accum += ("|  Flash Mode   : " + this.getModeByteWidth() + "\n");
    accum += ("|   payload size: " + this.getPayloadSize() + "\n");
    accum += ("|  Payload      :" + "\n");
    accum += (payloadDump.toString("|         "));
    accum += ("+------------------------------------------\n");

    return(accum);
  }

  //
  // Packet equality operators:
  public boolean sameAs(FlashmonProtocolPacket otherP) {
    // Compares command, base, offset and payload only; command set and byte widths are not
    // checked.
    boolean difference = false;

    // Test header:
    if( (this.getCommand() != otherP.getCommand()) ||
        (this.getFlashBase() != otherP.getFlashBase()) ||
        (this.getFlashOffset() != otherP.getFlashOffset()) ||
        (!this.samePayload(otherP)) ) {
      difference = true;
    }
    
    return !difference;
  }

  public boolean samePayload(FlashmonProtocolPacket otherP) {
    boolean difference = false;

    // Test size:
    if(this.getPayloadSize() != otherP.getPayloadSize()) {
      difference = true;
    } else {
      // Test payload:
      for(int ix = 0; ix < this.getPayloadSize(); ix++) {
        if(this.getPayload()[ix] != otherP.getPayload()[ix]) {
          difference = true;
          break;
        }
      }
    }

    return !difference;
  }

  // ======= static utility methods ============================
  
  //
  // Command-validation:
  private static int numCommandArgs(char p_command) {

    // The arity decides which constructor may build a command and, through isCommand, whether it
    // is legal at all; 'X', 'R' and 'W' go through the payload constructors, which skip the arity
    // check.
    if( (p_command == 'S') || (p_command == 'B') ||
        (p_command == 'I') || (p_command == 'P') ||
        (p_command == 'C') ) {
        return(0);
      } else if( (p_command == 'M') ) {
        return(1);
      } else if( (p_command == 'E') || (p_command == 'Q') ) {
        return(2);
      } else if( (p_command == 'R') ||
                 (p_command == 'W') ||
                 (p_command == 'X') ) {
        return(3);
      }

    // Not even a legal command:
    return(-1);
  }

  // See which commands are considered valid:
  private static boolean isCommand(char p_command) {
    return(numCommandArgs(p_command) >= 0);
  }

  /**
   * Only prints and never throws, so callers carry on after reporting.
   */
  private static void blow(String errString) {
    System.err.println(errString);
  }

  // ====== Byte-juggling ==============
  private byte[] intToBytes(long i) {
    return intToBytes(i, 4);
  }

  /**
   * Least significant byte first; bits beyond numBytes × 8 are dropped, e.g. 0x1234 with numBytes
   * 1 gives 34.
   */
  private byte[] intToBytes(long i, int numBytes) {

    byte[] result = new byte[numBytes];
 
    for (int ix = 0; ix < numBytes; ix++) {
      result[ix] = (byte) (0xFFL & i);
      i >>= 8;
    }

    return result;
  }

  private static long getIntFromBytes(ShrinkingByteArray source) {
    return(FlashmonProtocolPacket.getIntFromBytes(source, 4));
  }

  private static long getIntFromBytes( ShrinkingByteArray source,
                                       int numBytes ) {
    // The count is capped at the bytes left, so a short packet gives a smaller value instead of
    // reading past the end.
    long accum = 0;

    // careful of underflows:
    int ix, iSize = Math.min(source.getLength(), numBytes);

    for (ix = 0; ix < iSize; ix++) {
      accum |= (0xFFL & ( source.breakOffFirstChunk(1).toBytes()[0] ) ) << (ix*8);
    }
    return(accum);
  }

  /**
   * Copies bytesToAdd into array from cursor and returns the index just past them; array must
   * already have room.
   */
  private int append_to_byte_list(byte[] array, int cursor, byte[] bytesToAdd) {
    int ix, jx;
    for (ix = cursor, jx = 0; ix < cursor + bytesToAdd.length; ix++, jx++) {
      array[ix] = bytesToAdd[jx];
    }
    return(ix);
  }

  private int getSize() {
      return( (getHeaderSize() + getPayloadSize()) );
  }

  private byte[] toBytes() {

    // Header plus payload, with the payload's own length written at bytes 14-17 so the receiver
    // can size it.
    byte[] rv = new byte[this.getSize()];

    int ix = 0;
    rv[ix++] = (byte)0xAA; // 0 is start-byte of all packets
    rv[ix++] = (byte)this.command; // 1 is the command code

    ix = append_to_byte_list(rv, ix, intToBytes(this.flashBase));       // 2-5 is the base address
    ix = append_to_byte_list(rv, ix, intToBytes(this.flashOffset));     // 6-9 is the offset address
    ix = append_to_byte_list(rv, ix, intToBytes(this.flashCommandSet, 2)); // 10-11 is the command set code
    ix = append_to_byte_list(rv, ix, intToBytes(this.physByteWidth, 1)); // 12 is the physical byte width
    ix = append_to_byte_list(rv, ix, intToBytes(this.modeByteWidth, 1)); // 13 is the mode byte width

    ix = append_to_byte_list(rv, ix, intToBytes(this.payload.length, 4)); // 14-17 is payload size
    ix = append_to_byte_list(rv, ix, this.payload);

    return rv;
  }

  // ---- Packet-validation method ---
  private boolean validateAckPacket(FlashmonProtocolPacket ack) {
    // Every failing check is appended, so one message lists all the mismatches.
    String whyNot = "";

    if (ack.getCommand() == 'n') {
      whyNot += ("NACK, ");
    }

    if (ack.getCommand() == '!') {
      whyNot += ("Yikes!, ");
    }


    // The ack command is the lower-case form of the sent command:
    if ( ((byte) ack.getCommand()) - ((byte) this.getCommand()) != 0x20) {
      // e.g. 'S' (0x53) expects 's' (0x73); an 'n' or '!' reply fails this test too.
      whyNot += ("Bad Acknowledge Command-Field, ");
    }

    if (ack.getFlashBase() != this.getFlashBase() ) {
      whyNot += ("Flash-Base field mismatch, ");
    }

    if (ack.getFlashOffset() != this.getFlashOffset()) {
      whyNot += ("Flash-Offset field mismatch, ");
    }

    if (ack.getPhysByteWidth() != this.getPhysByteWidth()) {
      whyNot += ("Flash Physical Byte-Width field mismatch, ");
    }

    if (ack.getModeByteWidth() != this.getModeByteWidth() ) {
      whyNot += ("Flash Byte-Width (mode) field mismatch, ");
    }

    if (ack.getFlashCommandSet() != this.getFlashCommandSet()) {
      whyNot += ("Flash Command-Set field mismatch, ");
    }

    int expectedPayloadSize = this.getExpectedPayloadSize();
    // Zero or unknown (-1) expected sizes skip this check, so an 'S', 'E' or 'W' ack may carry a
    // payload.
    if( (expectedPayloadSize > 0) ) {
      if ( expectedPayloadSize != ack.getPayloadSize() ) {
        whyNot += ("Wrong size (expected " + expectedPayloadSize + "), ");
      }
    }

    if (0 < whyNot.length() ) {
      System.err.println("\nBad ack from Target.\n");
      System.err.println("  " + whyNot + "\n");
      System.err.println("  Command-Packet Was:");
      System.err.println(this.toString());
      System.err.println("  Ack-Packet Was:");
      System.err.println(ack.toString());
      
      return(false);
    }

    return(true);
  }

  // Payload size expected in the reply; -1 means it is not known in advance:
  private int getExpectedPayloadSize() {
    // These come back with no payload:
    if ( ( this.getCommand() == 'S' ) ||
         ( this.getCommand() == 'E' ) ||
         ( this.getCommand() == 'W' )) {
      return(0);
    } else if( (this.getCommand() == 'B') ||
               (this.getCommand() == 'P') ||
               (this.getCommand() == 'I') ) {  
      return(4);
    } else if( (this.getCommand() == 'C') ) {
      // 4 counters × 16 bytes = 64 bytes.
      return(16 * getNumPerformanceCounters());
    } else if( (this.getCommand() == 'R') ) {
      // The requested read length is the payload of the read command:
      return((int)this.getPayloadAsInts()[0]);
    } else if( (this.getCommand() == 'X') ) {
      // An 'X' reply must be exactly as long as the bytes sent, one returned byte per byte shifted
      // out.
      return(this.getPayloadSize());
    } else {
      // Any other command, such as 'M' or 'Q', makes readFromTarget take its length from the reply
      // header.
      return(-1);
    }
  }

  /**
   * Sends 'C' and prints each counter from the 64-byte reply, read as eight 8-byte little-endian
   * values in clock/count pairs, with pair 0 as the totals.
   */
  public static boolean reportStatistics(FlashmonTargetConnection theTarget) {

    FlashmonProtocolPacket ack =
        new FlashmonProtocolPacket('C').getResponseFromTarget(theTarget);

      if (ack == null) {
          return false;
      }

      long[] values = ack.getPayloadAsInts(8);

        for(int ix = 0; ix < getNumPerformanceCounters(); ix++) {
            float clocks = (float) values[2*ix + 0];
            float totalClocks = (float) values[0];

            float secs = clocks / theTarget.getClockHertz();
            // Share of the total clocks in values[0], so the totals entry reads 100; time is
            // clocks over the target clock rate, e.g. 50,000,000 clocks at 50 MHz gives 1.0 s.
            float percent = ((float)values[2*ix + 0] * 100) / totalClocks;

            if(ix == 0) {
                System.out.println("*****TOTALS:");
            } else {
                System.out.println("*****EVENT #" + ix + ":");
            }

            System.out.println("   clocks:       " + values[2*ix + 0]);
            System.out.println("   time:         " + Float.toString(secs));
            System.out.println("   percentage:   " + Float.toString(percent));

            if(ix == 0) {
                System.out.println("   measurements: " + values[2*ix + 1]);
            } else {
                System.out.println("   occurrences:  " + values[2*ix + 1]);
            }
        }

    return true;
  }
}
