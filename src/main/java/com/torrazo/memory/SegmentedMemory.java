package com.torrazo.memory;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bytes held in segments within the inclusive bounds [base, end]. Segments are keyed by their
 * start address. New bytes overwrite what they overlap, and overlapping segments become one; a
 * segment is never joined to a neighbour it only touches, so a caller that adds whole blocks keeps
 * one segment per block.
 */
public class SegmentedMemory implements Memory
{
	private final long base;
	private final long end;
	private final TreeMap<Long, byte[]> segments = new TreeMap<Long, byte[]>();

	public SegmentedMemory( long base, long end)
	{
		this.base = base;
		this.end  = end;
	}

	public long base()
	{
		return base;
	}

	public long end()
	{
		return end;
	}

	/**
	 * Copies the bytes in at addr.
	 *
	 * @return null, or the bytes themselves when they do not all fit within the bounds
	 */
	public byte[] add( long addr, byte[] bytes)
	{
		if ( intersection( addr, bytes.length) != bytes.length)
			return bytes;
		if ( 0 == bytes.length)
			return null;
		long first = addr;
		long last = addr + bytes.length - 1;
		Map.Entry<Long, byte[]> before = segments.lowerEntry( first);
		if ( null != before && lastOf( before) >= first) {
			first = before.getKey();
			last = Math.max( last, lastOf( before));
		}
		for ( Map.Entry<Long, byte[]> e : segments.subMap( first, true, last, true).entrySet())
			last = Math.max( last, lastOf( e));
		byte[] merged = new byte[(int) (last - first + 1)];
		for ( Map.Entry<Long, byte[]> e : segments.subMap( first, true, last, true).entrySet())
			System.arraycopy( e.getValue(), 0, merged, (int) (e.getKey() - first), e.getValue().length);
		System.arraycopy( bytes, 0, merged, (int) (addr - first), bytes.length);
		segments.subMap( first, true, last, true).clear();
		segments.put( first, merged);
		return null;
	}

	private static long lastOf( Map.Entry<Long, byte[]> e)
	{
		return e.getKey() + e.getValue().length - 1;
	}

	/** How many of the len bytes from addr lie within the bounds. */
	public long intersection( long addr, long len)
	{
		long first = Math.max( addr, base);
		long last = Math.min( addr + len - 1, end);
		return ( last >= first) ? last - first + 1 : 0;
	}

	/** Whether a held segment covers addr. */
	public boolean has( long addr)
	{
		Map.Entry<Long, byte[]> e = segments.floorEntry( addr);
		return null != e && lastOf( e) >= addr;
	}

	/** The len bytes from addr, or null unless all of them are held. */
	public byte[] get( long addr, long len)
	{
		byte[] result = new byte[(int) len];
		long pos = addr;
		while ( pos < addr + len) {
			Map.Entry<Long, byte[]> e = segments.floorEntry( pos);
			if ( null == e || lastOf( e) < pos)
				return null;
			int n = (int) Math.min( lastOf( e) - pos + 1, addr + len - pos);
			System.arraycopy( e.getValue(), (int) (pos - e.getKey()), result, (int) (pos - addr), n);
			pos += n;
		}
		return result;
	}

	/** The held bytes from addr to the end of the run of segments it lies in, or null. */
	public byte[] get( long addr)
	{
		long last = addr - 1;
		while ( has( last + 1))
			last = lastOf( segments.floorEntry( last + 1));
		return ( last < addr) ? null : get( addr, last - addr + 1);
	}

	public byte[] get( Object sgmt)
	{
		return segments.get( sgmt);
	}

	public long getAddr( Object sgmt)
	{
		return (Long) sgmt;
	}

	/** Drops the segment that holds addr. */
	public void remove( long addr)
	{
		if ( has( addr))
			segments.remove( segments.floorKey( addr));
	}

	public Iterator iterator()
	{
		return segments.keySet().iterator();
	}

	public long total()
	{
		long total = 0;
		for ( byte[] bytes : segments.values())
			total += bytes.length;
		return total;
	}

	public int getNumSegments()
	{
		return segments.size();
	}

	public boolean isEmpty()
	{
		return segments.isEmpty();
	}

	public void clear()
	{
		segments.clear();
	}

	/** Adds every segment of the other memory. */
	public void copy( Memory mmry)
	{
		for ( Iterator it = mmry.iterator(); it.hasNext();) {
			Object sgmt = it.next();
			add( mmry.getAddr( sgmt), mmry.get( sgmt));
		}
	}

	/** How many bytes of [start, start+len) are held. */
	public long howManyBytesSpecifiedInRegion( long start, long len)
	{
		long count = 0;
		for ( Map.Entry<Long, byte[]> e : segments.entrySet())
			count += Math.max( 0, Math.min( lastOf( e), start + len - 1) - Math.max( e.getKey(), start) + 1);
		return count;
	}

	public String toString()
	{
		return getNumSegments() + " segments, " + total() + " bytes in [0x" + Long.toHexString( base)
			+ ", 0x" + Long.toHexString( end) + "]";
	}
}
