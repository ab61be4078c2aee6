package com.torrazo.utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses argv once, in the constructor, before any switch can be described. Descriptions added
 * later take effect on parsing only if setArgv is called again.
 */
public class AltArgs
{
	/**
	 * One parsed argv entry. name is the long name when described, or the positional number.
	 */
	private static class AnArg
	{
		String name;
		String resolvedname;		// name after case folding, etc.
		String value;
		boolean used;
		String arg;

		public AnArg()
		{
		}

		@Override
		public String toString()
		{
			String result = String.format("%s=%s [%s]", resolvedname, value, used ? "read" : "unread");
			return result;
		}
	}

	public static enum ESwitchKind
	{
		INTEGER, FLOAT, BOOLEAN, STRING, FILE, DIRECTORY,
	}

	/**
	 * Within this class, parsing uses only the names, aliases and argumentCanBeSpaced. The other
	 * flags shape help text and defaults.
	 */
	public static class SwitchDescription
	{
		private String longName;
		private String shortName;
		private ESwitchKind kind;
		private boolean required;
		private boolean repeatable;
		private boolean requiresArgument;
		private boolean argumentCanBeSpaced;
		private boolean keyValueArgument;
		private String helpText;
		private String helpSet;
		private String veryShortHelpText;
		private String defaultValue;
		private List<String> choices;
		private List<String> aliases;
		private Enum<?> switchEnum;

		public List<String> getChoices()
		{
			return choices;
		}

		public void setChoices(List<String> choices)
		{
			this.choices = choices;
		}

		/**
		 * Choices are the constants' toString() values, in declaration order.
		 */
		public <T extends Enum<T>> void setChoices(Class<T> ek)
		{
			List<String> choices = new ArrayList<String>();
			for (T e : ek.getEnumConstants())
			{
				String s = e.toString();
				choices.add(s);
			}
			setChoices(choices);
		}

		public String getVeryShortHelpText()
		{
			return veryShortHelpText;
		}

		public void setVeryShortHelpText(String veryShortHelpText)
		{
			this.veryShortHelpText = veryShortHelpText;
		}

		public String getHelpText()
		{
			return helpText;
		}

		public void setHelpText(String helpText)
		{
			this.helpText = helpText;
		}

		public String getHelpSet()
		{
			return helpSet;
		}

		public void setHelpSet(String helpSet)
		{
			this.helpSet = helpSet;
		}

		public String getName()
		{
			return longName;
		}

		public void setName(String longName)
		{
			this.longName = longName;
		}

		public String getVeryShortName()
		{
			return shortName;
		}

		public void setVeryShortName(String shortName)
		{
			this.shortName = shortName;
		}

		public boolean isRequired()
		{
			return required;
		}

		public boolean isRepeatable()
		{
			return repeatable;
		}

		public void setRepeatable(boolean repeatable)
		{
			this.repeatable = repeatable;
		}

		public boolean hasKeyValueArgument()
		{
			return keyValueArgument;
		}

		public void setKeyValueArgument(boolean keyValueArgument)
		{
			this.keyValueArgument = keyValueArgument;
		}

		public void setRequired(boolean required)
		{
			this.required = required;
		}

		public ESwitchKind getKind()
		{
			return kind;
		}

		public void setKind(ESwitchKind kind)
		{
			this.kind = kind;
		}

		public void setRequiresArgument(boolean requiresArgument)
		{
			this.requiresArgument = requiresArgument;
		}

		public boolean isRequiresArgument()
		{
			return requiresArgument;
		}

		public boolean isArgumentCanBeSpaced()
		{
			return argumentCanBeSpaced;
		}

		public void setArgumentCanBeSpaced(boolean argumentCanBeSpaced)
		{
			this.argumentCanBeSpaced = argumentCanBeSpaced;
		}

		public String getDefaultValue()
		{
			return defaultValue;
		}

		public void setDefaultValue(String defaultValue)
		{
			this.defaultValue = defaultValue;
		}

		public SwitchDescription()
		{
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("--" + longName + " ");
			if (required)
			{
				sb.append("required");
			}
			else
			{
				sb.append("optional");
			}
			sb.append('\n');
			sb.append(kind + " " + helpText + '\n');
			return sb.toString();
		}

		public void setAliases(List<String> aliases)
		{
			this.aliases = aliases;
		}

		public List<String> getAliases()
		{
			return aliases;
		}

		public void setSwitchEnum(Enum<?> e)
		{
			switchEnum = e;
		}

