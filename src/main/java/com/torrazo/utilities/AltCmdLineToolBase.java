/*
 * Runs a command-line tool in a fixed order: setArgs parses the arguments, a help request
 * short-circuits, validate checks the parsed switches and act does the work, as runTheTool drives
 * it. setup walks the runtime class and its superclasses once, reading switch definitions from
 * each class's resource bundle and its nested Switches enum into both AltArgs and a map keyed by
 * enum constant. Every message goes through a private anonymous Logger whose only handler counts
 * records by level and either echoes them or buffers them, and print likewise echoes or buffers
 * output. Optional XML streaming frames one message per line, reading from buffered input and
 * writing through print.
 */
package com.torrazo.utilities;

import com.torrazo.utilities.AltArgs.ESwitchKind;
import com.torrazo.utilities.AltArgs.SwitchDescription;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;


public class AltCmdLineToolBase
{

	/**
	 * The exact array last given to setArgs; it stays null until then.
	 */
	private String[] argv;

	private Logger logger;

	private AltArgs args;

	/**
	 * Keyed by the enum constant rather than by name, so constants from Switches enums at
	 * different class levels never collide.
	 */
	private Map<Enum<?>, SwitchDescription> switchDescriptions;

	/**
	 * When null, plain log lines get a built-in level label; when set, non-XML lines use its
	 * output and carry no label.
	 */
	private Formatter messageFormatter;


	/**
	 * When false, log records are kept in logText and logRecords instead of being printed.
	 */
	protected boolean echoLogToConsole;
	protected boolean echoOutputToConsole;
	private boolean loggerXml;

	protected String logText;
	/**
	 * Holds only records published while echoing was off; countProblems and getLogRecords see
	 * nothing else.
	 */
	protected List<LogRecord> logRecords;

	/**
	 * Collects print output while echoOutputToConsole is false.
	 */
	protected String outputText;
	/**
	 * Filled by write and drained by read; guarded by this instance's monitor.
	 */
	private String inputText;

	/**
	 * Bumped only by CmdLineToolLogHandler, so they count just records that reach that handler.
	 */
	protected int errorCount;
	protected int warningCount;
	protected int debugCount;
	protected int infoCount;

	/**
	 * Level used to report unknown switches; null turns the check off, and only SEVERE makes
	 * validation fail.
	 */
	protected Level unrecognizedSwitchSeverity;

	public String[] getArgv()
	{
		return argv;
	}

	/**
	 * Echo starts on for both log and output, and unknown switches are errors by default.
	 */
	protected AltCmdLineToolBase()
	{
		AltSystem.ensureUserHomeSystemProperty();

		unrecognizedSwitchSeverity = Level.SEVERE;

		setEchoToConsole(true);
		setLoggerXml(false);

		logRecords = new ArrayList<LogRecord>();
		logText = "";
		outputText = "";
		inputText = "";

		errorCount = 0;
		warningCount = 0;
		infoCount = 0;
		debugCount = 0;

		// Existing handlers are removed and parent handlers are off, so each record reaches only
		// CmdLineToolLogHandler and nothing prints twice.
		logger = Logger.getAnonymousLogger();
		for (Handler h : logger.getHandlers())
		{
			logger.removeHandler(h);
		}
		logger.setUseParentHandlers(false);
		Handler h = new CmdLineToolLogHandler();
		logger.addHandler(h);

		switchDescriptions = new HashMap<>();
		args = AltArgs.create();
		didSetup = false;

		switchKeyValueMaps = new HashMap<>();

		listeners = new HashSet<>();

	}

	/**
	 * Lets setup run once, although many entry points call it.
	 */
	private boolean didSetup;
	private Set<IEventListener> listeners;
	/**
	 * Per key-value switch enum, the key-to-value pairs gathered by validation.
	 */
	private Map<Enum<?>, Map<String, String>> switchKeyValueMaps;

	/**
	 * For each class from the runtime class up to Object, it looks for a nested enum named
	 * "<class>$Switches" and loads that class's bundle. Only the most derived class may set the
	 * tool help, name and version.
	 */
	protected void setup()
	{
		if (didSetup)
		{
			return;
		}
		Class<?> k = this.getClass();
		boolean isMainClass = true;
		String myClassName;
		String switchesClassName;
		while (k != null)
		{
			myClassName = k.getName();
			switchesClassName = myClassName + "$Switches";
			// A class with no Switches enum, or any failure while loading one, is skipped silently
			// and the walk goes on.
			try
			{
				Class<? extends Enum<?>> eK = (Class<? extends Enum<?>>) Class.forName(switchesClassName);
				configureAltArgsFromPropertiesFile(eK, k, args, switchDescriptions, isMainClass);
			}
			catch (Throwable e)
			{
			}
			// Superclasses are read after the subclass, so their switches are added to AltArgs
			// later.
			isMainClass = false;
			k = k.getSuperclass();
		}
		didSetup = true;
	}

	public AltArgs getAltArgs()
	{
		setup();
		return args;
	}

	/**
	 * Counts and buffers change only through CmdLineToolLogHandler, which stays on the previous
	 * logger unless the caller attaches it to the new one.
	 */
	protected void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	/**
	 * setup must come first so the switch definitions exist before AltArgs parses argv.
	 */
	public void setArgs(String... argv)
	{
		setup();
		this.argv = argv;
		args.setArgv(argv);
	}

	/**
	 * The help switch's own value picks the help set, so both its truth value and its text are
	 * read. It returns null when no help is asked for.
	 */
	protected String helpIfHelp()
	{
		boolean h = getSwitchBoolean(Switches.E_HELP);
		String result = null;
		if (h)
		{
			String helpSet = getSwitch(Switches.E_HELP);
			result = getHelp(helpSet);
		}
		return result;
	}

