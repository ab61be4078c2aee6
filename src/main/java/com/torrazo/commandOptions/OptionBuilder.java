package com.torrazo.commandOptions;

/**
 * Builds an Option step by step; create() returns it and clears the builder for the next one.
 */
public class OptionBuilder
{
	private static String shortName;
	private static boolean hasArg;
	private static String argName;
	private static String description;

	private OptionBuilder()
	{
	}

	public static void withShortOpt(String name)
	{
		shortName = name;
	}

	public static void hasArg()
	{
		hasArg = true;
	}

	/** The value always follows '=' or a space, so the separator needs no keeping. */
	public static void withValueSeparator(char separator)
	{
	}

	public static void withArgName(String name)
	{
		argName = name;
	}

	public static void withDescription(String text)
	{
		description = text;
	}

	public static Option create(String longName)
	{
		Option option = new Option(longName, shortName, hasArg, argName, description);
		shortName = null;
		hasArg = false;
		argName = null;
		description = null;
		return option;
	}
}
