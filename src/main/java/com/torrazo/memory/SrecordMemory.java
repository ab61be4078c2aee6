package com.torrazo.memory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A named SegmentedMemory read from and written to Motorola S-record files. The S0 record carries
 * the header text; S1, S2 and S3 records carry data with 2-, 3- and 4-byte addresses; S5 and S6
 * hold record counts and S7, S8 and S9 end the file.
 */
public class SrecordMemory extends SegmentedMemory
{
	/** Address bytes of record types S0..S9; S4 is not a record type. */
	private static final int[] ADDRESS_BYTES = { 2, 2, 3, 4, -1, 2, 3, 4, 3, 2 };
	private static final int DATA_BYTES_PER_RECORD = 32;

	private String name;
	private String header = null;

	public SrecordMemory( long base, long end, String name)
	{
		super( base, end);
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/** The S0 record's text, or null when the file had none. */
	public String getHeader()
	{
		return header;
	}

	public void setHeader( String header)
	{
		this.header = header;
	}

	/**
	 * Adds the file's data, with base added to each record's address. Consecutive records are
	 * gathered into one run before they are added.
	 */
	public boolean read( String filename, long base) throws RWMemoryException
	{
		ByteArrayOutputStream run = new ByteArrayOutputStream();
		long runAddr = 0;
		int lineNumber = 0;
		try ( BufferedReader in = new BufferedReader( new FileReader( filename))) {
			String line;
			while ( null != (line = in.readLine())) {
				lineNumber++;
				line = line.trim();
				if ( line.isEmpty())
					continue;
				byte[] rec = parseRecord( line);
				if ( null == rec)
					throw new RWMemoryException( filename + ":" + lineNumber + ": malformed S-record");
				int sum = 0;
				for ( int i = 0; i < rec.length - 1; i++)
					sum += rec[i];
				if ( (byte) ~sum != rec[rec.length - 1])
					throw new RWMemoryException( filename + ":" + lineNumber + ": bad S-record checksum");
				int type = line.charAt( 1) - '0';
				int addressBytes = ADDRESS_BYTES[type];
				long address = 0;
				for ( int i = 1; i <= addressBytes; i++)
					address = (address << 8) | (rec[i] & 0xFF);
				byte[] data = Arrays.copyOfRange( rec, 1 + addressBytes, rec.length - 1);
				if ( 0 == type) {
					header = new String( data, StandardCharsets.US_ASCII);
				} else if ( type <= 3) {
					address += base;
					if ( run.size() > 0 && address != runAddr + run.size()) {
						addRun( filename, runAddr, run);
					}
					if ( 0 == run.size())
						runAddr = address;
					run.write( data, 0, data.length);
				}
			}
		} catch ( IOException e) {
			throw new RWMemoryException( "Unable to read " + filename + ": " + e.getMessage());
		}
		addRun( filename, runAddr, run);
		return true;
	}

	/** The record's bytes after "Sn", or null when the line is not a well-formed S-record. */
	private static byte[] parseRecord( String line)
	{
		if ( !line.matches( "S[0-35-9]([0-9A-Fa-f]{2})+"))
			return null;
		byte[] rec = new byte[(line.length() - 2) / 2];
		for ( int i = 0; i < rec.length; i++)
			rec[i] = (byte) Integer.parseInt( line.substring( 2 + 2 * i, 4 + 2 * i), 16);
		int addressBytes = ADDRESS_BYTES[line.charAt( 1) - '0'];
		if ( (rec[0] & 0xFF) != rec.length - 1 || rec.length < addressBytes + 2)
			return null;
		return rec;
	}

	private void addRun( String filename, long runAddr, ByteArrayOutputStream run) throws RWMemoryException
	{
		if ( null != add( runAddr, run.toByteArray()))
			throw new RWMemoryException( filename + ": data at 0x" + Long.toHexString( runAddr)
				+ " lies outside the memory");
		run.reset();
	}

	/** Writes S0 with the header, the data as S3 records and S7; false if the file can't be written. */
	public boolean write( String filename)
	{
		try ( Writer out = new FileWriter( filename)) {
			byte[] hdr = (null == header) ? new byte[0] : header.getBytes( StandardCharsets.US_ASCII);
			out.write( record( 0, 0, hdr));
			for ( Iterator it = iterator(); it.hasNext();) {
				Object sgmt = it.next();
				byte[] bytes = get( sgmt);
				for ( int i = 0; i < bytes.length; i += DATA_BYTES_PER_RECORD)
					out.write( record( 3, getAddr( sgmt) + i,
						Arrays.copyOfRange( bytes, i, Math.min( i + DATA_BYTES_PER_RECORD, bytes.length))));
			}
			out.write( record( 7, base(), new byte[0]));
			return true;
		} catch ( IOException e) {
			return false;
		}
	}

	private static String record( int type, long address, byte[] data)
	{
		int addressBytes = ADDRESS_BYTES[type];
		byte[] rec = new byte[addressBytes + data.length + 2];
		rec[0] = (byte) (rec.length - 1);
		for ( int i = 0; i < addressBytes; i++)
			rec[addressBytes - i] = (byte) (address >> (8 * i));
		System.arraycopy( data, 0, rec, 1 + addressBytes, data.length);
		int sum = 0;
		StringBuilder line = new StringBuilder( "S" + type);
		for ( int i = 0; i < rec.length - 1; i++)
			sum += rec[i];
		rec[rec.length - 1] = (byte) ~sum;
		for ( byte b : rec)
			line.append( String.format( "%02X", b & 0xFF));
		return line.append( '\n').toString();
	}

	public String toString()
	{
		return name + ": " + super.toString();
	}
}