	public String getHelp(String helpSets)
	{
		String result = args.getHelpText(helpSets);
		return result;
	}

	/**
	 * All four checks always run, so every problem is logged at once; the result is 1 if any check
	 * failed and 0 otherwise.
	 */
	protected int validate()
	{
		int result = 0;

		setup();

		result = validateRequiredAndRepeatedSwitches(result);

		result = validateUnrecognizedSwitches(result);

		result = validateKnownChoiceSwitchValues(result);

		result = validateAndCollectKeyValueSwitches(result);

		return result;
	}

	/**
	 * Checks each declared switch: a required one must appear at least once, and a switch that is
	 * not repeatable may appear at most once.
	 */
	private int validateRequiredAndRepeatedSwitches(int result)
	{
		for (Map.Entry<Enum<?>, SwitchDescription> e : switchDescriptions.entrySet())
		{
			SwitchDescription sd = e.getValue();
			Enum<? extends Enum<?>> sw = e.getKey();
			boolean required = sd.isRequired();
			boolean repeatable = sd.isRepeatable();

			// Counts the occurrences of just this one switch, using the name-crushing match that
			// getSwitchMultiple uses.
			int countFound = getSwitchMultiple(sw).size();

			String name = sd.getName();
			String switchPrintedName = "--" + name;
			// A name that is all digits names a positional argument, so it is shown as, for
			// example, "2" plus its ordinal suffix plus " arg" instead of "--2".
			if (AltString.stringIsInt(name))
			{
				int n = AltString.stringToInt(name);
				switchPrintedName = name + AltString.ordinalSuffix(n) + " arg";
			}
			if (required && (countFound < 1))
			{
				logError(Msgs.MISSING_REQUIRED_SWITCH, switchPrintedName);
				result = 1;
			}

			if ((!repeatable) && (countFound > 1))
			{
				logError(Msgs.REPEATED_SWITCH, switchPrintedName, countFound);
				result = 1;
			}

		}

		return result;
	}

	/**
	 * Reports each given switch whose name matches no description; with severity WARNING it is
	 * only logged and the result is unchanged.
	 */
	private int validateUnrecognizedSwitches(int result)
	{
		if (this.unrecognizedSwitchSeverity != null)
		{
			int k = args.getSwitchCount();
			for (int i = 0; i < k; i++)
			{
				String switchName = args.getSwitchName(i);
				SwitchDescription sd = this.getSwitchDescription(switchName);
				if (sd == null)
				{
					logMessage(Msgs.UNRECOGNIZED_SWITCH, unrecognizedSwitchSeverity, switchName);
					// Compared by identity with the Level constant.
					if (this.unrecognizedSwitchSeverity == Level.SEVERE)
					{
						result = 1;
					}
				}
			}

			return result;
		}

		return result;
	}

	/**
	 * For a switch without choices, it fails only when a required value is missing. For a switch
	 * with choices, it checks any given value, or a required one, against the choices; key-value
	 * switches are left to validateAndCollectKeyValueSwitches.
	 */
	private int validateKnownChoiceSwitchValues(int result)
	{
		int k = args.getSwitchCount();
		for (int i = 0; i < k; i++)
		{
			String switchName = args.getSwitchName(i);
			SwitchDescription sd = getSwitchDescription(switchName);
			if (sd != null)
			{
				List<String> choices = sd.getChoices();
				if ((choices == null) || (choices.size() == 0))
				{
					String value = args.getSwitchValue(i);
					if (sd.isRequiresArgument() && ("_".equals(value)))
					{
						logMessage(Msgs.MISSING_SWITCH_VALUE, Level.SEVERE, switchName);
						result = 1;
					}
				}
				else
				{
					if (!sd.hasKeyValueArgument())
					{
						String value = args.getSwitchValue(i);
						// "_" marks a switch given without a value
						if (sd.isRequiresArgument() || !("_".equals(value)))
						{
							// A required switch with no value reaches here as "_", so it is
							// reported as missing unless a choice pattern happens to match "_".
							String matchingChoice = getMatchingChoice(value, choices);
							if (matchingChoice == null)
							{
								if ("_".equals(value))
								{
									logMessage(Msgs.MISSING_SWITCH_VALUE_WITH_CHOICES, Level.SEVERE, switchName,
											choices);
								}
								else
								{
									logMessage(Msgs.UNKNOWN_SWITCH_VALUE, Level.SEVERE, switchName, value,
											choices);
								}
								result = 1;
							}
						}
					}
				}

			}
		}

		return result;
	}

	/**
	 * Each choice is lowercased and used as a regular expression that must match the whole
	 * lowercased value. For example, value "Fast" against choice "FAST" tests
	 * "fast".matches("fast") and returns "FAST", so the caller gets the declared spelling.
	 */
	private String getMatchingChoice(String value, List<String> choices)
	{
		for (String choice : choices)
		{
			String squishValue = value.toLowerCase();
			String squishChoice = choice.toLowerCase();
			if (squishValue.matches(squishChoice))
			{
				return choice;
			}
		}
		return null;
	}

	/**
	 * Parses every occurrence of a key-value switch into its per-switch map and reports bad ones.
	 */
	private int validateAndCollectKeyValueSwitches(int result)
	{

		int switchCount = args.getSwitchCount();
		for (int switchIndex = 0; switchIndex < switchCount; switchIndex++)
		{
			String switchName = args.getSwitchName(switchIndex);
			SwitchDescription sd = this.getSwitchDescription(switchName);
			if (sd != null)
			{
				if (sd.hasKeyValueArgument())
				{
					String value = args.getSwitchValue(switchIndex);
					// Both operands are 0 or 1, so the OR keeps the result at 1 once any
					// occurrence fails.
					result |= validateAndCollectKeyValueSwitch(sd, value);
				}
			}

		}
		return result;
	}

