/*
 * Stages changes for one flash device as whole erase blocks, then erases, programs and optionally
 * verifies only those blocks. addAbsolute and read copy each erase block they touch from the
 * device into a SegmentedMemory keyed by device offset (address minus flashBase). addAbsolute then
 * overlays the new bytes and drops blocks that end up unchanged. write walks the staged segments
 * three times: to erase, to program, and to verify. In EPCS mode, epcsOffset places user data
 * after the configuration data, and addSOF rewrites the configuration while keeping or padding the
 * data that follows it.
 */
package com.torrazo.memory;

import com.torrazo.flashDevice.EraseBlock;
import com.torrazo.flashDevice.FlashDevice;
import com.torrazo.flashDevice.FlashDeviceEPCS;
import com.torrazo.flashDevice.FlashmonTargetConnection;
import com.torrazo.utilities.ByteArray;
import com.torrazo.utilities.ProgressDisplay;
import com.torrazo.utilities.Unsigned;

import java.util.Arrays;
import java.util.Iterator;

public class FlashBlockMemory 
{
	/**
	 * Each segment starts at an erase-block offset and covers the whole block, because addAbsolute
	 * and read stage full blocks. write depends on this.
	 */
	private SegmentedMemory  myMemory;
	private FlashDevice      myDevice;
	
	/**
	 * Absolute address of device offset 0; each address check subtracts it.
	 */
	private long             flashBase;
	private boolean          epcsMode;
	/**
	 * Device-relative offset where EPCS user data begins. 0 means not yet looked up, and it is
	 * then filled lazily from offsetPastConfig.
	 */
	private long             epcsOffset;
	
	private String           flashName = null;
	
	private FlashmonTargetConnection  flashTarget = null;
	
	// Establish a connection between a software object called flashTarget 
	// and hardware with a flash programming design (cpu,flash, etc)
	public FlashBlockMemory(long base, String flashName, boolean isEpcs,
			String cableNameToConnect,
			int    deviceNumToConnect,
			int    instanceNumToConnect
			) throws FlashBlockMemoryException
	{
    	flashBase   = base;
    	this.flashName   = flashName;
    	epcsMode    = isEpcs;
    	epcsOffset  = 0;

		try {
			// Loading the library here turns a missing library into a checked exception before the
			// connection tries the same load.
			System.loadLibrary("jni_jtagatlantic_wrapper");
		} catch(UnsatisfiedLinkError e) {
			throw new FlashBlockMemoryException("Unable to locate the jtag_atlantic library");
		}

    	// Only first time called, instantiate jtagChain socket through which flash messages will be sent
	    if ( null == flashTarget)
		{
			// The field always starts null in a new instance, so each instance opens its own
			// target connection here.
			flashTarget = new FlashmonTargetConnection();
			if ( !flashTarget.open( cableNameToConnect, deviceNumToConnect, instanceNumToConnect) ) {
				throw new FlashBlockMemoryException(flashTarget.getLastError());
			}
		}
	    
		if ( epcsMode)
			myDevice = new FlashDeviceEPCS( (int) flashBase, flashName, flashTarget);
		else
			myDevice = new FlashDevice( (int) flashBase, flashName, flashTarget);
		
		// The target link is closed before throwing, so a failed device open does not keep the
		// JTAG connection held.
		if ( !myDevice.open())
		{
			flashTarget.close();
			throw new FlashBlockMemoryException( "Unable to open flash-device after successfully communicating \n" +
			   "with target.\n" +
			   "It is likely that you are using a flash-programming FPGA design which\n" +
			   "was not created for your target board.\n" +
			   FlashmonTargetConnection.boardHint
			   );
		}

		// Empty memory which extends to cover entire address space of device
		myMemory = new SegmentedMemory( 0, myDevice.getTotalSize() - 1);
	}
	
	// Add data to Flash.  In EPCS mode the data is placed after the configuration data.
	public  byte[] addData( long  base, byte[]  bytes, ProgressDisplay  progressDisplay)
	{
		// In EPCS mode, base is shifted past the configuration. With flashBase 0x1000 and
		// offsetPastConfig 0x40000, a base of 0x1100 lands at device offset 0x40100.
		byte[] rval;
		
		if ( epcsMode)
		{
			if ( 0 == epcsOffset)
				epcsOffset = ((FlashDeviceEPCS)myDevice).offsetPastConfig();
			// addAbsolute moves epcsOffset to the end of what it wrote, so the configuration end
			// is saved first.
			long configEnd = epcsOffset;
			rval = addAbsolute( base + epcsOffset, bytes, progressDisplay);
			epcsOffset = configEnd; // data after the configuration leaves its end where it was
		}
		else
			rval = addAbsolute( base, bytes, progressDisplay);

		return rval;
	}
	