		public Enum<?> getSwitchEnum()
		{
			return switchEnum;
		}
	}

	private List<AnArg> switches;
	private int undashedArgumentCount;
	private boolean useSystemProperties;
	private String toolName;
	private String usageToolNameSuffix;
	private String toolDescription;
	private String toolVersion;
	private Map<String, String> helpSubstitutions;
	private boolean omitHelpSwitchPresenceSymbol = false;

	public String getToolVersion()
	{
		return toolVersion;
	}

	/* unreplaced version placeholder means a local build */
	public void setToolVersion(String toolVersion)
	{
		if ("__VERSION__".equals(toolVersion))
		{
			toolVersion = "(local-build)";
		}
		this.toolVersion = toolVersion;
	}

	public String getToolName()
	{
		return toolName;
	}

	public void setToolName(String toolName)
	{
		this.toolName = toolName;
	}

	public String getUsageToolNameSuffix()
	{
		return usageToolNameSuffix;
	}

	public void setUsageToolNameSuffix(String usageToolNameSuffix)
	{
		this.usageToolNameSuffix = usageToolNameSuffix;
	}

	public String getToolDescription()
	{
		return toolDescription;
	}

	public void setToolDescription(String toolDescription)
	{
		this.toolDescription = toolDescription;
	}

	public List<SwitchDescription> getSwitchDescriptions()
	{
		return switchDescriptions;
	}

	private String help;

	private List<SwitchDescription> switchDescriptions;

	/*
	 * char const for c/r
	 */
	private static final char CR = '\n';

	public void setOmitHelpSwitchPresenceSymbol()
	{
		this.omitHelpSwitchPresenceSymbol = true;
	}

	public AltArgs(String... argv)
	{
		toolName = "";
		switchDescriptions = new ArrayList<SwitchDescription>();
		helpSubstitutions = new HashMap<String, String>();
		setArgv(argv);
	}

	public void setArgv(String... argv)
	{
		/* 
		 * null argv is legal and means, "I have no command args" so deal.
		 */
		if (argv == null)
		{
			argv = new String[0];
		}

		// This list is rebuilt on every call, so all read marks are lost. Calling setArgv after
		// addSwitch applies the long-name mapping and spaced values that the constructor's parse
		// could not see.
		this.switches = new ArrayList<AnArg>();

		this.undashedArgumentCount = 0;
		this.useSystemProperties = false;
		{
			boolean forcePositional = false;
			int argc = argv.length;
			for (int argIndex = 0; argIndex < argc; ++argIndex)
			{
				String switchArg = argv[argIndex];
				// Null entries are skipped and do not count as positional. The "#" check comes
				// before the "--" check, so comment entries are dropped even after "--".
				if (switchArg == null)
				{
					continue;
				}
				/* 
				 * comments.
				 */
				if (switchArg.startsWith("#"))
				{
					continue;
				}

				AnArg as = null;
				// "-f3" becomes name "f3" with no attached value, and "-f=3" becomes name f, value
				// 3. A lone "-" fails the short-switch pattern and ends up positional.
				if (!forcePositional)
				{
					/*
					 *  -- forces all following args to be positional
					 */
					if (switchArg.equals("--"))
					{
						forcePositional = true;
						continue;
					}
					/* 
					 * handle short-switches: '-f' is treated as '--f'
					 */
					if (switchArg.matches("^-[^-].*$"))
					{
						/* 
						 * add an extra dash onto short switches to give them a proper name
						 */
						switchArg = "-" + switchArg;
					}
					/* 
					 * --a=b format (spaced value not allowed way)
					 */
					if (switchArg.matches("--.+=.*"))
					{
						/* 
						 * split [xxxxx=....]
						 */
						switchArg = switchArg.substring(2);
						// Splits at the first '=' only: "--def=a=b" gives value "a=b", and "--a="
						// gives an empty value, which getSwitch returns instead of the default.
						String[] nv = switchArg.split("=", 2);
						as = new AnArg();
						as.name = nv[0];
						as.value = nv[1];

						// Only the crushed long name becomes resolvedname, and getSwitchPrivate
						// compares against that. So a described switch is read back by its long
						// name, not by its short name or an alias.
						SwitchDescription d = findSwitchDescription(as.name);
						if (d != null)
						{
							/* 
							 * arg has a description
							 */
							as.name = d.getName();
						}
					}
					else if (switchArg.matches("--.+"))
					{
						/* 
						 * MIGHT be --a b format (spaced value allowed way)
						 */
						as = new AnArg();
						as.name = switchArg.substring(2);
						// "_" marks a switch given with no value. getSwitch returns "_" for it,
						// not null, so the default is never used.
						as.value = "_";
						as.used = false;

						SwitchDescription d = findSwitchDescription(as.name);
						if (d != null)
						{
							/* 
							 * arg has a description
							 */
							as.name = d.getName();
							/* 
							 * is another cmd arg after this one?
							 */
							if ((argIndex + 1 < argc) && (d.isArgumentCanBeSpaced()))
							{
								// The next entry is taken as the value only when the switch is
								// described, spacing is allowed and the entry does not start with
								// "-". So "--out -x" leaves out valued "_". An entry starting with
								// "#" is taken as a value here rather than dropped as a comment.
								String nextSwitch = argv[argIndex + 1];
								/* 
								 * and doesnt start with "-"
								 */
								if (!nextSwitch.startsWith("-"))
								{
									as.value = nextSwitch;
									as.arg = argv[argIndex] + " " + nextSwitch;
									/* 
									 * move past args we've used..
									 */
									argIndex += 1;
								}
							}
						}
					}
				}
				/* 
				 * everything not handled above is a positional arg
				 */
				if (as == null)
				{
					// Positional args are named "1", "2", ... in order, and getPositionalArguments
					// reads them back by those names. A dashed switch named by a number shares
					// that name.
					undashedArgumentCount += 1;
					as = new AnArg();
					as.name = "" + undashedArgumentCount;
					as.value = switchArg;
					as.used = false;
				}
				// Holds the argv text of the switch, with a spaced value after it, which
				// getUnusedArgumentsAsArray reports.
				if (as.arg == null)
					as.arg = argv[argIndex];
				as.used = false;
				/* 
				 * convert names into case-insensitive
				 */
				as.resolvedname = crushSwitchName(as.name);

				AltSystem.dprint(4, "adding arg " + as.resolvedname + "=" + as.value);

				this.switches.add(as);
			}
		}
	}