	/**
	 * Null or empty counts as valid. Otherwise it drops the directory part and the last extension,
	 * then checks what remains with NameDecorator.isLegalHdlName.
	 */
	protected boolean isValidSystemName(String fileName)
	{
		if ((fileName == null) || (fileName.isEmpty()))
		{
			return true;
		}

		String systemName = fileName;
		
		// For example, "src/top.v" becomes "top", and "a.b.c" becomes "a.b" because only the last
		// dot is cut.
		int found = systemName.lastIndexOf('/');
		if (found != -1)
		{
			systemName = systemName.substring(found + 1);
		}
		found = systemName.lastIndexOf('.');
		if (found != -1)
		{
			systemName = systemName.substring(0, found);
		}

		if (!NameDecorator.isLegalHdlName(systemName))
		{
			logError(Msgs.INVALID_SYSTEM_NAME, fileName, systemName);
			return false;
		}

		return true;
	}

	protected int validateSystemName(int result, String fileName)
	{

		if (!isValidSystemName(fileName))
		{
			result = 1;
		}

		return result;
	}

	/**
	 * Returns 1 when the text cannot be parsed; the error is already logged by getKeyValue.
	 */
	private int validateAndCollectKeyValueSwitch(SwitchDescription sd, String keyValueString)
	{
		Pair<String, String> keyValue = getKeyValue(sd, keyValueString);
		if (keyValue == null)
		{
			return 1;
		}

		String key = keyValue.getA();
		String value = keyValue.getB();

		Map<String, String> map = getSwitchKeyValueMap(sd.getSwitchEnum());
		// A later occurrence with the same key replaces the earlier value, so "--define a=1
		// --define a=2" leaves a mapped to "2".
		map.put(key, value);

		return 0;
	}

	/**
	 * Returns null after logging an error when there is no '=' or when the key is not among the
	 * switch's choices.
	 */
	protected Pair<String, String> getKeyValue(SwitchDescription sd, String keyValueString)
	{
		Pair<String, String> keyValue = null;
		// The limit of 2 keeps any later '=' in the value: "depth=3=x" gives key "depth" and value
		// "3=x", while "depth" alone gives one element and is rejected.
		String[] list = keyValueString.split("=", 2);
		if ((list == null) || (list.length != 2))
		{
			logError(Msgs.MISSING_KEYVALUE_SWITCH_VALUE, sd.getName(), keyValueString);
		}
		else
		{
			String key = list[0];
			String value = list[1];

			List<String> choices = sd.getChoices();
			if ((choices != null) && (choices.size() > 0))
			{
				// A matched key is replaced by the declared choice spelling, so keys differ only
				// in case within the map.
				String matchingChoice = getMatchingChoice(key, choices);
				if (matchingChoice == null)
				{
					logError(Msgs.UNKNOWN_KEYVALUE_SWITCH_KEY, sd.getName(), key, choices);
					key = null;
				}
				else
				{
					key = matchingChoice;
				}
			}

			if (key != null)
			{
				keyValue = new Pair<>(key, value);
			}
		}
		return keyValue;
	}

	/**
	 * A linear scan over all descriptions, comparing names only after AltArgs.crushSwitchName has
	 * been applied to both sides.
	 */
	private SwitchDescription getSwitchDescription(String name)
	{
		name = AltArgs.crushSwitchName(name);
		for (Map.Entry<Enum<?>, SwitchDescription> e : switchDescriptions.entrySet())
		{
			SwitchDescription sd = e.getValue();
			String entryName = sd.getName();
			entryName = AltArgs.crushSwitchName(entryName);
			if (name.equals(entryName))
			{
				return sd;
			}
		}

		return null;
	}

	/**
	 * Rebuilds the command line from the parsed switches and logs it at INFO, then returns 0.
	 */
	protected int act()
	{
		setup();

		String cmd = args.getToolName();
		int switchCount = args.getSwitchCount();

		int i = 0;
		while (i < switchCount)
		{
			String switchName = args.getSwitchName(i);
			String switchValue = args.getSwitchValue(i);

			// Writes the declared name where AltArgs can resolve the typed one, and otherwise the
			// name as typed.
			AltArgs.SwitchDescription sd = args.findSwitchDescription(switchName);
			if (sd != null)
			{
				switchName = sd.getName();
			}
			cmd = cmd + " --" + switchName;
			// A value of "_" means no value was given, so for example tool "t" with help and depth
			// 3 logs "t --help --depth=3".
			if (AltString.aintBlank(switchValue) && (!"_".equals(switchValue)))
			{
				cmd = cmd + "=" + switchValue;
			}

			i++;
		}

		logInfo(Msgs.COMMAND, cmd);

		return 0;
	}


	/**
	 * Help is checked before validation, so a help request prints help and succeeds even when
	 * required switches are missing. A nonzero validation result is returned as is, and act does
	 * not run.
	 */
	public int runTheTool(String... argv)
	{
		this.setArgs(argv);
		String helpString = this.helpIfHelp();
		if (helpString != null)
		{
			this.print(helpString);
			return EReturnCode.SUCCESSFUL.getValue();
		}

		int resultCode = this.validate();
		if (resultCode != 0)
		{
			return resultCode;
		}

		return act();
	}

	/**
	 * A null list is treated as empty.
	 */
	public int runTheTool(List<String> switchesList)
	{
		switchesList = Utilities.nonNull(switchesList);
		String[] switches = switchesList.toArray(new String[] {});
		int result = runTheTool(switches);
		return result;
	}

	public void logMessage(Enum<?> msg, Level msgLevel, Object... printfArgs)
	{
		AltUtilities.logMessage(logger, msg, msgLevel, printfArgs);
	}

	public String getMessageString(Enum<?> msg)
	{
		return AltUtilities.getMessageString(msg);
	}

