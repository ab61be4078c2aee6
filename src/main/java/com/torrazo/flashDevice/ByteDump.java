/*
 * Formats a byte array as a hex dump in which each line shows a 32-bit address, the bytes grouped
 * into data items printed in the chosen byte order, and a column of printable characters. toString
 * walks the array in steps of bytesPerLine and asks doSuppressLine whether each line is shown.
 * Lines that are not shown collapse into a "..." row.
 */
package com.torrazo.flashDevice;

public class ByteDump {
	private boolean littleEndian = true;
	private int dataItemWidth = 4;
	private int bytesPerLine = 16;
	
	
	private byte[] rawBytes;  
    private long baseAddress;
 
    static final int reasonableScreenLines = 10;
  
    public ByteDump( long baseAddr, byte bytes[]) { 
		baseAddress = baseAddr;
		rawBytes = bytes;
	} 

    public String toString() {
    	return this.toString( "");
    }
    
    public String toString( String indent) {
    	int skipper = 0;
    	String s = "";
    	for( int i=0; i<rawBytes.length; i+=getBytesPerLine()) {
    		// The skipper flag is never reset, so a suppressed run produces exactly one "..." row.
    		if( doSuppressLine( i, rawBytes.length)) {
    			if( skipper == 0) s += indent + "   " + "..." + "   " + "\n";
    			skipper = 1;
    		} else {
    			s += displayLine( rawBytes, i, indent) + "\n";
    		}
    		
    	}
    	return s;
    }
    
    public void doDump() {
		System.out.println( "\n" + this.toString()); 
    }

    public boolean getLittleEndian() { return littleEndian; }
    public int getDataItemWidth() { return dataItemWidth; }
    public int getBytesPerLine() { return bytesPerLine; }

    public void setLittleEndian() { littleEndian = true; }
    public void setBigEndian() { littleEndian =false; }
    public void setDataItemWidth( int w) { dataItemWidth  = w; }
    
    private String displayLine( byte line[], int startAt ) {
    	return( displayLine( line, startAt, ""));
    }
	private String displayLine( byte line[], int startAt, String indent ) {
		String s = indent + addressToString( baseAddress+startAt) + ": ";
		int i;
		// On a short final line, displayDataItem pads missing bytes with "..". With width 4 and 16
		// bytes per line, each line has four items.
		for( i=0; i<getBytesPerLine(); i+=getDataItemWidth()) {
			s += displayDataItem( line, startAt + i) + " ";
		}
		s += "|" + " ";
		for( i=0; i<getBytesPerLine(); i++) {
			if( (startAt + i) >= line.length) {
				s += " ";
			} else {
				s += displayChar( line[startAt + i]);
			}
		}

		return( s);
	}
	
	private String displayDataItem( byte[] line, int idx) {
		String s = "";
		if( getLittleEndian()) {
			// Little-endian starts from the highest-addressed byte, so bytes 01 02 03 04 print as
			// 04030201.
			for( int i=getDataItemWidth()-1; i>=0; i--) {
				if( idx+i >= line.length) {
					s += "..";
				} else {
					s += byteToHex( line[idx+i]);
				}
			}
		} else {
			for( int i=0; i<getDataItemWidth(); i++) {
				if( idx+i >= line.length) {
					s += "..";
				} else {
					s += byteToHex( line[idx+i]);
				}
			}
		} 
		return( s);
	}
	
	private boolean doSuppressLine( int lineNum, int numLines) {
		boolean doSuppress = false;
		// The arguments are a byte offset and the array length. With 16 bytes per line the limit
		// is 160 bytes. For a 400-byte array, the line at offset 160 has 240 bytes left and is not
		// below 160, so it is suppressed. The line at 256 has 144 bytes left, so it is shown.
		if( (numLines - lineNum) < reasonableScreenLines * getBytesPerLine()) {
			doSuppress = false;
		} else if( lineNum < reasonableScreenLines * getBytesPerLine()) {
			doSuppress = false;
		} else {
			doSuppress = true;
		}
		return( doSuppress);
	}
    
	// Non-printable characters are shown as '.'
	private char displayChar( byte c) {
		// Masking maps negative bytes to 128..255, which then fall into the >= 127 branch.
		int x = c & 0xff;
		if( x < 32 || x >= 127) {
			x = 46;
		} 
		return( (char)x);
	}
	
	static public String addressToString( long v) {
		String s = "";
		// Only the low four bytes of v are printed. For example, 0x12345678 prints as 12345678,
		// and any higher bits are dropped.
		for( int i=3; i>=0; i--) {
			s += byteToHex( (byte)(v>>8*i));
		}
		return( s);
	}
	     
    static public String addressRangeToString( long startAt, long endAt) {
    	return( "[" + addressToString( Math.min(startAt,endAt)) 
    		   + "-" + addressToString( Math.max(startAt,endAt)) + "]");
    }

    private static String byteToHex( byte i) {
    	String s = "" + nibbleToHex( (byte)(i>>4));
    	s += nibbleToHex( i);
		return( s);
    }

    private static char nibbleToHex( byte i) {
    	i = (byte) (i&0xF);
    	// '7' is 0x37, so 10 + 0x37 gives 'A', and digits above 9 are uppercase.
    	return( (char)((i<10? '0':'7') + i));
    }  
 }
