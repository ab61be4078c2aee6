/*
 * Carries the flash programmer's byte traffic over a JTAG link to a target design and sets that
 * link up. open creates the link, resynchronises with the target through FlashmonProtocolPacket,
 * and then asks the target for its buffer size. Each step runs only if the one before it
 * succeeded, and a failure leaves a message in lastError. After open, sendBytes and getBytes move
 * raw bytes through sendBytesJTAG and getBytesJTAG. Both loops poll the link once per millisecond
 * until their array is done or their timeout count runs out.
 */
package com.torrazo.flashDevice;

import com.torrazo.jnijtagatlantic.JtagAtlanticConnection;
import com.torrazo.utilities.ProgressDisplay;

import java.io.InputStream;
import java.io.OutputStream;

public class FlashmonTargetConnection
{
	/**
	 * Shown to the user when the target does not answer like a flash-programming design;
	 * FlashBlockMemory also adds it to its device-open error.
	 */
	public  static String  boardHint =
		"\n"  +
		"  In order to program flash, you must first create a purpose-built\n" +
		"  flash-programming design (i.e. FPGA configuration) and associate it with\n" +
		"  your particular board.  The Nios development kit is delivered with purpose-built\n" +
		"  flash-programming designs pre-built for several development boards.  If you wish\n" +
		"  to program flash on your own board, you must first create a flash-programming\n" +
		"  design.\n" +
		"\n" +
		"  The process of creating a flash-programming design for your board is mostly\n" +
		"  automated.  From a bash-shell, execute this script:\n" +
		"\n" +
		"        mk_target_board --help\n" +
		"\n" +
		"  The help-message includes references to other documentation on programming\n" +
		"  flash and targeting Nios systems to custom board designs.\n";

	private  InputStream   inStream;
	private  OutputStream  outStream;
	/**
	 * Timeouts are counted as 1 ms polling passes, not measured wall time.
	 */
	private  int           readTimeoutMilliseconds     = 1000;
	private  int           writeTimeoutMilliseconds    = 1000;

	/**
	 * Stays 0 until open succeeds, then holds the first integer of the target's reply to the 'B'
	 * query.
	 */
	private  int             bufferSize = 0;
	/**
	 * Created only in open, so close and every transfer need open to have been called first.
	 */
	private  JtagAtlanticConnection jtagLink;

	/**
	 * When true, each chunk accepted by the link is followed by reading back the same number of
	 * bytes and discarding them.
	 */
	private  boolean       zeroEcho = false;

	/**
	 * Holds the message from the most recent failing step of open, or "" if no step has failed.
	 */
	private  String        lastError = "";


	public int getReadTimeoutMilliseconds()
	{
		return  readTimeoutMilliseconds;
	}

	public int getWriteTimeoutMilliseconds()
	{
		return  writeTimeoutMilliseconds;
	}

	/**
	 * Allows 3 ms per 32 bytes. For example, 32000 bytes gives 32000*1000*3/32000 = 3000 ms, while
	 * 1000 bytes gives 93 ms, which the minimum raises to 500.
	 */
	public int getWriteTimeoutMilliseconds( int  sizeInBytes)
	{
		// 3 times nominal, with a 1/2-second minimum.
		//
		return  Math.max( ((sizeInBytes * 1000 * 3) / 32000), 500);
	}

	public long getClockHertz()
	{
		// This is hard-coded.  An alternative is to read
		// the timer/counter in the target design, and compare against
		// SYSTEM_CLOCK.
		//
		return 50000000L;
	}


	public int getBufferSize()
	{
		return  bufferSize;
	}

	public void  setReadTimeoutMilliseconds( int  readTimeoutMilliseconds)
	{
		this.readTimeoutMilliseconds  = readTimeoutMilliseconds;
	}

	public void  setWriteTimeoutMilliseconds( int  writeTimeoutMilliseconds)
	{
		this.writeTimeoutMilliseconds = writeTimeoutMilliseconds;
	}

	public boolean getBytes( byte[]  outMessage)
	{
		return getBytes( outMessage, getReadTimeoutMilliseconds());
	}

	public boolean sendBytes( byte[]  outMessage)
	{
		// Sends derive their timeout from the message length, but reads use the fixed
		// readTimeoutMilliseconds.
		return sendBytes(outMessage, getWriteTimeoutMilliseconds( outMessage.length));
	}


	public boolean  sendBytes( byte[]  outMessage, int  timeoutMilliseconds)
	{
		return sendBytesJTAG( outMessage, timeoutMilliseconds);
	}

	public boolean getBytes( byte[]  inMessage, int  timeoutMilliseconds)
	{
		return getBytes( inMessage, timeoutMilliseconds, null);
	}

	public boolean getBytesWithProgress( byte[]  inMessage, ProgressDisplay  progressDisplay)
	{
		return getBytes( inMessage, getReadTimeoutMilliseconds(), progressDisplay);
	}

	public boolean getBytes( byte[]  inMessage, int  timeoutMilliseconds,ProgressDisplay  progressDisplay)
	{
		return getBytesJTAG( inMessage, timeoutMilliseconds, progressDisplay);
	}

	public void  close()
	{
		jtagLink.close();
	}

	@SuppressWarnings("unused")
	private boolean  sendBytesSerial( byte[]  outMessage, int  timeoutMilliseconds)
	{
		try {
			outStream.write( outMessage);
			outStream.flush();
		}
		catch ( Exception  e) {
			System.out.println(e.toString());
			return( false);
		}
		return( true);
	}

