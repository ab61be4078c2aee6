/*
 * Drives a CFI flash device over a Flashmon target connection. open() reads the CFI table through
 * FlashCFITable, which calls back into read(). It then builds the region and erase-block maps and
 * records the erase timeout, widths and command-set code. write, erase, eraseRange and
 * findEraseBlock fail until that block map exists. Writes are split first at erase-block
 * boundaries and then into buffer-sized packets unless fastWrite is set, while reads are split
 * only when fastRead is off. Every transfer is a FlashmonProtocolPacket, and a null response means
 * failure.
 */
package com.torrazo.flashDevice;

import com.torrazo.utilities.ProgressDisplay;
import com.torrazo.utilities.Unsigned;

// A CFI flash device accessed through a Flashmon target connection.
//
// NB this class is not thread safe.

public class FlashDevice {
    private long baseAddress;

    protected FlashmonTargetConnection theTarget;

    protected EraseBlock blockMap[];
    protected FlashRegion regionMap[];

    protected int eraseTimeoutMilliseconds;

    protected int physByteWidth;
    protected int modeByteWidth;

    protected int commandSetCode;

    private boolean cautious = false;
    private boolean fastWrite;
    private boolean fastRead;

    private long writeTimer;

    private String flashName = "--unnamed flash device--";

    public FlashDevice(int baseAddr, String name, FlashmonTargetConnection target) {
        theTarget   = target;
        baseAddress = Unsigned.toLong( baseAddr);
        flashName   = name;
        fastWrite   = false;
        // Reads start as a single packet while writes start buffer-limited, and subclasses change
        // this through setReadFast and setWriteFast.
        fastRead    = true;
   }

    public boolean open()
    {
        FlashCFITable cfiTable;
        cfiTable = new FlashCFITable( this);
        // If the query fails, no block map is built, and every operation guarded by checkOpen
        // keeps failing.
        if( !cfiTable.init()) return( false);

        // The maps must exist before anything below uses offsets, because checkOpen tests
        // blockMap.
        buildBlockMap( cfiTable);

        eraseTimeoutMilliseconds = cfiTable.getEraseTimeoutMilliseconds();

        physByteWidth = cfiTable.getPhysByteWidth();
        modeByteWidth = cfiTable.getModeByteWidth();

        commandSetCode = cfiTable.getCommandSetCode();
        return( true);
    }

    /**
     * Valid only after a successful open(), since regionMap is null until buildBlockMap runs.
     */
    public int getTotalSize()
    {
        int total = 0;
        for( int r = 0;  r<regionMap.length;  r++) {
            total += regionMap[r].getTotalSize();
        }
        return(total);
    }

    public boolean write( byte[] dat, long offset, ProgressDisplay prog)  {
        int wrote;
        if( !checkOpen()) return( false);
        ShrinkingByteArray remaining = new ShrinkingByteArray( dat);

        // The loop ends only because each chunk write removes its bytes from remaining. On failure,
        // earlier chunks stay written.
        while( remaining.getLength() > 0) {
            writeTimer = System.currentTimeMillis();
            // Each call stops at the end of the erase block holding offset. For a block covering
            // 0x0000-0xFFFF, writing 64 bytes at 0xFFF0 writes 16 bytes here, and the next pass
            // starts at 0x10000.
            wrote = writeFirstEraseBlockChunk( remaining, offset, prog);
            if( wrote <= 0) {
                System.err.println( "write failed @" + offset);
                return( false);
            }
            offset += wrote;
        }
        return( true);
    }


    public boolean read( byte[] dat, long offset)  {
        return( read( dat, offset, null));
    }
    /**
     * No open check is needed because FlashCFITable reads through here while open() is still
     * running. With fastRead the whole array goes in one packet. Otherwise each pass reads one
     * buffer into its place in dat; for example, 1000 bytes with a 256-byte buffer takes four
     * passes.
     */
    public boolean read( byte[] dat, long offset, ProgressDisplay prog)  {
        int done = 0;
        do {
            // Because this is a do-while, an empty dat still sends one zero-length read before the
            // loop ends.
            int got = dat.length - done;
            if( !fastRead) got = Math.min( got, theTarget.getBufferSize());
            byte[] chunk = new byte[got];
            if( !readOnePacket( offset + done, chunk, prog)) {
                System.err.println( "Read failed @" +
                                ByteDump.addressToString( offset + done));
                return( false);
            }
            System.arraycopy( chunk, 0, dat, done, chunk.length); // Copy the chunk into the main/dest array
            done += chunk.length;
        } while( dat.length > done);      // Need to read more...
        return( true);
    }