	/**
	 * Returns 1 so callers can write "result = logError(...)".
	 */
	public int logError(Enum<?> msg, Object... printfArgs)
	{
		logMessage(msg, Level.SEVERE, printfArgs);
		return 1;
	}

	public void logWarning(Enum<?> msg, Object... printfArgs)
	{
		logMessage(msg, Level.WARNING, printfArgs);
	}

	public void logInfo(Enum<?> msg, Object... printfArgs)
	{
		logMessage(msg, Level.INFO, printfArgs);
	}

	public String getSwitch(String sw)
	{
		String result = args.getSwitch(sw);
		return result;
	}

	/**
	 * Returns (switch, value) pairs in command-line order for every occurrence of any listed
	 * switch; with no switches it returns an empty list.
	 */
	public <E extends Enum<?>> List<Pair<E, String>> getSwitchMultiple(E... switches)
	{
		List<Pair<E, String>> result = new ArrayList<>();

		if (switches.length == 0)
		{
			return result;
		}

		Map<String, E> crushedAllowedSwitches = new HashMap<>();
		for (E y : switches)
		{
			// Each listed switch must have a description from setup, because its declared name is
			// read from it.
			crushedAllowedSwitches.put(AltArgs.crushSwitchName(switchDescriptions.get(y).getName()), y);
		}

		int k = args.getSwitchCount();
		for (int i = 0; i < k; i++)
		{
			String key = args.getSwitchName(i);
			key = AltArgs.crushSwitchName(key);
			E keyE = crushedAllowedSwitches.get(key);
			if (keyE != null)
			{
				String value = args.getSwitchValue(i);
				Pair<E, String> p = new Pair<E, String>(keyE, value);
				result.add(p);
			}
		}

		return result;
	}

	/**
	 * Does the same scan as getSwitchMultiple, but it takes switches from a single enum type E.
	 */
	public <E extends Enum<E>> List<Pair<E, String>> xgetSwitchMultiple(E... switches)
	{
		List<Pair<E, String>> result = new ArrayList<>();

		if (switches.length == 0)
		{
			return result;
		}

		Map<String, E> crushedAllowedSwitches = new HashMap<>();
		for (E y : switches)
		{
			crushedAllowedSwitches.put(AltArgs.crushSwitchName(switchDescriptions.get(y).getName()), y);
		}

		int k = args.getSwitchCount();
		for (int i = 0; i < k; i++)
		{
			String key = args.getSwitchName(i);
			key = AltArgs.crushSwitchName(key);
			E keyE = crushedAllowedSwitches.get(key);
			if (keyE != null)
			{
				String value = args.getSwitchValue(i);
				Pair<E, String> p = new Pair<E, String>(keyE, value);
				result.add(p);
			}
		}

		return result;
	}

	/**
	 * Returns null when the enum has no description; otherwise it asks AltArgs by the declared
	 * name.
	 */
	public String getSwitch(Enum<?> sw)
	{
		SwitchDescription sd = switchDescriptions.get(sw);
		if (sd == null)
		{
			return null;
		}

		String n = sd.getName();

		String result = args.getSwitch(n);
		return result;
	}
	
	
	public String getUnusedSwitch(Enum<?> sw)
	{
		SwitchDescription sd = switchDescriptions.get(sw);
		if (sd == null)
		{
			return null;
		}

		String n = sd.getName();

		String result = args.getUnusedSwitch(n);
		return result;
	}

	public int getSwitchInt(Enum<?> sw)
	{
		String s = getSwitch(sw);
		int result = AltString.stringToInt(s);
		return result;
	}

	public boolean getSwitchBoolean(Enum<?> sw)
	{
		String s = getSwitch(sw);
		boolean result = AltString.stringToBoolean(s);
		return result;
	}

	/**
	 * The switch value is made absolute through AltFile.getAbsolutePath.
	 */
	public String getSwitchFile(Enum<?> sw)
	{
		String result = getSwitch(sw);
		result = AltFile.getAbsolutePath(result);
		return result;
	}

	/**
	 * A path that names an existing file gives that file's parent; any other path is treated as a
	 * directory and gets a trailing slash.
	 */
	public String getSwitchDirectory(Enum<?> sw)
	{
		String result = getSwitch(sw);
		result = AltFile.getAbsolutePath(result);
		if (AltFile.isExistingFile(result))
		{
			result = AltFile.getParent(result);
		}
		else
		{
			result = AltFile.ensureTrailingSlash(result);
		}
		return result;
	}

	/**
	 * Creates the map on first use, so callers always get a map and never null.
	 */
	protected Map<String, String> getSwitchKeyValueMap(Enum<?> switchType)
	{
		Map<String, String> map = switchKeyValueMaps.get(switchType);
		if (map == null)
		{
			map = new HashMap<String, String>();
			switchKeyValueMaps.put(switchType, map);
		}
		return map;
	}

	/**
	 * The bundle's base name is the class's full name, loaded with the class's own loader and the
	 * default locale; a missing bundle gives null.
	 */
	private static ResourceBundle getBundle(Class<?> klazz)
	{
		ResourceBundle bundle = null;
		try
		{
			String name = klazz.getName();
			bundle = ResourceBundle.getBundle(name, Locale.getDefault(), klazz.getClassLoader());
		}
		catch (MissingResourceException e)
		{
		}
		return bundle;
	}

	/**
	 * Switch properties use the key "<CONSTANT>.<property>", for example "E_HELP.Name", and
	 * tool-wide ones use the bare property name; a missing key gives null.
	 */
	private static String get1Prop(ResourceBundle b, Enum<?> switchEnum, String propertyName)
	{
		String result = null;
		String key = propertyName;
		if (switchEnum != null)
		{
			key = switchEnum.name() + "." + key;
		}
		if (b.containsKey(key))
		{
			result = b.getString(key);
		}
		return result;
	}