	@SuppressWarnings("unused")
	private boolean getBytesSerial( byte[]  inMessage, int  timeoutMilliseconds)
	{
		int  totalSleepCount     = 0;
		int  prevSleepCount      = 0;
		int  prevAvailable       = 0;
		int  available;

		try {
			while ( true) {
				available = inStream.available();
				if ( available >= inMessage.length) {
					break;
				}
				Thread.sleep( 1);
				// restart the timeout while data keeps arriving
				if ( inStream.available() > available) {
					totalSleepCount = 0;
				}
				if ( totalSleepCount++ > timeoutMilliseconds) {
					return  false;
				}
			}
			inStream.read( inMessage);
		}
		catch ( Exception  e) {
			System.out.println(e.toString());
			return( false);
		}
		return( true);
	}

	public void setZeroEcho(boolean state){
		zeroEcho = state;
	}

	// use array slicing to resend sub array
	private boolean  sendBytesJTAG( byte[]  outBytes, int  timeoutMilliseconds)
	{
		int  bytesSent;

		ShrinkingByteArray sba = new ShrinkingByteArray(outBytes);

		while(sba.getLength() > 0){
			// write returns how many bytes the link took, possibly fewer than offered or zero, so
			// the remaining tail is offered again on the next pass.
			bytesSent  = jtagLink.write( sba.toBytes() );
			// remove the bytes sent:
			if(0 < bytesSent) { sba.breakOffFirstChunk( bytesSent ); if(zeroEcho) getBytesJTAG( new byte[bytesSent], timeoutMilliseconds,null); }
			// The budget is counted down once for each pass that leaves bytes unsent, and it is
			// never reset when a pass makes progress. A timeout of 500 therefore allows about 500
			// such passes in total.
			if(sba.getLength() > 0) {
				if ( timeoutMilliseconds-- <= 0) {
					System.err.println( "Send (" + outBytes.length + ") failed.");
					return( false);
				}
				try	{ Thread.sleep( 1); }
				catch ( Exception  e) {
					System.out.println(e.toString());
					// An interrupted sleep also switches echo consumption off for later sends.
					zeroEcho = false;
					return( false);
				}
			}
		}
		return true;
	}

	private boolean getBytesJTAG( byte[]  inBytes, int  timeoutMilliseconds,ProgressDisplay p)
	{
		int    totalReceived = 0;
		int    capacity = inBytes.length;

		byte[] temp;
		int    bytesRetrieved = 0;

		// Each pass asks for only the bytes still missing and appends what arrives at
		// totalReceived, so partial reads add up in order. An empty array returns true at once.
		while(capacity > 0){
			temp = new byte[capacity];
			bytesRetrieved  = jtagLink.read( temp);

			if(0 < bytesRetrieved ){
				// The progress display is advanced by the bytes actually received in this pass,
				// not by the requested size.
				if(p!=null) p.add(bytesRetrieved);
				System.arraycopy( temp, 0, inBytes, totalReceived, bytesRetrieved );
				totalReceived += bytesRetrieved;
				capacity -= bytesRetrieved;
			}

			if (capacity > 0) {
				// As in sendBytesJTAG, one budget unit is spent for each pass that leaves the
				// array unfilled.
				if ( timeoutMilliseconds-- <= 0) {
					return( false);
				}

				try { Thread.sleep( 1); }
				catch ( Exception  e) {
					System.out.println(e.toString());
					return( false);
				}
			}
		}
		return true;
	}

	/**
	 * Reads one byte at a time and stops at the first read that gets nothing within the timeout.
	 * Each new byte starts a fresh call with a full timeout, so this returns only after the link
	 * has been quiet that long.
	 */
	void discardPendingBytes(int timeoutMilliseconds)
	{
		byte inBytes[] = new byte[1];
		while( true ) { if (!getBytesJTAG(inBytes, timeoutMilliseconds,null)) break;}
	}


	private boolean readTargetBufferSize()
	{
		FlashmonProtocolPacket  outPacket;
		FlashmonProtocolPacket  inPacket;

		// A 'B' packet asks the target for its buffer size, and the reply's first integer payload
		// value is taken as that size.
		outPacket = new FlashmonProtocolPacket('B');

		if ( null == (inPacket = outPacket.getResponseFromTarget( this)) ) {
			lastError = "Unable to query target for buffer-size";
			return( false);
		}

		bufferSize  = (int) inPacket.getPayloadAsInts()[0];
		return( true);
	}

	public boolean open()
	{
		// default args which retrieves first altera jtag cable
		return( open( "", 1, 0));
	}

	public boolean open( String hardwareName, int deviceName, int instanceName)
	{
		boolean success;

		// the jtagLink object contains the connectionHandle to jtag_atlantic wrapper
		jtagLink = new JtagAtlanticConnection(hardwareName, deviceName, instanceName);

		success = jtagLink.isOpen();

		// Set only when no link handle was obtained.
		if( !success )
			lastError = "Unable to find a flash-programming target on the JTAG chain.\n" +
			"  (Another process may be using the device--for example, nios2-terminal\n" +
			"   or another nios2-flash-programmer session).";

		// if the jtag channel could be opened normally, test end to end communication from host to target
		if( success ) success = FlashmonProtocolPacket.reSynch(this);

		// success is also false after a failed link open, so this replaces the message above. Any
		// failure before the buffer-size query therefore leaves boardHint as the error.
		if( !success )  lastError = boardHint;

		// readTargetBufferSize sets its own lastError if it fails.
		if ( success ) success = readTargetBufferSize();

		return(success);
	}


	public String getLastError()
	{
		return( lastError);
	}
}