	/* 
	 * Adds configuration (SOF) data to flash.  In EPCS mode the data goes to the
	 * flash base; returns null on success, or the rejected bytes.
	 */
	public  byte[] addSOF( long  base, byte[]  bytes, boolean sof_preservation, ProgressDisplay  progressDisplay)
	{
		byte[] rval;
		
		if ( epcsMode) 
		{
			// Preservation keeps the user data that followed the old configuration and moves it to
			// just after the new configuration.
			if ( sof_preservation)
			{
				// get offset of first non-config byte
				long config_size = ((FlashDeviceEPCS)myDevice).offsetPastConfig();
				
				// When the sizes are equal, the user data already starts where the new
				// configuration ends, so only the configuration is written.
				if ( config_size != bytes.length)
				{
					// Read the existing contents past the old configuration data
					int total_sz = myDevice.getTotalSize();
					// Stages every block from the old configuration end to the device end. A
					// device read failure rejects the configuration.
					if ( null == read( config_size))
						return bytes;

					byte[] filler;             			   
					
	             	// A larger configuration leaves less room, so only total_sz - bytes.length
	             	// bytes are kept. With total 0x100000, old config 0x40000 and new config
	             	// 0x50000, 0xB0000 bytes are taken from 0x40000.
	             	if ( config_size < bytes.length)
	             		filler = get( config_size, (total_sz - bytes.length));
	             	else
	             		filler = get( config_size);
	             		
	             	// A successful addAbsolute at offset 0 sets epcsOffset to bytes.length, so
	             	// addData then places the filler directly after the new configuration.
	             	if ( null != (rval = addAbsolute( flashBase, bytes, progressDisplay)))
	             		rval = bytes;
	             	else
	             		rval = addData( flashBase, filler, progressDisplay);
				}
				else
		    	    rval = addAbsolute( flashBase, bytes, progressDisplay);
			}
			else
			{   // pad the data following the configuration with erased bytes
				// Eight erased bytes, which addData places directly after the new configuration
				// for the same reason as the filler above.
				byte[] replacer = { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, };
				
             	if ( null != (rval = addAbsolute( flashBase, bytes, progressDisplay)))
             		rval = bytes;
             	else
             		rval = addData( flashBase, replacer, progressDisplay);
			}
		}
		else
    	    rval = addAbsolute( base, bytes, progressDisplay);

		return rval;
	}

    /* Adds the bytes at an absolute flash address.  Returns null on success, or the
    *  bytes themselves if they do not fit or the flash could not be read.
    */  
	public byte[] addAbsolute( long base, byte[]  bytes, ProgressDisplay  progressDisplay)
	{
		if ( 0 > base) throw new IllegalArgumentException( "Data base address must be positive");
		if ( null == bytes) throw new IllegalArgumentException( "Cannot add an empty data array");

		// Device-relative offset used for every staging key.
		long address = base - flashBase;
		
		// Unless intersection with the device range reports the full length, the bytes are
		// returned as not fitting and nothing is staged.
		if( bytes.length != (int)myMemory.intersection( address, bytes.length) ) {
			return bytes;
		}

		byte[] oldBytes;
		long pos = address;

		ByteArray ba = new ByteArray(bytes);

		// walk through the erase blocks covered by the data
		while( ba.length() > 0) {

			EraseBlock block = myDevice.findEraseBlock( pos);

			if ( null == block)
				return bytes;
			// The whole block is read, so the bytes around the new data keep their device contents
			// when the block is erased and rewritten.
			if ( !myDevice.read( (oldBytes = new byte[block.getSpan()]), block.getOffset(), progressDisplay))
				return bytes;

			// A block's device contents are staged only the first time it is touched, so earlier
			// staged edits in it are kept.
			if ( !myMemory.has( block.getOffset()))
				myMemory.add( block.getOffset(), oldBytes);

			byte[] next;
			// Takes only what fits before the block ends. With a block at 0x10000 spanning
			// 0x10000, pos 0x1F000 and 0x3000 bytes left, 0x1000 bytes are taken and pos moves to
			// 0x20000.
			if ( ba.length() > block.getSpan() - (pos - block.getOffset())) {
				next = ba.removeFirstBytes((int)(block.getSpan() - (pos - block.getOffset())));
			} else {
				next = ba.removeFirstBytes(ba.length());
			}

			myMemory.add( pos, next);
			// drop blocks whose contents are unchanged
			if ( Arrays.equals( oldBytes, myMemory.get( block.getOffset(), block.getSpan())))
				myMemory.remove( block.getOffset());
			
			// continue at the start of the next erase block
			pos += block.getSpan() - (pos - block.getOffset()) ;
		}
		
		// epcsOffset is device-relative: the end of the data just added, which addData puts back
		// to the end of the configuration.
		if ( epcsMode)
			epcsOffset = address + bytes.length;
		
		return null;
	}