	/**
	 * Builds one SwitchDescription for each constant of the enum from its bundle properties and
	 * registers it with AltArgs and, when given, the map. A class without a bundle adds nothing.
	 */
	public static void configureAltArgsFromPropertiesFile(Class<? extends Enum<?>> klazz, Class<?> toolClass,
			AltArgs args, Map<Enum<?>, SwitchDescription> switchDescriptions, boolean isMainClass)
	{
		ResourceBundle b = getBundle(toolClass);
		if (b == null)
		{
			return;
		}

		// Only the most derived class's bundle sets the tool help, name and version.
		if (isMainClass)
		{
			String help = get1Prop(b, null, "Help");
			if (help != null)
			{
				args.addHelp(help);
			}

			String toolName = get1Prop(b, null, "Name");
			if (toolName != null)
			{
				args.setToolName(toolName);
			}

			String toolVersion = get1Prop(b, null, "Version");
			if (toolVersion != null)
			{
				args.setToolVersion(toolVersion);
			}

		}

		// A description is made even when a constant has no Name property.
		for (Enum<?> e : klazz.getEnumConstants())
		{
			String switchName = get1Prop(b, e, "Name");
			String switchVeryShortName = get1Prop(b, e, "VeryShortName");
			ESwitchKind switchKind = Utilities.valueOf(ESwitchKind.class, get1Prop(b, e, "Kind"));
			Boolean switchRequired = AltString.stringToBoolean(get1Prop(b, e, "Required"));
			Boolean switchRequiresArgument = AltString.stringToBoolean(get1Prop(b, e, "RequiresArgument"));
			Boolean switchRepeatable = AltString.stringToBoolean(get1Prop(b, e, "Repeatable"));
			Boolean switchKeyValueArgument = AltString.stringToBoolean(get1Prop(b, e, "KeyValueArgument"));
			String helpSet = get1Prop(b, e, "HelpSet");
			String switchHelp = get1Prop(b, e, "Help");
			String switchVeryShortHelp = get1Prop(b, e, "VeryShortHelp");
			String switchDefaultValue = get1Prop(b, e, "DefaultValue");
			String choicesString = get1Prop(b, e, "Choices");
			String aliasesString = get1Prop(b, e, "Aliases");

			SwitchDescription sd = new SwitchDescription();
			sd.setName(switchName);
			sd.setVeryShortName(switchVeryShortName);
			sd.setHelpText(switchHelp);
			sd.setHelpSet(helpSet);
			sd.setVeryShortHelpText(switchVeryShortHelp);
			sd.setKind(switchKind);
			sd.setRequired(switchRequired);
			sd.setRequiresArgument(switchRequiresArgument);
			sd.setRepeatable(switchRepeatable);
			sd.setKeyValueArgument(switchKeyValueArgument);
			sd.setDefaultValue(switchDefaultValue);
			sd.setArgumentCanBeSpaced(false);
			sd.setSwitchEnum(e);
			// An IValueEnum constant gets the constant names of its value enum as choices.
			if (e instanceof IValueEnum)
			{
				IValueEnum vi = (IValueEnum) e;
				Class<? extends Enum<?>> clazz = vi.getValueEnum();
				if (clazz != null)
				{
					Enum<?>[] list = clazz.getEnumConstants();
					List<String> choices = new ArrayList<String>();
					for (Enum<?> val : list)
					{
						choices.add(val.name());
					}
					sd.setChoices(choices);
				}
			}
			// An explicit Choices property is applied last, so it replaces choices from
			// IValueEnum. It is split on commas with no trimming, so "fast, slow" gives " slow".
			if (AltString.aintBlank(choicesString))
			{
				String[] choices = choicesString.split(",");
				sd.setChoices(Arrays.asList(choices));
			}
			if (AltString.aintBlank(aliasesString))
			{
				String[] choices = aliasesString.split(",");
				sd.setAliases(Arrays.asList(choices));
			}
			args.addSwitch(sd);
			// A null map still registers switches with AltArgs.
			if (switchDescriptions != null)
			{
				switchDescriptions.put(e, sd);
			}
		}
	}

	/**
	 * The logger's only handler: it counts, formats and echoes or stores each record.
	 */
	protected class CmdLineToolLogHandler extends Handler
	{
		@Override
		public void close() throws SecurityException
		{
		}

		@Override
		public void flush()
		{
		}

		@Override
		public void publish(LogRecord record)
		{
			// Locks the outer instance, the same lock used by getLogText, write and read.
			synchronized (AltCmdLineToolBase.this)
			{
				String s = formatLogRecord(record, isLoggerXml(), messageFormatter);

				// Any level other than SEVERE, WARNING or INFO, such as FINE or CONFIG, is counted
				// as debug.
				Level level = record.getLevel();
				if (level == Level.SEVERE)
				{
					errorCount++;
				}
				else if (level == Level.WARNING)
				{
					warningCount++;
				}
				else if (level == Level.INFO)
				{
					infoCount++;
				}
				else
				{
					debugCount++;
				}

				// Echoed records are not kept, so per-message counts work only while echoing is
				// off.
				if (echoLogToConsole)
				{
					AltSystem.printlnErr(s);
				}
				else
				{
					logText = logText + s + "\n";
					logRecords.add(record);
				}
			}

		}

	}