    public boolean erase( long atThis) {
        if( !checkOpen()) return( false);
        // The response wait uses the erase timeout taken from the CFI table.
        FlashmonProtocolPacket cmd = new FlashmonProtocolPacket( 'E', this, atThis);
        if( cmd.getResponseFromTarget( theTarget, eraseTimeoutMilliseconds) == null) {
            return( false);
        }
        return( true);
    }

    public boolean eraseRange( long  atThis, int len) {
        if( !checkOpen()) return( false);
        // last is inclusive, and each block touching [atThis, last] is erased whole, so bytes
        // outside the range inside those blocks are lost too. The loop stops at the first failed
        // erase and leaves earlier blocks erased.
        long last = atThis +len -1;
        int i;
        for( i=0; i<blockMap.length; i++) {
            if( blockMap[i].intersectsRange( atThis, last)) {
                if( !erase( blockMap[i].getOffset())) return( false);
            }
        }
        return( true);
    }

    /**
     * This is a linear scan over blockMap, and an address past the last block returns null.
     */
    public EraseBlock findEraseBlock( long atThis) {
        int i;
        if( !checkOpen()) return( null);
        for( i=0; i<blockMap.length; i++) {
            if( blockMap[i].contains( atThis)) return( blockMap[i]);
        }
        System.err.println( "Can't find erase-block @" + atThis);
        return( null);
    }

    public long getBaseAddress( ) { return( baseAddress); }
    public String getName() { return( flashName); }
    public int getPhysByteWidth() { return( physByteWidth); }
    public int getModeByteWidth() { return( modeByteWidth); }
    public int getCommandSetCode() { return( commandSetCode); }
    public FlashmonTargetConnection getTarget() { return( theTarget); }

    /**
     * toString uses this as the device-type label, and subclasses can override it.
     */
    public String getDescription() {
        return( "CFI");
    }

    /**
     * Requires open(), because blockMap and regionMap are dereferenced.
     */
    public String toString() {
        int r;
        String ss;
        ss = "";
        ss += "+----" + getDescription() + " Flash Device " +
                "'" + getName() + "'" +
                " at base-address " + getBaseAddress();
        ss += "\n";

        ss += "|" + "\n"
             +"| " + blockMap.length + " erase-blocks in " + regionMap.length + " regions"
             +"\n"
             ;
        for( r=0; r<regionMap.length; r++) {
            ss += "|"
                        + "      Region " + r + ": "
                        + regionMap[r].getNumBlocks() + "blocks, "
                        + regionMap[r].getBlockSize() + " bytes each"
                        + "\n";
        }
        ss += "+------------";
        return( ss);
    }

    protected void setReadFast( boolean yesno) {
        fastRead = yesno;
    }
    protected void setWriteFast( boolean yesno) {
        fastWrite = yesno;
    }

    private int writeFirstEraseBlockChunk( ShrinkingByteArray remaining, long offset, ProgressDisplay prog)
    {
        EraseBlock block  = findEraseBlock( offset);
        if( block == null) return( -1);
        // numBytesAfter is positive here because findEraseBlock has just confirmed that the block
        // contains offset.
        int chunkLen      = (int) Math.min( remaining.getLength(), block.numBytesAfter( offset));
        ShrinkingByteArray chunk = remaining.breakOffFirstChunk( chunkLen);
        int total         = 0; // Where we'll be within the erase block after
                                // we've 'used' (written) chunklet

        int wrote;
        // Buffer-sized pieces are written one after another within this block, and total ends
        // equal to chunkLen on success.
        while( chunk.getLength() > 0) {
            wrote = writeFirstBufferChunk( chunk, offset, prog);
            if( wrote <= 0) {
                System.err.println( "erase-block write failed @" + offset);
                return( -1);
            }
            total  += wrote;
            offset += wrote;
        }
        return( total);
    }

    private int writeFirstBufferChunk( ShrinkingByteArray remaining, long offset, ProgressDisplay prog)
    {
        int chunkLen      = remaining.getLength();
        // Subclasses can vary the packet size by address through getWriteBufferSize, whose default
        // is the target buffer size.
        if( !fastWrite) chunkLen = Math.min( remaining.getLength(), getWriteBufferSize( offset));
        ShrinkingByteArray chunk = remaining.breakOffFirstChunk( chunkLen);
        if( !writeOnePacket( chunk.toBytes(), offset)) {
            System.err.println( "buffer-chunk write failed @" + offset);
            return( -1);
        }
        writeTimer = System.currentTimeMillis();
        if( prog != null) prog.add( chunk.getLength());
        // return number of bytes written
        return( chunkLen);
    }

