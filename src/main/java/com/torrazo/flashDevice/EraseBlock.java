package com.torrazo.flashDevice;

//
// An "erase block" is a region of memory that is manipulated as a
// whole.  For writes, the block must first be erased and then  the
// data is written.  An erase block is the granularity of erases.
//

public class EraseBlock {
    private long offset;
    private int  span;

    public EraseBlock( long offset, long size) {
	this.offset = offset;
	// Sizes must fit in an int for the cast to keep them.
	this.span = (int)size;
    }

    public long getOffset() { return( offset); }
    public int  getSpan()   { return( span); } 

    /**
     * The end is inclusive: offset 0x1000 with span 0x1000 gives 0x1FFF.
     */
    public long getLastOffset() { return( offset +span -1); } 

    public boolean contains( long addr) {
    	return( offset <= addr  &&  addr <= getLastOffset());
    }
    
	//  Does [block] occur within/bound [min-max]?
	public boolean intersectsRange( long a1, long a2) {
		// The ends may come in either order, and both are inclusive.
		if( getLastOffset() < Math.min(a1,a2)) return( false);
		if( getOffset() > Math.max(a1,a2)) return( false);
		return( true);
	}
     
    /**
     * The count includes addr itself. For that block, addr 0x1FF0 gives 16; outside the block it
     * gives 0.
     */
    public long numBytesAfter( long addr) {
    	if( !this.contains( addr)) {  
    		return( 0L); 
    	} else {
    	    return( (getLastOffset() - addr)+1);
    	}
    } 
    
    public String toString() {
		String s = "";
		s += "Size: " + getSpan();
		s += "   @:" + getOffset();
		return( s);
    }
}