	/* *************************************************************************
	 *                    getting the args
	 * ************************************************************************
	 */
	public static AltArgs create()
	{
		// An instance with no arguments.
		AltArgs result = new AltArgs();
		return result;
	}

	public SwitchDescription addSwitch(String longName, String shortName, ESwitchKind kind, boolean required, boolean requiresArgument,
			boolean argumentCanBeSpaced, String defaultValue)
	{
		SwitchDescription d = new SwitchDescription();
		d.setName(longName);
		d.setVeryShortName(shortName);
		d.setKind(kind);
		d.setRequired(required);
		d.setRequiresArgument(requiresArgument);
		d.setArgumentCanBeSpaced(argumentCanBeSpaced);
		d.setDefaultValue(defaultValue);
		addSwitch(d);
		return d;
	}

	public void addSwitch(SwitchDescription d)
	{
		this.switchDescriptions.add(d);
	}

	/**
	 * try to get switch values from system properties if they're not over-ridden by the command line
	 * 
	 * @param useSystemProperties
	 */
	public void useSystemProperties(boolean useSystemProperties)
	{
		this.useSystemProperties = useSystemProperties;
	}

	/**
	 * Get switch, system property (if enabled) or the switch's default value; null if none of these
	 * 
	 * @param switchName
	 * @return
	 */
	public String getSwitch(String switchName)
	{
		// Order is command line, then system property, then the description's default. The default
		// is found through findSwitchDescription, so a short name or alias reaches it.
		String result = getSwitchPrivate(switchName, true);
		if (result == null)
		{
			SwitchDescription d = findSwitchDescription(switchName);
			if (d != null)
			{
				result = d.getDefaultValue();
			}
		}
		return result;
	}

	public String getUnusedSwitch(String switchName)
	{
		// No default-value fallback here, unlike getSwitch.
		String result = getSwitchPrivate(switchName, false);
		return result;
	}

	private String getSwitchPrivate(String switchName, boolean okIfUsed)
	{
		/* 
		 * first get the command args...
		 */
		String crushedName = crushSwitchName(switchName);
		// The first matching entry wins. With okIfUsed, a repeated switch always yields its first
		// value. getUnusedSwitch steps through the repeats, one per call. Every read marks the
		// entry as used.
		for (int i = 0; i < switches.size(); ++i)
		{
			AnArg as = switches.get(i);
			if (as.resolvedname.equals(crushedName))
			{
				if (as.used && !okIfUsed)
				{
					continue;
				}
				as.used = true;
				return as.value;
			}
		}
		/* 
		 * now try to get same from system properties, if enabled
		 */
		String result = null;
		if (this.useSystemProperties)
		{
			// The property is looked up by the name as passed, not the crushed one.
			result = System.getProperty(switchName, null);
		}
		return result;
	}