	/**
	 * Produces one line per record: an XML element with time, level and problem, or "dateTime
	 * label: text". The label is left out whenever a formatter is used.
	 */
	static String formatLogRecord(LogRecord record, boolean xml, Formatter formatter)
	{
		String dateTime = AltString.dateTime();

		String lS = "";
		// The label is needed only for XML output or for plain lines with no formatter.
		if ((xml) || (formatter == null))
		{
			Level level = record.getLevel();
			if (level == Level.SEVERE)
			{
				lS = "Error";
			}
			else if (level == Level.WARNING)
			{
				lS = "Warning";
			}
			else if (level == Level.INFO)
			{
				lS = "Info";
			}
			else if (level == Level.FINE)
			{
				lS = "Trace";
			}
			else
			{
				lS = "Debug";
			}
		}

		String text;
		// A formatter is ignored in XML mode, and the raw message is used there instead.
		if ((formatter != null) && (!xml))
		{
			text = formatter.format(record);
		}
		else
		{
			text = record.getMessage();
		}

		String s;
		if (xml)
		{
			AltNode mA = new AltNode("message");
			mA.setValue("time", dateTime);
			mA.setValue("level", lS);
			mA.setValue("problem", text);
			s = AltNodeXML.toXmlString(mA, "");
			// Line breaks are removed so each XML record stays on a single line.
			s = s.replaceAll("[\\n\\r]", "");
		}
		else
		{
			s = dateTime;
			s += " ";
			if (formatter == null)
			{
				s += lS + ": ";
			}
			s += text;
		}
		return s;
	}

	/**
	 * The value is joined to a string, so null prints as "null"; output goes to AltSystem or to
	 * outputText according to the echo flag.
	 */
	public void print(Object thingToPrint)
	{
		String s = "" + thingToPrint;
		if (isEchoToConsole())
		{
			AltSystem.print(s);
		}
		else
		{
			outputText = outputText + s;
		}
	}

	public void println(Object thingToPrint)
	{
		print(thingToPrint);
		print("\n");
	}

	public boolean isEchoToConsole()
	{
		return echoOutputToConsole;
	}

	/**
	 * Sets output and log echo together; no setter here changes just one.
	 */
	public void setEchoToConsole(boolean echoToConsole)
	{
		this.echoOutputToConsole = echoToConsole;
		this.echoLogToConsole = echoToConsole;
	}

	public boolean isLoggerXml()
	{
		return loggerXml;
	}

	public void setLoggerXml(boolean loggerXtml)
	{
		this.loggerXml = loggerXtml;
	}

	public int getErrorCount()
	{
		return errorCount;
	}

	public int getErrorCount(Enum<?>... problems)
	{
		int result = 0;
		result = countProblems(result, Level.SEVERE, problems);
		return result;
	}

	public int getMessageCount(Enum<?>... problems)
	{
		int result = 0;
		result = countProblems(result, null, problems);
		return result;
	}

	public int getWarningCount(Enum<?>... problems)
	{
		int result = 0;
		result = countProblems(result, Level.WARNING, problems);
		return result;
	}

	/**
	 * A level of null matches every level. It relies on the record's second parameter holding the
	 * message enum, so records with fewer than two parameters, or another type there, never count.
	 * A problem listed twice counts twice.
	 */
	private int countProblems(int result, Level level, Enum<?>... problems)
	{
		for (LogRecord r : logRecords)
		{
			if ((level != null) && (level != r.getLevel()))
			{
				continue;
			}
			Object[] parameters = r.getParameters();
			if ((parameters.length > 1) && (parameters[1] instanceof Enum))
			{
				Enum<?> e = (Enum<?>) parameters[1];
				for (Enum<?> p : problems)
				{
					if (e == p)
					{
						result++;
					}
				}
			}
		}
		return result;
	}

	public int getWarningCount()
	{
		return warningCount;
	}

	public int getDebugCount()
	{
		return debugCount;
	}

	public int getInfoCount()
	{
		return infoCount;
	}

	public synchronized String getLogText()
	{
		return logText;
	}

	/**
	 * Returns a copy, so callers cannot change the stored list.
	 */
	public List<LogRecord> getLogRecords()
	{
		return new ArrayList<LogRecord>(logRecords);
	}

	/**
	 * Uses the raw message of each record, without the formatting done in formatLogRecord.
	 */
	public String getLogRecordsText()
	{
		String s = "";
		for (LogRecord r : getLogRecords())
		{
			s += r.getLevel() + ": " + r.getMessage() + "\n";
		}
		return s;
	}

	public String getOutputText()
	{
		return outputText;
	}

	public Logger getLogger()
	{
		return logger;
	}

	/**
	 * Buffered log text, a newline, and then the AltArgs description.
	 */
	@Override
	public String toString()
	{
		String s = getLogText();

		s += "\n";
		if (args != null)
		{
			s += args;
		}

		return s;
	}

	/**
	 * A mutable holder for two values.
	 */
	public static class Pair<A, B>
	{
		private A a;
		private B b;

		public Pair(A a, B b)
		{
			this.a = a;
			this.b = b;
		}

		public A getA()
		{
			return a;
		}

		public void setA(A a)
		{
			this.a = a;
		}

		public B getB()
		{
			return b;
		}

		public void setB(B b)
		{
			this.b = b;
		}

	}

	/**
	 * Exit codes returned to callers; runTheTool uses SUCCESSFUL for help, and validation failures
	 * return 1 directly.
	 */
	public enum EReturnCode
	{
		SUCCESSFUL(0), INTERNAL_ERROR(2), USER_ERROR(3), STOPPED_BY_USER(4);

		private int value;

		private EReturnCode(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}
	}

	/**
	 * Message keys passed to AltUtilities.logMessage, which turns them into text.
	 */
	public enum Msgs
	{
		MISSING_REQUIRED_SWITCH, REPEATED_SWITCH,
		UNRECOGNIZED_SWITCH, UNKNOWN_SWITCH_VALUE, MISSING_SWITCH_VALUE, MISSING_SWITCH_VALUE_WITH_CHOICES,
		COMMAND,
		UNKNOWN_KEYVALUE_SWITCH_KEY, MISSING_KEYVALUE_SWITCH_VALUE,
		INVALID_SYSTEM_NAME,
	};