    protected int getWriteBufferSize( long offset) {
        return( theTarget.getBufferSize());
    }

    private boolean readOnePacket( long offset, byte[] dat, ProgressDisplay prog) {
        // blow exits the whole program instead of returning false, so an oversized packet ends the
        // run.
        if( !fastRead && dat.length > theTarget.getBufferSize()) {
            blow( "Read size too big for target buffer: " + dat.length );
        }
        FlashmonProtocolPacket cmd;
        cmd = new FlashmonProtocolPacket( 'R', this, offset, dat.length);
        //
        // Timeout grows with the transfer size, with a floor of 100.
        int timeout = (int) Math.max( 3000L * dat.length / 32000, 100);
        cmd =  cmd.getResponseFromTarget( theTarget, timeout, prog);
        if( cmd == null) {
            return( false);
        }
        byte[] got = cmd.getPayload();
        // The payload is copied from the front of dat, so dat keeps its own length.
        System.arraycopy( got, 0, dat, 0, got.length);
        return( true);
    }

    private boolean writeOnePacket( byte[] dat, long offset) {
        if( !fastWrite && dat.length > theTarget.getBufferSize()) {
            blow( "Write size too big for target buffer: " + dat.length );
        }
        // One buffer serves both the blank check before the write and the verify after it.
        byte readBack[] = new byte[dat.length];

        if( cautious) {
            System.out.print( "Blank-Checking...");
            if( !readOnePacket( offset, readBack, null)) {
                System.err.println( "Write @" + offset + ": Unable to blank-check");
                return( false);
            }
            // Erased flash reads back as 0xFF, so any other byte means the area was not erased.
            if( !bytesAreBlank( readBack)) {
                System.err.println( "Write @" + offset + " will fail (not blank)");
                return( false);
            }
        }
        if( !doLowLevelWrite( dat, offset)) {
            System.err.println( "Unable to send write-packet @"+offset);
            return( false);
        }

        if( cautious) {
            System.out.print( "Verifying...");
            if( !readOnePacket( offset, readBack, null)) {
                System.err.println( "Write @" + offset + ": Unable to verify");
                return( false);
            }
            if( !bytesAreSame( dat,  readBack)) {
                System.err.println( "Write @" + offset + ": Verify failed");
                return( false);
            }
        }
        return( true);
    }

    protected boolean doLowLevelWrite( byte[] dat, long offset)
    {
        FlashmonProtocolPacket cmd;
        cmd = new FlashmonProtocolPacket( 'W', this, offset, dat);
        //
        // Timeout grows with the transfer size, with a floor of 500 (then times 4).
        int timeout = Math.max( dat.length*1000*3 / 32000, 500);
        cmd = cmd.getResponseFromTarget( theTarget, timeout * 4);
        if( cmd == null) {
        	return( false);
        }
        return( true);
    }

    private void buildBlockMap( FlashCFITable cfiTable)
    {
        long totalSize = 0L;
        // Regions are placed back to back starting at 0, so block offsets are relative to the
        // device and not to baseAddress.
        regionMap = new FlashRegion[cfiTable.getNumRegions()];

        for( int r=0; r<regionMap.length; r++) {
            regionMap[r] = new FlashRegion( totalSize,
                                            cfiTable.getNumBlocks( r),
                                            cfiTable.getBlockSize( r));
            totalSize += regionMap[r].getTotalSize();
        }
        blockMap = FlashRegion.assembleBlockMap( regionMap);
    }

    protected boolean checkOpen() {
        return( checkOpen( "unknown operation"));
    }
    private boolean checkOpen( String doingWhat) {
        // An empty block map also counts as unopened, for example when the CFI table reports zero
        // regions.
        if( (blockMap==null) || (blockMap.length <= 0)) {
            System.err.println( "Attempted operation '" + doingWhat
                              + "' on un-opened flash " + getName());
            return( false);
        }
        return( true);
    }

    private static boolean bytesAreBlank( byte[] bytes) {
        int i;
        for( i = 0; i<bytes.length;  i++) {
            // As a signed Java byte, 0xFF is -1.
            if( bytes[i] != -1) {
                return( false);
            }
        }

        return( true);
    }

    public static boolean bytesAreSame( byte[] dat, byte[] other) {
        // Arrays of different lengths are never equal, so no elements are compared.
        if( dat.length != other.length) {
            return( false);
        }
        int i;
        for( i = 0; i<other.length;  i++) {
            if( other[i] != dat[i]) {
                return(false);
            }
        }
        return( true);
    }

    private static void blow( String s) {
            System.err.println( s);
            // The JVM terminates with status -1, and control never returns to the caller.
            System.exit( -1);
    }
}