	public String getSwitch(Enum<?> e)
	{
		String result = getSwitch(e, null);
		return result;
	}

	public String getSwitch(Enum<?> e, String defaultValue)
	{
		if (e == null)
		{
			return null;
		}
		// Uses name(), while setChoices(Class) lists toString(). An enum that overrides toString
		// shows different text in help than the name it is read by.
		String eS = e.name();
		String result = getSwitch(eS, defaultValue);
		return result;
	}

	/* *************************************************************************
	 *                    switch value, with a default
	 * ************************************************************************
	 */
	public String getSwitch(String switchName, String defaultValue)
	{
		String result = getSwitch(switchName);
		if (result == null)
		{
			result = defaultValue;
		}
		return result;
	}

	public int getSwitchInt(String switchName, int defaultValue)
	{
		String resultString = getSwitch(switchName, "" + defaultValue);
		int result = AltString.stringToInt(resultString);
		return result;
	}

	public int getSwitchInt(String switchName)
	{
		String resultString = getSwitch(switchName, null);
		int result = AltString.stringToInt(resultString);
		return result;
	}

	public boolean getSwitchBoolean(String switchName, boolean defaultValue)
	{
		// The default is passed as "1" or "0" text so it goes through the same conversion as a
		// given value.
		String resultString = getSwitch(switchName, defaultValue ? "1" : "0");
		boolean result = AltString.stringToBoolean(resultString);
		return result;
	}

	/* *************************************************************************
	 *                    switch validation
	 * ************************************************************************
	 */
	public boolean validateSwitch(String switchName, boolean mustBePresent, boolean mustBeInteger)
	{
		boolean result = true;
		// Reading through getSwitch marks the switch read and counts a default as present.
		// mustBeInteger passes when no value exists.
		String switchValue = getSwitch(switchName);
		if (mustBePresent)
		{
			result &= switchValue != null;
		}
		if (mustBeInteger)
		{
			if (switchValue != null)
			{
				result &= AltString.stringIsInt(switchValue);
			}
		}
		return result;
	}

	/* *************************************************************************
	 *                    positional or switched args in a list e.g.
	 *                    for everything you haven't been asked for.
	 * ************************************************************************
	 */
	public String getUnusedArguments()
	{
		String result = null;
		String[] ss = getUnusedArgumentsAsArray();
		// Returns null, not an empty string, when everything has been read.
		if (ss.length > 0)
		{
			result = AltString.join(ss, ", ");
		}
		return result;
	}

	/**
	 * return the original command args of switches and positional args that haven't been fetched yet
	 * 
	 * @return
	 */
	public String[] getUnusedArgumentsAsArray()
	{
		List<String> result = new ArrayList<String>();
		int switchCount = switches.size();
		for (int i = 0; i < switchCount; ++i)
		{
			AnArg aSwitch = switches.get(i);
			/* 
			 * not read yet
			 */
			if (!aSwitch.used)
			{
				result.add(aSwitch.arg);
			}
		}
		/* 
		 * fixed sized array
		 */
		return result.toArray(new String[0]);
	}

	/* *************************************************************************
	 *                    args by index, positional args
	 * ************************************************************************
	 */
	public int getSwitchCount()
	{
		int switchCount = switches.size();
		return switchCount;
	}

	public String getSwitchName(int switchIndex)
	{
		AnArg anArg = switches.get(switchIndex);
		String switchName = anArg.name;
		return switchName;
	}

	public String getSwitchCrushedName(int switchIndex)
	{
		AnArg anArg = switches.get(switchIndex);
		String switchName = anArg.resolvedname;
		return switchName;
	}

	public String getSwitchValue(int switchIndex)
	{
		AnArg anArg = switches.get(switchIndex);
		String switchValue = anArg.value;
		return switchValue;
	}

	public String[] getPositionalArguments()
	{
		String[] posArgs = new String[undashedArgumentCount];
		for (int i = 0; i < undashedArgumentCount; ++i)
		{
			// Reading each positional marks it as used.
			posArgs[i] = getSwitch("" + (i + 1));
		}
		return posArgs;
	}