	/**
	 * This class's own switches, read from its bundle by setup's walk up the class hierarchy.
	 */
	public enum Switches
	{
		E_JVM_MAX_HEAP_SIZE,
		E_HELP,
	}

	protected interface IWriter
	{
		public boolean write(String s);
	}

	public interface IReader
	{
		public String read();
	}

	public void setUnrecognizedSwitchSeverity(Level unrecognizedSwitchSeverity)
	{
		this.unrecognizedSwitchSeverity = unrecognizedSwitchSeverity;
	}

	public Level getUnrecognizedSwitchSeverity()
	{
		return unrecognizedSwitchSeverity;
	}

	/**
	 * Returns the total length buffered so far: write("ab") then write("c") returns 2 and then 3.
	 */
	public int write(String s)
	{
		int result;
		synchronized (this)
		{
			inputText = inputText + s;
			result = inputText.length();
		}
		return result;
	}

	/**
	 * Takes the buffered input and empties the buffer under the lock, then adds whatever
	 * AltSystem.read returns.
	 */
	protected String read()
	{
		String result;
		synchronized (this)
		{
			result = inputText;
			inputText = "";
		}
		// Called outside the lock, so write calls are not blocked while AltSystem reads.
		result += AltSystem.read();
		return result;
	}

	/**
	 * Any Throwable from printing is caught and reported as false.
	 */
	protected static final class AltSystemWriter implements IWriter
	{
		public boolean write(String s)
		{
			try
			{
				AltSystem.print(s);
				return true;
			}
			catch (Throwable t)
			{
				return false;
			}
		}
	}

	protected static final class AltSystemReader implements IReader
	{
		public String read()
		{
			String result = AltSystem.read();
			return result;
		}
	}

	/**
	 * Splits incoming text into lines and parses each line that is one XML element into an
	 * AltNode, keeping the parsed messages in a FIFO queue. State carries over between calls, so a
	 * message may arrive split across reads.
	 */
	protected static final class AltXmlStreamReader
	{
		private enum EAcceptState
		{
			UNBEGUN,
			NEWLINE_BEGUN,
			BEGUN,
			GREATERTHAN_ENDED,
			ENDED,
		};

		private AltXmlStreamReader()
		{
			// Starting at NEWLINE_BEGUN lets the very first line begin a message.
			acceptState = EAcceptState.NEWLINE_BEGUN;
			messages = new ArrayList<AltNode>();
			reader = null;
		}

		public static AltXmlStreamReader create()
		{
			AltXmlStreamReader s = new AltXmlStreamReader();
			return s;
		}

		public void setReader(IReader reader)
		{
			this.reader = reader;
		}

		public void setReaderStdIn()
		{
			this.reader = new AltSystemReader();
		}

		/**
		 * Pulls once from the reader before counting, so the count includes newly arrived lines.
		 */
		public int getMessageCount()
		{
			readFromReader();
			int result = messages.size();
			return result;
		}

		private String currentMessage = null;
		private List<AltNode> messages;
		private IReader reader;
		private EAcceptState acceptState;

		/**
		 * Any failure while reading or parsing goes to logException instead of reaching the
		 * caller.
		 */
		private void readFromReader()
		{
			if (reader == null)
			{
				return;
			}
			try
			{
				String s = reader.read();
				accept(s);
			}
			catch (Throwable t)
			{
				logException(t);
			}
		}

		/**
		 * Text that AltString.isBlank reports as blank is skipped as a whole.
		 */
		protected void accept(String incomingText)
		{
			if (AltString.isBlank(incomingText))
			{
				return;
			}

			for (int i = 0; i < incomingText.length(); i++)
			{
				char c = incomingText.charAt(i);
				accept(c);
			}
		}

		private void charLost(char c)
		{
		}

		private void textLost(String t)
		{
		}

		private void logException(Throwable e)
		{
		}

		// A message is a line starting with '<' and ending with '>'; other lines are dropped.
		private void accept(char c)
		{
			// '\r' becomes the line end '\n', so "\r\n" gives two line ends; the first completes
			// the message and NEWLINE_BEGUN ignores the second.
			if (c == '\r')
			{
				c = CR;
			}

			switch (acceptState)
			{
				case BEGUN:
					String currentMessage = this.currentMessage;
					this.currentMessage = currentMessage + c;
					if (c == GT)
					{
						acceptState = EAcceptState.GREATERTHAN_ENDED;
					}
					break;
				// Trace for "<a>b</a>\n": after '>' the state is GREATERTHAN_ENDED, 'b' goes back
				// to BEGUN, the final '>' returns here, and '\n' parses "<a>b</a>".
				case GREATERTHAN_ENDED:
					if (c == CR)
					{
						processCurrentMessage();
						this.currentMessage = null;
						acceptState = EAcceptState.NEWLINE_BEGUN;
					}
					else
					{
						currentMessage = this.currentMessage;
						this.currentMessage = currentMessage + c;
						if (c == GT)
						{
							acceptState = EAcceptState.GREATERTHAN_ENDED;
						}
						else
						{
							acceptState = EAcceptState.BEGUN;
						}
					}
					break;
				// Only '<' as the very first character starts a message; blank lines are skipped,
				// and any other character such as a leading space drops the whole line.
				case NEWLINE_BEGUN:
					if (c == LT)
					{
						textLost(this.currentMessage);
						this.currentMessage = "<";
						acceptState = EAcceptState.BEGUN;
					}
					else if (c != CR)
					{
						acceptState = EAcceptState.UNBEGUN;
						charLost(c);
					}
					break;
				// Characters are thrown away until the next line end.
				case UNBEGUN:
					if (c == CR)
					{
						acceptState = EAcceptState.NEWLINE_BEGUN;
					}
					charLost(c);
					break;
				default:
					break;
			}
		}

