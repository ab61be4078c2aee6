package com.torrazo.flashDevice;

//
// An erase region of a flash device: a run of equally sized erase blocks,
// as the CFI query table describes it.
//

public class FlashRegion {
    private long start;
    private int  numBlocks;
    private int  blockSize;

    public FlashRegion( long start, int numBlocks, int blockSize) {
        this.start     = start;
        this.numBlocks = numBlocks;
        this.blockSize = blockSize;
    }

    public int getTotalSize() { return( numBlocks * blockSize); }
    public int getNumBlocks() { return( numBlocks); }
    public int getBlockSize() { return( blockSize); }

    // Every erase block of the regions, in address order.
    public static EraseBlock[] assembleBlockMap( FlashRegion[] regions) {
        int count = 0;
        for( int r=0; r<regions.length; r++) count += regions[r].numBlocks;
        EraseBlock[] blocks = new EraseBlock[count];
        int i = 0;
        for( int r=0; r<regions.length; r++) {
            for( int b=0; b<regions[r].numBlocks; b++) {
                blocks[i++] = new EraseBlock( regions[r].start + (long) b * regions[r].blockSize,
                                              regions[r].blockSize);
            }
        }
        return( blocks);
    }
}
