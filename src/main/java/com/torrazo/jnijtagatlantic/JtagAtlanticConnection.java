/*
 * Holds the native handle for a JTAG Atlantic link. The constructor loads the native wrapper
 * library and opens the link. Every other method passes the stored handle to a matching native
 * call.
 */
package com.torrazo.jnijtagatlantic;

public class JtagAtlanticConnection
{
	/**
	 * 0 means the open failed, and isOpen tests for exactly that.
	 */
	private int m_linkHandle         = 0;

	public boolean  isOpen()   { return  m_linkHandle != 0; }

	// Constructor, will attempt to open the link
	public JtagAtlanticConnection(String hardwareName, int deviceName, int instanceName)
	{
		System.loadLibrary("jni_jtagatlantic_wrapper");
		m_linkHandle = n_open(hardwareName, deviceName, instanceName);
		// The object is still built when the open fails, so callers must check isOpen before using
		// it.
		if( m_linkHandle == 0 ){
			String s = n_get_last_open_error();
			System.err.println("jtag_atlantic connection failed to open:\n"+s);
		}
	}

	public void close() { n_close(m_linkHandle); }

	public int flush() { return n_flush(m_linkHandle); }

	public int write(byte[] data) { return n_write(m_linkHandle,data); }

	public int read(byte[] data) { return n_read(m_linkHandle,data); }

	private native int    n_open(String hardwareName, int deviceName, int instanceName);
	private native String n_get_last_open_error();
	private native void n_close(int link);
	private native int n_flush(int link);
	private native int n_write(int link, byte[] data);
	private native int n_read(int link, byte[] data);
}