	public long  base( )
	{
		return flashBase;
	}

	public void clear() {
		myMemory.clear();
	}

	/**
	 * Same fit test as addAbsolute, without staging anything.
	 */
	public boolean  checkAbsoluteFit(long base, int length)
	{
		if ( 0 > base) throw new IllegalArgumentException( "Address cannot be negative");
		if ( 0 > length) throw new IllegalArgumentException( "Length must be positive");
		long address = base - flashBase;
		if( length != (int)myMemory.intersection( address, length) ) {
			return false;
		}
		return true;
	}
	
		
	// report back whether user-data fits into Flash without overwriting the sof area.
	public boolean  checkDataFit(long base, int length)
	{
		if ( 0 > base) throw new IllegalArgumentException( "Address cannot be negative");
		if ( 0 > length) throw new IllegalArgumentException( "Length must be positive");
		if ( epcsMode)
		{
			if ( 0 == epcsOffset)
				epcsOffset = ((FlashDeviceEPCS)myDevice).offsetPastConfig();
				// This line is not governed by the if above. It runs on every EPCS call, shifting
				// base past the configuration as addData does.
				base += epcsOffset;
		}
		long address = base - flashBase;
		if( length != (int)myMemory.intersection( address, length) ) {
			return false;
		}
		return true;
	}

	public void  close()
	{
		flashTarget.close();
	}

	/**
	 * Erases the device block by block without using the staged data. It throws if a block does
	 * not start exactly where the previous one ended.
	 */
	public boolean  erase()  throws  FlashBlockMemoryException
	{
		long address = 0;
		long total = Unsigned.toLong( myDevice.getTotalSize());
		EraseBlock block;
		int span;
		ProgressDisplay p = new ProgressDisplay("Entirely erasing " + this.getName(), address, total);
		while ( address < total) {
			block = myDevice.findEraseBlock( address);
			if ( null == block)
				throw new FlashBlockMemoryException( "Unable to locate erase block.");
			if ( block.getOffset() != address)
				throw new FlashBlockMemoryException( "Erase blocks out of sequence.");
			span = block.getSpan();
			if ( !myDevice.eraseRange( address, span))
				throw new FlashBlockMemoryException( "Erase process interrupted.");
			address += span;
			p.add(span);
		}
		p.done();
		return true;
	}

	public byte[] get( long  address)
	{
		return myMemory.get( address);
	}

	public byte[] get( long  address, long  length)
	{
		return myMemory.get( address, length);
	}

	public String  getName( )
	{
		return flashName;
	}


	public FlashBlockMemory  read( )
	{
		return read( 0, myDevice.getTotalSize());
	}

	public FlashBlockMemory  read( long  addr)
	{
		return read( addr, myDevice.getTotalSize() - addr);
	}