	/* *************************************************************************
	 *                    argument switch crusher fn
	 * ************************************************************************
	 */
	/**
	 * crush name -- sort-of normalise the name, removing spaces, - and _ chars, and convert to lower case.
	 * 
	 * @param s
	 * @return
	 */
	protected static String crushSwitchName(String s)
	{
		if (s == null)
		{
			return null;
		}
		/* 
		 * get rid of spaces and lappy dashes.
		 */
		s = s.replaceAll("[-_ ]", "");
		// Example: "Dry-Run_mode" becomes "dryrunmode". toLowerCase() here follows the default
		// locale.
		s = s.toLowerCase();
		return s;
	}

	public void addHelp(String help)
	{
		this.help = help;
	}

	private static void crushAndAdd(List<String> list, String s)
	{
		if (s != null)
		{
			s = crushSwitchName(s);
			list.add(s);
		}
	}

	/**
	 * find switch description by switch name, very short name or alias.
	 * 
	 * @param switchName
	 * @return
	 */
	public SwitchDescription findSwitchDescription(String switchName)
	{
		if (switchName == null)
		{
			return null;
		}
		switchName = crushSwitchName(switchName);
		/* 
		 * loop thru switches and compare their name, short name and any aliases
		 */
		for (SwitchDescription d : this.switchDescriptions)
		{
			// Descriptions are tried in the order they were added, and the first whose crushed
			// name, short name or alias matches is returned.
			List<String> nameAndShortNameAndAliases = new ArrayList<String>();
			crushAndAdd(nameAndShortNameAndAliases, d.getName());
			crushAndAdd(nameAndShortNameAndAliases, d.getVeryShortName());
			List<String> aliases = d.getAliases();
			if (aliases != null)
			{
				for (String alias : aliases)
				{
					crushAndAdd(nameAndShortNameAndAliases, alias);
				}
			}
			if (nameAndShortNameAndAliases.contains(switchName))
			{
				return d;
			}
		}
		return null;
	}

	public void addSwitchHelp(String theSwitch, String theHelp)
	{
		SwitchDescription d = findSwitchDescription(theSwitch);
		if (d == null)
		{
			// An unknown switch gets an optional STRING description so its help still appears.
			d = addSwitch(theSwitch, null, AltArgs.ESwitchKind.STRING, false, false, false, null);
		}
		d.setHelpText(theHelp);
	}

	/* *************************************************************************
	 *                    help !
	 * ************************************************************************
	 */
	public boolean helpIfHelp()
	{
		boolean result = false;
		// Reading "help" marks it used, so it is left out of getUnusedArguments.
		if (getSwitchBoolean("help", false))
		{
			result = true;

			String h = AltArgs.createHelp(this);
			if (AltString.aintBlank(h))
			{
				AltSystem.print(h);
			}
		}
		return result;
	}

	public String getHelp()
	{
		return help;
	}

	public void setHelpSubstitution(String replaceThis, String withThis)
	{
		helpSubstitutions.put(replaceThis, withThis);
	}

	public String getHelpText(String helpSets)
	{
		return createHelp(this, helpSets, omitHelpSwitchPresenceSymbol);
	}

	public String getHelpText()
	{
		return getHelpText(null);
	}

	/* *************************************************************************
	 *                    help !!! static version
	 * ************************************************************************
	 */
	private static String getKindString(SwitchDescription sd)
	{
		ESwitchKind kind = sd.getKind();
		String kindS = null;
		if (kind != null)
		{
			switch (kind)
			{
			case INTEGER:
				kindS = "integer";
				break;
			case FLOAT:
				kindS = "value";
				break;
			case BOOLEAN:
				// BOOLEAN shows "true|false" only when its default is true. Otherwise kindS stays
				// null and help shows the bare "--name".
				String defaultValueS = sd.getDefaultValue();
				boolean defaultValueB = AltString.stringToBoolean(defaultValueS);
				if (defaultValueB)
				{
					kindS = "true|false";
				}
				break;
			case STRING:
				kindS = "value";
				break;
			case FILE:
				kindS = "file";
				break;
			case DIRECTORY:
				kindS = "directory";
				break;
			}
		}
		List<String> choices = sd.getChoices();
		// Choices replace whatever the kind produced.
		if (choices != null)
		{
			kindS = AltString.join(choices, "|");
		}
		return kindS;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (switches != null)
		{
			int switchCount = switches.size();
			sb.append("switch count: " + switchCount + CR);
			for (AnArg anArg : switches)
			{
				sb.append(anArg.toString() + CR);
			}
		}
		else
		{
			sb.append("switch count: 0\n");
		}
		return sb.toString();
	}

