/*
 * Reads and writes files through a native library that the static initializer loads and sets up
 * once. readFile first reads the raw bytes and returns them as plain text unless they start with
 * one of two known signatures. Once such a file is seen, every later read goes to the native
 * reader. Native reads and writes are wrapped in init and cleanup, whose shared use count limits
 * native setup and teardown to the first entry and the last exit. Native code builds results and
 * errors through createContents and createException, and error codes map to IpError through
 * errorMap.
 */
package com.torrazo.utilities;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileUtilities 
{
	/**
	 * The library must load before initIds0 is called, and errorMap is filled here so that
	 * findByCode and AlteraIpException can turn codes into constants.
	 */
	static 
	{
		loadLibraries();
		initIds0();
		errorMap= new HashMap<Integer, IpError>();
		for (IpError error : IpError.values())
		{
			FileUtilities.errorMap.put( error.code, error);
		}
	}

	private static boolean initialised;
	private static int useCount;

	private static void loadLibraries()
	{
		AltLibraryLoader ll = new AltLibraryLoader()
		{
			@Override
			protected void load(final String filename)
			{
				System.load(filename);
			}
		};

		ll.loadLibraries("sld_filejni");
	}

	private static native void initIds0();

	private FileUtilities()
	{
		// don't allow instantiation
	}

	private static synchronized void init()
	{
		// Post-increment: init0 runs only when the count goes from 0 to 1, and the synchronized
		// methods keep the count consistent.
		if (useCount++ == 0)
			init0();
	}

	private static native void init0();

	private static synchronized void cleanup()
	{
		// Pre-decrement: cleanup0 runs only when the count drops from 1 to 0.
		if (--useCount == 0)
			cleanup0();
	}

	private static native void cleanup0();

	public static synchronized FileContents readFile(
			final File file)
	{
		if (file == null)
			throw new NullPointerException();

		if (!initialised)
		{
			byte bytes[] = AltFile.readFileBytes(file.getPath());
			// A null read is treated as an empty file, which has no signature and comes back as
			// empty plain text.
			if (bytes == null)
				bytes = new byte[]{};


			if (!hasEncryptionSignature(bytes))
				return new FileContents(new String(bytes), false);

			// The flag is static and is never reset, so after one signed file even plain files go
			// through read1.
			initialised = true;
		}

		init();
		// The finally block keeps cleanup paired with init when read1 throws.
		try
		{
			return read1(file.getPath());
		}
		finally
		{
			cleanup();
		}
	}

	/**
	 * The length checks guard the indexed reads, so a file shorter than 8 bytes never matches.
	 * Masking with 0xFF lets signed bytes compare against values above 0x7F.
	 */
	static boolean hasEncryptionSignature(final byte bytes[])
	{
		// first known encryption signature
		if (bytes.length >= 8 &&
			(bytes[0] & 0xFF) == 0x8B &&
			bytes[1] == 0x13 &&
			(bytes[2] & 0xFF) == 0x9C &&
			bytes[3] == 0x2F)
			return true;

		// second known encryption signature
		if (bytes.length >= 12 &&
			bytes[0] == 0x4 &&
			bytes[1] == 0x6B &&
			bytes[2] == 0x13)
			return true;

		return false;
	}

	private static native FileContents read1(String path);

	// called from native code
	@SuppressWarnings("unused")
	private static FileContents createContents(
			final String text,
			final boolean encrypted)
	{
		return new FileContents(text, encrypted);
	}

	public static class FileContents
	{
		private final String text;
		private final boolean encrypted;

		private FileContents(
				final String text,
				final boolean encrypted)
		{
			this.text = text;
			this.encrypted = encrypted;
		}

		public String getText()
		{
			return text;
		}

		public boolean isEncrypted()
		{
			return encrypted;
		}
	}

	/**
	 * Writes text to a file through the native library.
	 * @param file the file to write
	 * @param contents text to write
	 * @param sourceFiles source files passed to the native writer
	 */
	public static synchronized void writeFile(
			final File file,
			final String contents,
			final Collection<File> sourceFiles)
	{
		if (file == null || contents == null || sourceFiles == null)
			throw new NullPointerException();
		if (sourceFiles.size() < 1)
			throw new IllegalArgumentException();
		String sources[] = new String[sourceFiles.size()];
		Iterator<File> j = sourceFiles.iterator();
		// Paths are copied in the collection's iteration order, before init, so rejected arguments
		// cause no native setup.
		for (int i=0; i<sources.length; i++)
		{
			final String source = j.next().getPath();
			if (source == null)
				throw new NullPointerException();
			sources[i] = source;
		}

		init();
		try
		{
			write0(file.getPath(), contents, 0, sources);
		}
		finally
		{
			cleanup();
		}
	}

	private static native boolean write0(
			String encryptedFile,
			String plainText,
			int representation,
			String sources[]);

	public enum IpError
	{
		SUCCESSFUL(0),
		INVALID_OEM_ID(1),
		FILENAME_TOO_LONG(2),
		CANT_OPEN_SOURCE_FILE(3),
		ERROR_READING_SOURCE_FILE(4),
		CANT_OPEN_TARGET_FILE(5),
		ERROR_WRITING_TARGET_FILE(6),
		NO_LICENSE(7),
		ERROR_READING_LICENSE(8),
		NO_READ_PEMISSION(9),
		NEWER_SOFTWARE_REQUIRED(10)
		;

		final int code;

		private IpError(final int code)
		{
			this.code = code;
		}

		/**
		 * Returns null for a code with no constant, such as 11.
		 */
		public static IpError findByCode(final int code)
		{
			return errorMap.get(code);
		}
	}

	static Map<Integer, IpError> errorMap;

	// called from jni
	@SuppressWarnings("unused")
	private static Exception createException(
			final int code,
			final String message)
	{
		return new AlteraIpException(code, message);
	}

	static class AlteraIpException extends RuntimeException
	{
		private static final long serialVersionUID = -4073621773493074534L;
		private final IpError code;

		private AlteraIpException(final int code, final String message)
		{
			super(message);
			// An unknown code leaves this field null.
			this.code = errorMap.get(code);
		}

		public IpError getCode()
		{
			return code;
		}
	}
}