	public FlashBlockMemory  read( long  address, long  length)
	{
		int totalSize = myDevice.getTotalSize();

		if ( 0 > address) throw new IllegalArgumentException( "Address cannot be negative");
		if ( 0 > length) throw new IllegalArgumentException( "Length must be positive");

		if ( address >= totalSize) throw new IllegalArgumentException( "Address greater than memory size");

		// The length is clipped at the device end instead of being rejected.
		if ( address + length > totalSize)
			length = totalSize - address;

		byte[] bytes;

		while ( 0 < length) {
			EraseBlock block = myDevice.findEraseBlock( address);
			if ( null == block)
				break;
			if ( !myDevice.read( (bytes = new byte[block.getSpan()]), block.getOffset()))
				return null;
			// Blocks already staged are not reloaded, so edits staged earlier in them survive.
			if ( !myMemory.has( block.getOffset()))
				myMemory.add( block.getOffset(), bytes);
			// Subtracts the distance from address to the block end. With address 0x1800 in a block
			// at 0x1000 spanning 0x1000 and length 0x3000, length becomes 0x2800 and address
			// becomes 0x2000.
			length -= block.getOffset() + block.getSpan() - address;
			address = block.getOffset() + block.getSpan();
		}
		return this;
	}

	protected void  setName( String  flashName)
	{
		this.flashName = flashName;
	}


	public String  toString( )
	{
		return flashName + ": " + super.toString();
	}
	
	// Returns the total size written, or a negative value if verification fails.
	public int  write( boolean  verify)  throws  FlashBlockMemoryException
	{
		// Nothing to do for an empty memory.
		if (myMemory.isEmpty()) return 0;

		Iterator  itr;
		Object    segment;
		long      address;
		byte[]    bytes;
		int       written = 0;

		long   verify_addr;
		byte[] verify_bytes;
		ProgressDisplay eraseDisplay = null , writeDisplay = null , verifyDisplay = null ;

		if 
		(myMemory.getNumSegments() > 1) {
			// The erase progress display is shown only when more than one segment is staged.
			eraseDisplay = new ProgressDisplay("Erasing " + myMemory.getNumSegments()+" Sectors", 0.f,  myMemory.getNumSegments()
		);
		}
		for ( itr = myMemory.iterator(); itr.hasNext();) {
			segment = itr.next();
			address = myMemory.getAddr( segment);
			EraseBlock block = myDevice.findEraseBlock( address);
			// Holds for segments staged by addAbsolute or read, which always begin at a block
			// offset.
			if ( block.getOffset() != address)
				throw new FlashBlockMemoryException(
					"Segment doesn't correspond with erase block.");
			if ( !myDevice.erase( address))
				throw new FlashBlockMemoryException(
					"Erase-operation failed on device.");
			if(eraseDisplay != null) eraseDisplay.add(1.f);
			
		}
		if(eraseDisplay != null) eraseDisplay.done();
		writeDisplay = new ProgressDisplay("Writing " + myMemory.total()/1024+"KBytes ", 0.f,  myMemory.total());
		for ( itr = myMemory.iterator(); itr.hasNext();) {
			segment = itr.next();
			bytes   = myMemory.get( segment);
			address = myMemory.getAddr( segment);
			// All blocks are erased before any is programmed. The staged segments stay in memory
			// afterwards until clear is called.
			if ( !myDevice.write( bytes, address, writeDisplay))
				throw new FlashBlockMemoryException(
					"Write-operation failed on device.");
			written += bytes.length;
		}
		writeDisplay.done();
		verifyDisplay = new ProgressDisplay("Verifying " + written/1024+"KBytes of data", 0.f,  written);
		for ( itr = myMemory.iterator(); itr.hasNext();) {
			segment = itr.next();
			if ( verify) {
				verify_addr  = myMemory.getAddr( segment);
				verify_bytes = myMemory.get( segment);
				EraseBlock block = myDevice.findEraseBlock( verify_addr);
				if ( block.getOffset() != verify_addr)
					throw new FlashBlockMemoryException(
						"Verify segment different address than erase block.");
				if ( block.getSpan() != verify_bytes.length)
					throw new FlashBlockMemoryException(
						"Verify segment different length than erase block.");
				byte[] bytes_read = new byte[verify_bytes.length];
				if ( !myDevice.read( bytes_read, verify_addr,verifyDisplay))
					throw new FlashBlockMemoryException(
						"Error reading flash during verification.");
				if ( !Arrays.equals( verify_bytes, bytes_read)) {
					// A mismatch returns -(written)-1, so it is always negative, even when nothing
					// was written. For example, 4096 bytes written gives -4097, which cannot be
					// confused with 0 for an empty memory.
					return  0 - written - 1;
				}
			}
		}
		if(verify) verifyDisplay.done();
		return  written;
	}
}
