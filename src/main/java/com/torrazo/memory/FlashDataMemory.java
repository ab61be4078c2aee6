/*
 * Pairs an optional SrecordMemory with a reference designator and a data-type code. Most methods
 * forward to that memory and return an empty value (null, -1, 0, false or true) while it is null.
 * read fills a new memory from a file and takes the designator, type, base and end from a
 * colon-separated header when the file has one. write rebuilds that header from the current fields
 * before writing. clear drops the memory entirely, which lets read be used again.
 */
package com.torrazo.memory;

import com.torrazo.utilities.Unsigned;

import java.util.Iterator;

public class FlashDataMemory 
{
	private String flashName = null;
	private String referenceDesignator = null;
	private SrecordMemory  myMemory;
	
   /**
    * One of the FLASH_* codes below; it is stored in the header as one byte.
    */
   private  int            flashDataType;

   public   static  final  int  FLASH_INVALID  = 0;
   public   static  final  int  FLASH_CODE     = 1;
   public   static  final  int  FLASH_DESIGN   = 2;
   public   static  final  int  FLASH_BINARY   = 3;
	
	/**
	 * Leaves the memory null, so every forwarding method returns its empty value until read is
	 * called.
	 */
	public FlashDataMemory( String name)
	{
		myMemory  = null;
		referenceDesignator  = null;
		flashName = name;
		
		flashDataType = FLASH_INVALID;
	}
	
	public FlashDataMemory(long base, long end, String flashName)
	{
		this.myMemory = new SrecordMemory(base, end, flashName);
		this.flashName      = flashName;
		this.referenceDesignator   = flashName;

		// The designator defaults to the memory name.
		flashDataType   = FLASH_CODE;
	}
	
	public FlashDataMemory(long base, long end, String flashName, String refDesg)
	{
		this.myMemory = new SrecordMemory(base, end, flashName);
		this.flashName      = flashName;
		this.referenceDesignator   = refDesg;
		
		flashDataType   = FLASH_CODE;
	}
	
	public FlashDataMemory(long base, long end, String flashName, String refDesg, int flashType)
	{
		this.myMemory = new SrecordMemory(base, end, flashName);
		this.flashName      = flashName;
		this.referenceDesignator   = refDesg;
		
		flashDataType   = flashType;
	}
	
	public  byte[]  add( long  base, byte[]  bytes)
    {
        return (null != myMemory)
            ? myMemory.add( base, bytes)
            : null;
    }
	public  long base()
    {
        return (null != myMemory)
            ? myMemory.base()
            : -1;
    }
	public  void clear()
    {
        myMemory = null;
    }
	public  boolean copy( Memory  mmry)
    {
        if ( null != myMemory)
            myMemory.copy( mmry);
        // Returns false without copying anything when no memory is held.
        return  (null != myMemory);
    }
	public  long end()
    {
        return (null != myMemory)
            ? myMemory.end()
            : -1;
    }
	public  byte[]  get( long  base)
    {
        return (null != myMemory)
            ? myMemory.get( base)
            : null;
    }
	public  byte[]  get( Object  sgmt)
    {
        return (null != myMemory)
            ? myMemory.get( sgmt)
            : null;
    }
	public  long getAddr( Object  sgmt)
    {
        return (null != myMemory)
            ? myMemory.getAddr( sgmt)
            : -1;
    }
	public  String getDesignator()
    {
        return  referenceDesignator;
    }
	public  String getName()
    {
        return  (null != myMemory)
            ? myMemory.getName()
            : null;
    }

	public  int getType()
    {
        return  flashDataType  ;
    }

	public  boolean has( long  base)
    {
        return (null != myMemory)
            ? myMemory.has( base)
            : false;
    }
	public  long intersection( long  base, long  sz)
    {
        return  (null != myMemory) 
            ? myMemory.intersection( base, sz)
            : 0L;
    }
	public  boolean  isEmpty()
    {
        return  (null != myMemory)
            ? myMemory.isEmpty()
            : true;
    }
	public  Iterator  iterator()
    {
        return  (null != myMemory)
            ? myMemory.iterator()
            : null;
    }
	public  boolean read( String  filename)  throws  RWMemoryException
    {
        return read( filename, 0);
    }
	
	 public  boolean read( String  filename, long  base)  throws  RWMemoryException
	    {
    	long flashBase = 0L;
    	long flashSize = 0x7ffffffeL;
    	
    	// read is allowed only while no memory is held, that is, after the name-only constructor
    	// or after clear.
    	if ( null != myMemory)
    		throw new RWMemoryException("Can't read into pre-defined flash memory");
    	
    	// Read into a blank memory covering the whole address space, then take
    	// base and end from the header if there is one.
        SrecordMemory mmry = new SrecordMemory(0, 0x7fffffffL, null);
        
        mmry.read( filename, base);
        
		if ( null == mmry.getHeader() )   // no header: treat as plain binary data
		{
			// A file without a header is taken as binary. It gets an empty designator and keeps
			// the default span of 0 to 0x7ffffffe.
			referenceDesignator        = "";
			flashDataType    = FLASH_BINARY;
		}
		else
		{
		    // header format: designator:type:base:end
		    StringBuffer  hdr = new StringBuffer( mmry.getHeader());
		    if ( hdr.indexOf( ":") < 0)
		    	throw new RWMemoryException( "Malformed FLASH file header");
		    // The text before the first colon is the designator. After it come the type, base and
		    // end, read by the Unsigned chomp helpers, and each must be preceded by exactly one
		    // colon.
		    referenceDesignator = hdr.substring( 0, hdr.indexOf( ":"));
		    hdr.delete( 0, hdr.indexOf( ":") + 1);
		    flashDataType = Unsigned.toInt( Unsigned.chompByte( hdr));
		    if ( hdr.indexOf( ":") != 0)
		    	throw new RWMemoryException( "Malformed FLASH file header");
		    hdr.delete( 0, 1);
		    flashBase = Unsigned.chompInt( hdr);
		    if ( hdr.indexOf( ":") != 0)
		    	throw new RWMemoryException( "Malformed FLASH file header");
		    hdr.delete( 0,1);
		    flashSize = Unsigned.chompInt( hdr);
		}
        
        // discard old SREC entirely, to not leave old pieces around.
        myMemory = new SrecordMemory( flashBase, flashSize, flashName);
        
        // Copies all data read from the file into the new bounds and returns true, because
        // myMemory is now set.
        return copy( mmry);
    }

	public  String  toString()
    {
        return  "FLASH: " + myMemory.toString();
    }
	public  boolean write( String  filename)
    {
    	// Needs a held memory. The header is rebuilt here, so edits to the designator, type or
    	// bounds are written out.
    	forceHeader();
        return myMemory.write( filename);
    }
	
	private void forceHeader()
	{
		// A null designator makes the StringBuffer constructor throw, so a designator must come
		// from a constructor or from read.
		StringBuffer  header = new StringBuffer(referenceDesignator);
		header.append(":");
		// Written in the same order that read expects: the type as a byte, then base and end cast
		// to int.
		header.append(Unsigned.toHexString(  (byte) flashDataType));		
		header.append(":");
		header.append(Unsigned.toHexString( (int) myMemory.base()));
		header.append(":");
		header.append(Unsigned.toHexString( (int) myMemory.end()));
		myMemory.setHeader(header.toString());
	}
	
	public long estimateSize()
	{
		return myMemory.total();
	}
	/**
	 * Counts how many bytes in the region have data specified, as reported by the SrecordMemory.
	 */
	long has(long start, long length)
	{
		return myMemory.howManyBytesSpecifiedInRegion(start, length);
	}
}
