package com.torrazo.utilities;

/**
 * Treats bytes and ints as unsigned values, and reads and writes them as hex text.
 */
public class Unsigned
{
	private Unsigned()
	{
	}

	/** The byte's bits in reverse order, as EPCS devices take configuration bytes. */
	public static byte reverseByte(byte b)
	{
		return (byte) (Integer.reverse(b) >>> 24);
	}

	/** 0..255 */
	public static int toInt(byte b)
	{
		return b & 0xFF;
	}

	/** 0..2^32-1 */
	public static long toLong(int i)
	{
		return i & 0xFFFFFFFFL;
	}

	/** Two upper-case hex digits. */
	public static String toHexString(byte b)
	{
		return toHexString(toInt(b), 2);
	}

	/** Eight upper-case hex digits. */
	public static String toHexString(int i)
	{
		return toHexString(i, 8);
	}

	/** Upper-case hex, zero-padded to at least that many digits. */
	public static String toHexString(int i, int digits)
	{
		String hex = Integer.toHexString(i).toUpperCase();
		while (hex.length() < digits)
			hex = "0" + hex;
		return hex;
	}

	/** Removes up to 2 leading hex digits from the text and returns their value; 0 if none. */
	public static byte chompByte(StringBuffer text)
	{
		return (byte) chomp(text, 2);
	}

	/** Removes up to 8 leading hex digits from the text and returns their value; 0 if none. */
	public static int chompInt(StringBuffer text)
	{
		return (int) chomp(text, 8);
	}

	private static long chomp(StringBuffer text, int maxDigits)
	{
		long value = 0;
		int digit;
		for (int n = 0; n < maxDigits && text.length() > 0
				&& (digit = Character.digit(text.charAt(0), 16)) >= 0; n++) {
			value = (value << 4) | digit;
			text.deleteCharAt(0);
		}
		return value;
	}
}
