/*
 * Collects Option objects in the order they are added, which is the order getOptions gives them
 * back.
 */
package com.torrazo.commandOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The options a program takes, in the order they were added.
 */
public class Options
{
	private final List<Option> options = new ArrayList<Option>();

	public void addOption(Option option)
	{
		options.add(option);
	}

	public void addOption(String longName, String shortName, boolean hasArg, String description)
	{
		// A null argument name makes CmdApp treat this option's value as a string, never a file.
		options.add(new Option(longName, shortName, hasArg, null, description));
	}

	public void addOption(String longName, boolean hasArg, String description)
	{
		addOption(longName, null, hasArg, description);
	}

	public List<Option> getOptions()
	{
		// The list itself is returned, not a copy, so changes a caller makes show up here.
		return options;
	}
}