	/****
	 * Wrap a string (lines starting with '=' chars get indented 2 columns per '=', and the wrap margins respect that indent).
	 * 
	 * @param s
	 * @param leftColumn
	 * @param rightColumn
	 * @return
	 */
	protected static String wrapString(String s, int leftColumn, int rightColumn)
	{
		StringBuilder sb = new StringBuilder();
		/*****
		 * process line by line. yech
		 */
		String[] sections = s.split("\\n");
		// split drops trailing empty lines. Each kept line, blank ones included, ends with CR.
		for (String section : sections)
		{
			int sectionLeftColumn = leftColumn;

			// Each leading '=' adds 2 columns: "==x" with leftColumn 5 is indented to column 9.
			while (section.startsWith("="))
			{
				sectionLeftColumn += 2;
				section = section.substring(1);
			}
			section = wrapStringNoCr(section, sectionLeftColumn, rightColumn);
			sb.append(section + CR);
		}
		return sb.toString();
	}

	public static String wrapStringNoCr(String s, int leftColumn, int rightColumn)
	{
		if (AltString.isBlank(s))
		{
			// Blank input gives "" with no indent.
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int sLen;
		/* 
		 * e.g. 10-65, width=55
		 */
		int width = rightColumn - leftColumn;
		String indent = AltString.repeat(leftColumn, " ");
		while (true)
		{
			sLen = s.length();
			if (sLen <= 0)
			{
				break;
			}
			if (sLen <= width)
			{
				sb.append(indent + s);
				break;
			}
			int breakPointDsc;
			// Searches backward from index width. The character there is the first one past the
			// line, so a space at width gives a full-width line. Example: width 10, "aaaa
			// bbbbbbbbbb" breaks at the space at index 4.
			for (breakPointDsc = width; breakPointDsc > 0; breakPointDsc--)
			{
				char c = s.charAt(breakPointDsc);
				if (c == ' ')
				{
					break;
				}
			}

			/*
			 * couldnt wrap it? 
			 */
			if (breakPointDsc == 0)
			{
				// With no space at 1..width, the line is cut hard at width characters. A space at
				// index 0 counts as none.
				breakPointDsc = width;
			}
			/*
			 * normal case, maybe
			 */
			int breakPoint = breakPointDsc;
			sb.append(indent + s.substring(0, breakPoint) + CR);
			s = s.substring(breakPoint);
			/*
			 * go past whitespace for mext line
			 */
			while (s.length() > 0 && s.charAt(0) == ' ')
			{
				s = s.substring(1);
			}
		}
		// The last line carries no CR.
		return sb.toString();
	}

	public static String createHelp(AltArgs aa)
	{
		return createHelp(aa, null, aa.omitHelpSwitchPresenceSymbol);
	}

	/**
	 * 
	 * @param sd
	 * @param helpSets
	 *            comma seperated set of help set names to show besides "main", or null for only "main"
	 * @return
	 */
	private static boolean switchInSet(SwitchDescription sd, String helpSets)
	{
		/* map names to crushed versions to just be a little bit lappy with dodgy setters.
		 */
		Set<String> helpSetsL = new HashSet<String>();
		/* 
		 * add main set!
		 */
		helpSetsL.add("main");
		// Requested set names are crushed, so "Expert_Opts" matches "expertopts". "main" is always
		// shown.
		if (helpSets != null)
		{
			for (String helpSet : helpSets.split(","))
			{
				helpSet = AltArgs.crushSwitchName(helpSet);
				helpSetsL.add(helpSet);
			}
		}
		/* the switch's own help set, "main" if it has none */
		String switchHelpSet = sd.getHelpSet();
		if (AltString.isBlank(switchHelpSet))
		{
			switchHelpSet = "main";
		}
		else
		{
			// Crushing removes '_', so a help set "_exp" is listed under "exp". The raw name still
			// drives the "UNSUPPORTED." tag.
			switchHelpSet = AltArgs.crushSwitchName(switchHelpSet);
		}

		boolean result = helpSetsL.contains(switchHelpSet);
		return result;
	}

	/*****
	 * Substitutions.
	 * 
	 * @param s
	 * @param substitutions
	 * @return
	 */
	private static String doSubsitutions(String s, Map<String, String> substitutions)
	{
		if (s == null || substitutions == null)
		{
			return s;
		}
		for (Map.Entry<String, String> e : substitutions.entrySet())
		{
			String s1 = e.getKey();
			String s2 = e.getValue();
			if (s1 == null || s2 == null)
			{
				continue;
			}
			// The key and the value are taken literally. HashMap order is unspecified, so
			// overlapping substitutions apply in no fixed order.
			s = s.replace(s1, s2);
		}
		return s;
	}

	/**
	 * 
	 * @param aa
	 * @param helpSets
	 *            if specified, ONLY show help for ones in a set sets of names separated by commas
	 * @return
	 */
	private static String createHelp(AltArgs aa, String helpSets, boolean omitHelpSwitchPresenceSymbol)
	{
		/* 
		 * MAIN output way.
		 */
		StringBuilder help = new StringBuilder();
		List<SwitchDescription> switchDescriptions = aa.getSwitchDescriptions();
		String toolName = aa.getToolName();
		StringBuilder usage = new StringBuilder("Usage: " + toolName);
		/* 
		 * usage suffix
		 */
		if (aa.getUsageToolNameSuffix() != null)
		{
			usage.append(" " + aa.getUsageToolNameSuffix());
		}

		List<SwitchDescription> sds = switchDescriptions;

		/* 
		 * usage: create top line of usage
		 */
		for (SwitchDescription sd : sds)
		{
			if (!switchInSet(sd, helpSets))
			{
				continue;
			}
			// Only required switches appear in the usage line, in the order they were added.
			if (sd.isRequired())
			{
				String tinyAssn = AltArgs.getTinyAssn(sd, false);
				usage.append(" " + tinyAssn);
			}
		}
		if (AltString.aintBlank(aa.getToolDescription()))
		{
			usage.append("\n" + aa.getToolDescription());
		}
		/* 
		 * options describes the output-switches in -a, -b fn1 etc. etc. way
		 */
		List<String> col1 = new ArrayList<String>();
		List<String> col2 = new ArrayList<String>();
		col1.add("OPTION");
		// The two spaces line the header up with the two-character presence symbols below.
		col2.add((omitHelpSwitchPresenceSymbol ? "" : "  ") + "DESCRIPTION");
		for (SwitchDescription sd : sds)
		{
			if (!switchInSet(sd, helpSets))
			{
				continue;
			}
			String tinyAssn = AltArgs.getTinyAssn(sd, true);
			String s = "";
			String shortName = sd.getVeryShortName();
			if (!AltString.isBlank(shortName))
			{
				s += "-" + shortName + ", ";
			}
			s += tinyAssn;

			String h = "";
			if (!omitHelpSwitchPresenceSymbol)
			{
				boolean r = sd.isRequired();
				boolean p = sd.isRepeatable();
				// "+ " means required and repeatable, blank means required, "* " repeatable only,
				// "? " optional.
				if (r && p)
				{
					h = "+ ";
				}
				else if (r)
				{
					h = "  ";
				}
				else if (p)
				{
					h = "* ";
				}
				else
				{
					h = "? ";
				}
			}
			h += AltArgs.doSubsitutions(sd.getVeryShortHelpText(), aa.helpSubstitutions);

			/* 
			 * special scalable fancy way to show our long concat list
			 */
			String[] segmentList = s.split("\\|");
			// Long choice lists are split at '|' so each row stays under 60 characters. A broken
			// row ends with '|', and continuation rows get an empty description.
			StringBuilder currentLine = new StringBuilder(segmentList[0]);
			final int maxWidth = 60;
			for (int i = 1; i < segmentList.length; ++i)
			{
				String segment = segmentList[i];
				if ((currentLine.length() + segment.length() + 1) < maxWidth)
				{
					currentLine.append('|');
					currentLine.append(segment);
				}
				else
				{
					currentLine.append('|');
					col1.add(currentLine.toString());
					col2.add(h);
					h = "";
					currentLine.setLength(0);
					currentLine.append(segment);
				}
			}
			col1.add(currentLine.toString());
			col2.add(h);
		}
		/* 
		 * make sure these are simple consistent way common everywhere
		 */
		String cr = "\n";
		help.append(cr + usage + cr + cr);

		/* 
		 * print options in col1, col2 arrays
		 */
		int col1Width = AltArgs.getColWidth(col1);
		for (int i = 0; i < col1.size(); ++i)
		{
			String s1 = col1.get(i);
			String s2 = col2.get(i);
			help.append("   ");
			help.append(s1);
			// Pads to the widest option plus one, so at least one space separates the columns.
			help.append(AltString.repeat(col1Width + 1 - s1.length(), " "));
			help.append(s2);
			help.append(cr);
		}
		help.append(cr);
		// Concatenating with "" turns a null tool name into "null" instead of throwing.
		String n = "" + aa.getToolName();
		n = n.toUpperCase();
		String v = aa.getToolVersion();
		if (AltString.aintBlank(v))
		{
			n += " v" + v;
		}
		help.append(n + cr);
		help.append(StringUtils.repeat('-', n.length()) + cr);
		String aaHelp = aa.getHelp();
		aaHelp = AltArgs.doSubsitutions(aaHelp, aa.helpSubstitutions);
		help.append(AltArgs.wrapStringNoCr(aaHelp, 0, 72) + cr + cr);

		/* 
		 * detailed help per option
		 */
		for (SwitchDescription sd : sds)
		{
			if (!switchInSet(sd, helpSets))
			{
				continue;
			}
			help.append(AltArgs.getTinyAssn(sd, true) + cr);
			String sdh = "";

			if (sd.getHelpSet() != null && sd.getHelpSet().startsWith("_"))
			{
				sdh += "UNSUPPORTED. ";
			}

			if (sd.isRequired())
			{
				sdh += "Required. ";
			}
			else
			{
				sdh += "Optional. ";
			}
			if (sd.isRepeatable())
			{
				sdh += "Repeatable. ";
			}
			String sdht = sd.getHelpText();
			if (AltString.isBlank(sdht))
			{
				sdht = sd.getVeryShortHelpText();
			}
			if (AltString.aintBlank(sdht))
			{
				boolean going = true;
				while (going)
				{
					// Each pass replaces one <b>...</b> pair with its uppercased contents. The
					// greedy groups take the last pair first. Example: "use <b>fast</b> mode"
					// becomes "use FAST mode". Tags left unpaired then become '_'.
					String[] match = AltString.match(sdht, "^(.*)\\<b\\>(.*)</b\\>(.*)$");
					if (match == null)
					{
						going = false;
						break;
					}
					sdht = match[1] + match[2].toUpperCase() + match[3];
				}
				sdht = sdht.replaceAll("\\</?b\\>", "_");
				sdh += sdht;
			}
			sdh = doSubsitutions(sdh, aa.helpSubstitutions);
			// Detailed text is indented to column 5 and wrapped at 72.
			sdh = AltArgs.wrapString(sdh, 5, 72);
			help.append(sdh + cr);
		}
		return help.toString();
	}

	/**
	 * 
	 * @param sd
	 * @param ordinal
	 *            if true, positional args are shown with their ordinal, e.g. &lt;1st arg value&gt;
	 * @return
	 */
	private static String getTinyAssn(SwitchDescription sd, boolean ordinal)
	{
		/* 
		 * e.g. 1abc, zzz
		 */
		String sName = sd.getName();
		String sKindS = AltArgs.getKindString(sd);

		// A description whose name is an integer describes a positional argument.
		boolean isPositional = AltString.stringIsInt(sName);

		boolean requiresArg = sd.isRequiresArgument();
		/* 
		 * e.g. --a[=field1|field2] or FILE1
		 */
		String tinyAssn;
		/* 
		 * positional can't have f[=1234] or --a[=1234] style
		 */
		if (isPositional)
		{
			tinyAssn = "<";
			int pos = AltString.stringToInt(sName);
			String ord = pos + AltString.ordinalSuffix(pos) + " arg";
			if (ordinal)
			{
				tinyAssn += ord;
			}
			if (sKindS != null)
			{
				if (ordinal)
				{
					tinyAssn += " ";
				}
				tinyAssn += sKindS;
			}
			else
			{
				if (!ordinal)
				{
					tinyAssn += ord;
				}
			}
			tinyAssn += ">";
		}
		else
		{
			tinyAssn = "--" + sName;
			/* 
			 * i.e. param takes an arg, in normal input-string way
			 */
			if (sKindS != null)
			{
				/* 
				 * an optional argument is shown in [ ]
				 */
				String switchArg = "=<" + sKindS + ">";
				if (!requiresArg)
				{
					switchArg = "[" + switchArg + "]";
				}
				tinyAssn += switchArg;
			}
		}
		return tinyAssn;
	}

	/***
	 * return hte width of a column in an array
	 * 
	 * @param ls
	 * @return
	 */
	static int getColWidth(List<String> ls)
	{
		// Returns 0 for an empty list.
		int result = 0;
		for (String s : ls)
		{
			int w = s.length();
			result = Math.max(result, w);
		}
		return result;
	}
}
