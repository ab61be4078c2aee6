package com.torrazo.flashDevice;

// The CFI query-table reader.
//
// CFI (Common Flash Interface) is a standard whereby a uniform set of
// queries is made to a NOR-based flash device to find out vital data
// such as
//   -- Bits-wide  (x8, x16, etc)
//   -- Vendor codes
//   -- Whether NOR flash supports unlock, block protection, etc
//   -- etc
//

public class FlashCFITable {
	static final int MAX_CFI_TABLE_SIZE = 1024;   // in bytes
    
    private FlashDevice theFlash;
    private byte rawBytes[]; 
    
    private int devPhysWidth = 8;
    private int devModeWidth = 8;
    
	private static final boolean curious = false;
	
	
	
	public FlashCFITable( FlashDevice flash) {
	    theFlash = flash;
	 } 
	 
	 public boolean init() {
		 // reps is both the loop counter and the retry count, so the attempts get 2, 1, then 0
		 // retries. A failed read ends at once; only an unrecognised width pattern tries again.
		 for( int reps=2;  reps>=0;  reps--) {
			if( !readRaw_CFI_QueryTable( theFlash, reps)) { 
				return( false);
			} 
			// Successful -- we have the table and the data width...
			if( calculateDeviceWidth()) return( true);
		 }
		 return( false);
	 }
	  
	public int getNumRegions() {
		return( getTableEntry( 0x2C)); 
	}
	
	public int getNumBlocks( int region) {
		if( region >= getNumRegions()) return( -1);
		// The count is stored minus one, as two bytes little-endian, with four bytes per region.
		return( (int) getTableInt( 0x2D+region*4, 2) + 1);
	}

	public int getBlockSize( int region) {
		if( region >= getNumRegions()) return( -1);
		// Size is stored in 256-byte units, and 0 means 128 bytes. A stored 0x0100 gives 65536.
		int size = (int) getTableInt( 0x2F+region*4, 2) * 256;
		if(size==0) size =128;
		return( size);
	}
	
	public int getEraseTimeoutMilliseconds() {
		// Both entries are exponents, so the result is 1 << (a + b); 10 and 4 give 16384 ms.
		return( 1<<getTableEntry(0x21) 
			    <<getTableEntry(0x25));
	}
	
	public int getPhysByteWidth() {
		return( devPhysWidth/8);
	}
	public int getModeByteWidth() {
		return( devModeWidth/8);
	}
	
	public int getCommandSetCode() {
		return( (int)getTableInt( 0x13, 2));
	}
	
	
    static  byte[] pat_8_wide_8_mode = new byte[] { 
		8,8,  0x10,  0x51,0x52,0x59 }; // Data-width, mode-width, etc
    static  byte[] pat_16_wide_16_mode = new byte[] { 
		16,16,  0x20,  0x51,0,0x52,0,0x59,0 }; 
    static  byte[] pat_16_wide_8_mode = new byte[] { 
		16,8,  0x20,  0x51,0x51,0x52,0x52,0x59,0x59 }; 
    static  byte[] pat_32_wide_32_mode = new byte[] { 
		32,32,  0x40,  0x51,0,0,0,0x52,0,0,0,0x59,0,0,0 }; 
    static  byte[] pat_32_wide_16_mode = new byte[] { 
		32,16,  0x40,  0x51,0,0x51,0,0x52,0,0x52,0,0x59,0,0x59,0 }; 
    static  byte[] pat_32_wide_8_mode = new byte[] { 
		32,8,  0x40,  0x51,0x51,0x51,0x51,0x52,0x52,0x52,0x52,0x59,0x59,0x59,0x59 }; 
    
    // widest first:
    static  byte[][] patterns = new  byte[][] {
		pat_32_wide_32_mode,
		pat_32_wide_16_mode,
		pat_32_wide_8_mode,
		pat_16_wide_16_mode,
		pat_16_wide_8_mode,
		pat_8_wide_8_mode };
		   

	private boolean calculateDeviceWidth() {
		// We MUST know the physical and mode bits-wide in order to
		// interpret things in the original query-table.  But the
		// query-table contains the info we need but where it is depends
		// on what it is.  So we do some crude pattern matching against
		// the potential 'header-offset patterns', ordered widest-first.
		//
		boolean matched = false;
		for( int p = 0; p<patterns.length; p++) {
	        byte[] pattern = patterns[p];
			matched = true;  
			// pattern[2] is the byte offset of the signature in the raw table, and bytes from
			// pattern[3] on are matched from there. The first match wins.
			byte hdrOff = pattern[2];    
			for( int k=3; k<pattern.length; k++) { 
				if( pattern[k] != rawBytes[hdrOff +k -3]) {
					matched = false;
					break; 
				}
			} 
			if( matched) {
				devPhysWidth = pattern[0];
				devModeWidth = pattern[1];
				break;
			}
		}
		return( matched);
	}
    
	
	private byte getTableEntry( int offset) {
		// Offsets are in device words, so they scale by the physical byte width: on a 16-bit
		// device, offset 0x2C is byte 0x58. The width must be found before this is used.
		int x =  offset * (devPhysWidth/8);
		if( x >= rawBytes.length) {
			System.err.println( "Query-Table index " + x
				+ "too big for table (" + rawBytes.length + ")");
			return( (byte)-1);
		}
		return( rawBytes[x]);
	}
	
	private long getTableInt( int firstOffset, int numBytes) {
		long val = 0L;
		for( int i=0; i<numBytes; i++) {
			long x = getTableEntry( firstOffset+i);
			// Masking stops sign extension of bytes over 0x7F. Entries 0x3F, 0x01 give 0x13F.
			val |= ((x & 0xFFL)  << 8*i);
		}
		return( val);
	}

	private boolean readRaw_CFI_QueryTable( FlashDevice flash,  int numRetries) { 
	    FlashmonProtocolPacket cmd;
	    
		// Enter query-mode:
		cmd = new FlashmonProtocolPacket( 'Q', flash, 1L, numRetries);
	    // Query mode must be entered before the read so it returns the table rather than array
	    // contents, and left afterwards so later reads see flash data.
	    if( cmd.getResponseFromTarget( flash.getTarget()) == null) {
	    	return( false);                                
	    }    

		// Read back the query-table, hopefully that's what we got back:
	    rawBytes = new byte[MAX_CFI_TABLE_SIZE];
	    if( ! flash.read( rawBytes, 0L)) {
	    	new FlashmonProtocolPacket( 'Q', flash, 0L).getResponseFromTarget( flash.getTarget());
	    	return( false);
	    }
		// Exit query-mode: (return target back to NOR-Flash mode)
		cmd = new FlashmonProtocolPacket( 'Q', flash, 0L);
	    if( cmd.getResponseFromTarget( flash.getTarget()) == null) {
	    	return( false);
	    }

		return( true);
	}
}