		/**
		 * A line that fails to parse is passed to logException and is not queued.
		 */
		private void processCurrentMessage()
		{
			try
			{
				AltNode a = AltNodeXML.xmlFromString(currentMessage);
				messages.add(a);
			}
			catch (AltNodeException e)
			{
				logException(e);
			}
		}

		/**
		 * Returns and removes the oldest parsed message, or null when the queue is empty after one
		 * read.
		 */
		public AltNode read()
		{
			readFromReader();
			AltNode result = null;
			if (messages.size() > 0)
			{
				result = messages.get(0);
				messages.remove(0);
			}
			return result;
		}

	}

	/**
	 * The line end used both to frame messages in the reader and to end lines in the writer.
	 */
	private static char CR = '\n';
	private static char LT = '<';
	private static char GT = '>';

	/**
	 * Writes each AltNode as one line of XML, the framing AltXmlStreamReader expects.
	 */
	protected static final class AltXmlStreamWriter
	{

		private IWriter writer;

		private AltXmlStreamWriter()
		{
			setWriter(null);
		}

		public static AltXmlStreamWriter create()
		{
			AltXmlStreamWriter result = new AltXmlStreamWriter();
			return result;
		}

		public void setWriter(IWriter writer)
		{
			this.writer = writer;
		}

		/**
		 * A null writer or node returns true without writing anything.
		 */
		public boolean write(AltNode xmlAltNode)
		{
			if ((writer == null) || (xmlAltNode == null))
			{
				return true;
			}
			String s = AltNodeXML.toXmlString(xmlAltNode, "");
			// Removes line breaks and spaces next to tags, for example " <a>\n  <b/>\n</a>"
			// becomes "<a><b/></a>"; this also trims spaces at the ends of text content such as
			// "<v> x </v>".
			s = s.replaceAll("[\\r\\n]+", "");
			s = s.replaceAll("> +", ">");
			s = s.replaceAll(" +<", "<");
			s = s + CR;

			boolean result = this.writer.write(s);

			return result;
		}

		public void setWriterStdOut()
		{
			setWriter(new AltSystemWriter());
		}
	}

	/**
	 * Does nothing unless setXmlStreaming(true) was called.
	 */
	public void writeXmlStreamingMessage(AltNode outA)
	{
		if (this.xmlStreamWriter != null)
		{
			this.xmlStreamWriter.write(outA);
		}
	}

	public AltNode readXmlStreamingMessage()
	{
		AltNode result = null;
		if (xmlStreamReader != null)
		{
			result = xmlStreamReader.read();
		}
		return result;
	}

	public int getXmlStreamingMessageCount()
	{
		int result = 0;
		if (xmlStreamReader != null)
		{
			result = xmlStreamReader.getMessageCount();
		}
		return result;
	}

	private AltXmlStreamReader xmlStreamReader = null;
	private AltXmlStreamWriter xmlStreamWriter = null;

	/**
	 * When turned on, the reader draws from read(), that is buffered input plus AltSystem.read,
	 * and the writer goes through print, so output obeys the echo flag. Existing streams are kept.
	 */
	public void setXmlStreaming(boolean b)
	{
		if (b)
		{
			if (xmlStreamReader == null)
			{
				xmlStreamReader = AltXmlStreamReader.create();
				xmlStreamReader.setReader(new IReader()
				{
					public String read()
					{
						String result = AltCmdLineToolBase.this.read();
						return result;
					}
				});
			}
			if (xmlStreamWriter == null)
			{
				xmlStreamWriter = AltXmlStreamWriter.create();
				xmlStreamWriter.setWriter(new IWriter()
				{
					public boolean write(String s)
					{
						AltCmdLineToolBase.this.print(s);
						return true;
					}
				});
			}
		}
		else
		{
			// Turning streaming off throws away any parsed messages not yet read.
			xmlStreamReader = null;
			xmlStreamWriter = null;
		}
	}

	/**
	 * Affects only records formatted after this call.
	 */
	public void setMessageFormatter(Formatter formatter)
	{
		messageFormatter = formatter;
	}

	/**
	 * An inner class, so each event needs an enclosing tool instance; type and arg are free-form
	 * and set by fireEvent's caller.
	 */
	public class Event extends EventObject
	{
		private String type;
		private Object arg;

		public Event(Object source, String type, Object arg)
		{
			super(source);
			this.type = type;
			this.arg = arg;
		}

		public String getType()
		{
			return type;
		}

		public Object getArg()
		{
			return arg;
		}
	}

	/**
	 * Backed by a HashSet, so adding the same listener twice registers it once.
	 */
	public void addEventListener(IEventListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Listeners run in HashSet order, which is not defined; an exception from one stops the rest
	 * and reaches the caller.
	 */
	protected void fireEvent(String eventType, Object arg)
	{
		if (listeners.isEmpty())
		{
			return;
		}

		Event event = new Event(this, eventType, arg);
		for (IEventListener listener : listeners)
		{
			if (listener != null)
			{
				listener.onEvent(event);
			}

		}
	}

	public interface IEventListener extends EventListener
	{
		public void onEvent(Event event);
	}

	/**
	 * Returns the declared name, or null for an enum that has no description.
	 */
	public String getSwitchName(Enum<?> sw)
	{
		SwitchDescription sd = switchDescriptions.get(sw);
		if (sd == null)
		{
			return null;
		}

		String result = sd.getName();
		return result;
	}

	/**
	 * Lets a switch constant name an enum whose constant names become that switch's choices.
	 */
	public static interface IValueEnum
	{
		public Class<? extends Enum<?>> getValueEnum();
	}

	/**
	 * Whatever AltArgs parsed as positional arguments.
	 */
	protected String[] getPositionalArguments()
	{
		return args.getPositionalArguments();
	}

}
