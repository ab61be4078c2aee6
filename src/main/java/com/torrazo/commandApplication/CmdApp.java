package com.torrazo.commandApplication;

import com.torrazo.commandOptions.Option;
import com.torrazo.commandOptions.Options;
import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltArgs.ESwitchKind;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;

/**
 * A command-line application: its options parsed by AltArgs, its messages printed through
 * AltSystem. Besides the options it is given, every application takes --help, --quiet and
 * --verbose.
 */
public class CmdApp
{
	private final String name;
	private final AltArgs args;
	private final boolean verbose;

	private CmdApp(String name, AltArgs args)
	{
		this.name = name;
		this.args = args;
		verbose = args.getSwitch("verbose") != null;
	}

	/**
	 * Parses argv against the options. An option with an argument takes its value after '=' or a
	 * space.
	 *
	 * @return the application, or null after printing the usage for --help, or after reporting an
	 *    unknown option or a missing value
	 */
	public static CmdApp getInstance(String name, String[] argv, Options opts, String header, String footer)
	{
		AltArgs args = new AltArgs();
		args.setToolName(name);
		args.setToolDescription(header);
		args.addHelp(footer);
		for (Option o : opts.getOptions()) {
			ESwitchKind kind = !o.hasArg() ? null : "file".equals(o.getArgName()) ? ESwitchKind.FILE : ESwitchKind.STRING;
			args.addSwitch(o.getLongName(), o.getShortName(), kind, false, o.hasArg(), o.hasArg(), null)
				.setVeryShortHelpText(o.getDescription());
		}
		args.addSwitch("help", null, null, false, false, false, null).setVeryShortHelpText("print this help");
		args.addSwitch("quiet", null, null, false, false, false, null).setVeryShortHelpText("print less");
		args.addSwitch("verbose", null, null, false, false, false, null).setVeryShortHelpText("print more");
		args.setArgv(argv);

		CmdApp app = new CmdApp(name, args);
		if (app.hasEntry("help")) {
			app.usage();
			return null;
		}
		boolean errorFound = false;
		for (int i = 0; i < args.getSwitchCount(); i++) {
			String switchName = args.getSwitchName(i);
			AltArgs.SwitchDescription d = args.findSwitchDescription(switchName);
			if (AltString.stringIsInt(switchName)) {
				continue; // a positional argument
			} else if (null == d) {
				app.severe("Unknown option: --" + switchName);
				errorFound = true;
			} else if (d.isRequiresArgument() && "_".equals(args.getSwitchValue(i))) {
				app.severe("Option --" + d.getName() + " requires a value");
				errorFound = true;
			}
		}
		if (errorFound) {
			app.usage();
			return null;
		}
		return app;
	}

	public String getName()
	{
		return name;
	}

	/** Whether the option was given. */
	public boolean hasEntry(String option)
	{
		return args.getSwitch(option) != null;
	}

	public String getEntryValue(String option, String defaultValue)
	{
		return args.getSwitch(option, defaultValue);
	}

	/** The option's value, decimal or 0x hex; the default when it is absent or not a number. */
	public long getEntryValueInteger(String option, long defaultValue)
	{
		String value = args.getSwitch(option);
		if (null == value)
			return defaultValue;
		try {
			return AltString.stringToLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The option's value, else the first positional argument ending in ext, else the default. */
	public String getEntryFile(String option, String ext, String defaultValue)
	{
		String value = args.getSwitch(option);
		if (null != value)
			return value;
		for (String positional : args.getPositionalArguments()) {
			if (positional.endsWith(ext))
				return positional;
		}
		return defaultValue;
	}

	public void severe(String message)
	{
		AltSystem.printlnErr(message);
	}

	public void info(String message)
	{
		AltSystem.println(message);
	}

	/** Printed only with --verbose. */
	public void fine(String message)
	{
		if (verbose)
			AltSystem.println(message);
	}

	public void usage()
	{
		AltSystem.print(args.getHelpText());
	}
}
