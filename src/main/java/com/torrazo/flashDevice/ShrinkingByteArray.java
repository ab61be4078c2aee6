package com.torrazo.flashDevice;

import com.torrazo.utilities.ByteArray;

// A byte array that is used up from the front: each chunk broken off is
// removed from it.

public class ShrinkingByteArray extends ByteArray {

    public ShrinkingByteArray( byte[] bytes) {
        super( bytes);
    }

    public int getLength() { return( length()); }

    public byte[] toBytes() { return( getBytes()); }

    // Removes the first n bytes and returns them.
    public ShrinkingByteArray breakOffFirstChunk( int n) {
        return( new ShrinkingByteArray( removeFirstBytes( n)));
    }

    public byte breakOffNextByte() {
        return( removeByte( 0));
    }
}
