package com.torrazo.commandOptions;

/**
 * One command-line option: its long and short names, whether it takes an argument, and its help.
 */
public class Option
{
	private final String longName;
	private final String shortName;
	private final boolean hasArg;
	private final String argName;
	private final String description;

	Option(String longName, String shortName, boolean hasArg, String argName, String description)
	{
		this.longName = longName;
		this.shortName = shortName;
		this.hasArg = hasArg;
		this.argName = argName;
		this.description = description;
	}

	public String getLongName()
	{
		return longName;
	}

	public String getShortName()
	{
		return shortName;
	}

	public boolean hasArg()
	{
		return hasArg;
	}

	public String getArgName()
	{
		return argName;
	}

	public String getDescription()
	{
		return description;
	}
}
