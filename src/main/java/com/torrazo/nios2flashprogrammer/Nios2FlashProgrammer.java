/*
 * Programs a flash device attached to an FPGA from the command line. The constructor does all the
 * work in a fixed order: build the option parser, read and check the options, load the input file,
 * run an external programmer to download the SOF design, open the flash through FlashBlockMemory,
 * then erase, copy and write. Each stage that fails logs through the CmdApp, stores one of the
 * exit codes in retValue and returns early. main reads that code afterwards and exits with it.
 */
package com.torrazo.nios2flashprogrammer;

import com.torrazo.commandApplication.CmdApp;
import com.torrazo.commandOptions.OptionBuilder;
import com.torrazo.commandOptions.Options;
import com.torrazo.memory.FlashBlockMemory;
import com.torrazo.memory.FlashBlockMemoryException;
import com.torrazo.memory.FlashDataMemory;
import com.torrazo.memory.RWMemoryException;
import com.torrazo.utilities.Launcher;
import com.torrazo.utilities.ProgressDisplay;
import com.torrazo.utilities.Unsigned;
import com.torrazo.utilities.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Retrieves data from the specified input file, connects to the
 * programmer target, and writes the data to the flash memory.
 *
 **/
public class Nios2FlashProgrammer
{
	/* exit conditions */
	public static final int SUCCESS     = 0;
	/**
	 * The constructor stores each failure code in retValue, one per stage. main passes any of them
	 * to System.exit, so scripts can tell which stage failed.
	 */
	public static final int CMD_ERROR   = 1;
	public static final int OPTION_ERROR = 2;
	public static final int INPUT_ERROR = 3;
	public static final int DATA_ERROR  = 4;
	public static final int SOF_DOWNLOAD_ERROR = 5;
	public static final int CONNECTION_ERROR = 6;
	public static final int ERASE_ERROR = 7;
	public static final int WRITE_ERROR = 8;


	/***********************************************************************
	* private data members
	***********************************************************************/

	/* command  options */
	private Options     opts;			// command internal representation
	/**
	 * Created by generateApp, and all logging, usage output and option lookups go through it. If
	 * CmdApp.getInstance returns null, the constructor stops before touching it.
	 */
	private CmdApp      app;

	/* user specified options */
	private String      flashFile = null;           // input file name

	/**
	 * The sof and input paths stay null when the option is absent. processArgs treats a null SOF
	 * as an error.
	 */
	private String      sofFile = null;
	/**
	 * -1 marks "not given" outside EPCS mode, and processArgs rejects it. In EPCS mode it defaults
	 * to 0, and any other value is rejected.
	 */
	private long        flashBase;
	private boolean     epcsMode;
	private boolean     relocateMode;
	private boolean     eraseMode;
	private boolean     nothingMode;

	/**
	 * The same --cable and --device options feed two consumers. The quartus pair is for the SOF
	 * download, where null or -1 means the value is left out of the command line. The jtag trio is
	 * for the hardware connection, where absent values default to "", 1 and 0.
	 */
	private String      quartusCableName = null;
	private int         quartusDeviceNumber;
	private String      jtagCableName = null;
	private int         jtagDeviceNumber;
	private int         jtagInstanceNumber;

	private boolean     debugMode;
	private boolean     quietMode;
	private boolean     verboseMode;
	/**
	 * Nothing in this class reassigns it, so every write is asked to verify and success messages
	 * say "Verified".
	 */
	private boolean     paranoidMode = true; // always?

	private int retValue = SUCCESS;

	/***********************************************************************
	* constructor
	***********************************************************************/

	public static void main(String[] argv)
	{
		// Construction runs the whole programming sequence, so by the time getRetValue is called
		// the outcome is final.
		Nios2FlashProgrammer programmer = new Nios2FlashProgrammer(argv);
		int retValue = programmer.getRetValue();
		// On success main returns normally instead of calling System.exit(0).
		if (SUCCESS == retValue)
			return;
		System.exit(retValue);
	}

   /**
    * default constructor
    * @param argv user supplied command line arguments
    */
	public Nios2FlashProgrammer(String[] argv)
	{

		if (!generateApp(argv)) {
			// error already reported
			return;
		}

		app.fine(app.getName() + " starting");

		// A usage error is reported by processArgs, and the usage text is printed here only
		// afterwards.
		if (!processArgs()) {
			// error already reported
			retValue = OPTION_ERROR;
			app.usage();
			return;
		}

		if (verboseMode && !quietMode) {
			StringBuffer buff = new StringBuffer("args =");
			for (int i = 0; i < argv.length; i++) {
				buff.append(" ");
				buff.append(argv[i]);
			}
			app.info(buff.toString());
		}

		String      targetDesignator;	// Human readable name of programming target
		FlashDataMemory    inputData = null;		// input file read into here

		if (null != flashFile) {
			// Retrieve input data to program into flash memory

			inputData = getFlashData(flashFile);
			if (null == inputData) {
				// error already reported
				app.severe("Unable to read input-data from: " + flashFile
					+ ", exiting");
                                retValue = INPUT_ERROR;
				return;
			}

			// An empty input file ends the run with SUCCESS before the SOF download or any
			// hardware access.
			if (inputData.isEmpty()) {
				app.info("Input file empty--no data to program into flash. Exiting.");
				return;
			}


			// type 0 is an invalid flash data type
			if (FlashDataMemory.FLASH_INVALID == inputData.getType()) {
				app.severe("Invalid flash data type in file: " + flashFile
					+ ", exiting");
				retValue = INPUT_ERROR;
				return;
			}

			// we're past the point of futility...
			targetDesignator = inputData.getDesignator();
		}
		else {
			// no flash file specified...
			if (epcsMode) 
				targetDesignator = "EPCS flash";
			else 
				targetDesignator = "CFI flash @ 0x" + Long.toHexString(flashBase);
		}

		// download SOF
		if (!downloadSOF(sofFile)) {
			app.severe("Unable to download SOF: " + sofFile + ", exiting");
			retValue = SOF_DOWNLOAD_ERROR;
			return;
		}

		// attempt to connect to hardware
		FlashBlockMemory	flashData = null;	// representation of flash in hardware
		// From here on, every early return closes flashData first so the hardware connection is
		// released.
		try {
			flashData =  new FlashBlockMemory(flashBase, 
				targetDesignator, epcsMode, jtagCableName, jtagDeviceNumber, 
				jtagInstanceNumber);
		} catch (FlashBlockMemoryException e) {
			app.severe("Error opening target hardware");
			app.severe("   " + e.getMessage() + " - exiting.");
			retValue = CONNECTION_ERROR;
			return;
		}

		// With the nothing option the run only downloads the SOF and opens the connection, then
		// falls through to close.
		if (!nothingMode) {
			// Debug mode skips erase and write but still runs copyDataToTarget. Size and fit
			// errors are therefore still reported without changing the flash.
			if (eraseMode && !debugMode) {
				try {
					flashData.erase();
				} catch (FlashBlockMemoryException e) {
					app.severe("Unable to erase flash");
					app.severe("Error: " + e.getMessage() + " - exiting.");
					retValue = ERASE_ERROR;
					flashData.close();
					return;
				}
			}

			if (null != inputData) {
				// a data file was specified as input
				if (!copyDataToTarget(inputData, flashData)) {
					// error already reported
					retValue = DATA_ERROR; 
					flashData.close();
					return;
				}
				// flashData.write returns the number of bytes written. 0 means the device already
				// held the same contents, and a negative value means the write or its verification
				// failed.
				if (!debugMode) {			
					int result = 0;
					try {
						result =  flashData.write(paranoidMode);
					} catch (FlashBlockMemoryException e) {
						app.severe("Unable to write to flash");
						app.severe("Error: " + e.getMessage() + " - exiting.");
						retValue = WRITE_ERROR;
						flashData.close();
						return;
					}

					if (0 == result) {
						app.info("Success.  Zero bytes written to " + targetDesignator
						+ "-\n     (because device matched contents of "
						+ flashFile + ")"); 
					} else if (0 < result) {
					
						String maybeVerified = "";
						if (paranoidMode) 
							maybeVerified = "Verified";
					
						// The byte count is shown in whole kilobytes by integer division, so for
						// example 3000 bytes prints as 2Kbytes.
						app.info("Success. " + maybeVerified + " " + result/1024 
						+ "Kbytes written to " + targetDesignator + ".");
					} 
					else {
						if (paranoidMode) 
							app.severe("Verification failure after write.");
						else
							app.severe("Write-failure.");
						flashData.close();
						retValue = WRITE_ERROR;
						return;
					}
				}

			}
			
		}

		flashData.close();

		if (retValue == SUCCESS) {
			app.info("Flash programming complete");
		}
		app.fine(app.getName() + " done");
	}

	public int getRetValue(){
		return retValue;
	}

   /**
    * copy data from input data representation to the flash target representation
    * @param inputData FlashDataMemory representation of data to program
    * @param outputData flash memory data representation
    * @return true if data fits in flash, false if any problems encountered
    */
	private boolean  copyDataToTarget(FlashDataMemory inputData,
		FlashBlockMemory outputData)
	{
		// The input's own base and the target's base are used below to move each record's address
		// into flash coordinates.
		final long offset = inputData.base();
		final long dataBase = outputData.base();

		if (verboseMode && !quietMode) {
			app.info("Extracting data for: " + inputData.getDesignator() 
				+ " at: 0x" + Unsigned.toHexString((int)offset));
		}

		final long estimatedSize = inputData.estimateSize();
		// The progress display is sized from an estimate of the input, not the exact byte count.
		ProgressDisplay pr = new ProgressDisplay(
			"Pre-Reading " + estimatedSize/1024 + "KBytes of data from " 
			+ inputData.getDesignator(),  0, estimatedSize  );

		for (Iterator it = inputData.iterator(); it.hasNext();) {
			Object key = it.next();
			long addr = inputData.getAddr(key);
			byte[] data = inputData.get(key);

			// Change offset depending on where the data starts
			// In SOF starts at beginning of flash
			// In rbf begins at base of flash 
			long flashAddr = addr - offset + dataBase;

			// Only design (SOF) data in EPCS mode has each byte passed through
			// Unsigned.reverseByte, and the results are written back into the same array.
			if (epcsMode && FlashDataMemory.FLASH_DESIGN == inputData.getType()) 
				// SOF elements need to be reversed for EPCS
				for (int i = 0; i < data.length; i++)
					data[i] = Unsigned.reverseByte(data[i]);

			byte[]	ret = null;
			boolean fits = true;
			// Code data is checked with checkDataFit. Design and binary data use checkAbsoluteFit,
			// and design data also honours relocateMode. A type matching none of the three leaves
			// fits true and ret null, so that record is skipped.
			if (FlashDataMemory.FLASH_CODE == inputData.getType()) {
				// optional rbf data
				fits = outputData.checkDataFit(flashAddr, data.length);
				if (fits) ret = outputData.addData(flashAddr, data, pr); 
			}
			else if (FlashDataMemory.FLASH_DESIGN == inputData.getType()) {
				// SOF
				fits = outputData.checkAbsoluteFit(flashAddr, data.length);
				if (fits) ret = outputData.addSOF(flashAddr, data, relocateMode, pr );
			}
			else if (FlashDataMemory.FLASH_BINARY == inputData.getType()) {
					// ABSOLUTE
					fits = outputData.checkAbsoluteFit(flashAddr, data.length);
					if (fits) ret = outputData.addAbsolute(flashAddr, data, pr);
			}
			// Processing stops at the first record that does not fit, leaving any earlier records
			// already added to the target.
			if (!fits) {
				app.severe("Flash file is too large to fit in flash memory");
				return false;
			}
			// The add methods signal failure with a non-null return, and null means the record was
			// accepted.
			if (null != ret) {
				app.severe("Error copying data to the flash target");
				return false;
			}
		}
		pr.done();
		return true;
	}

   /**
    * download an SOF to the target
    * @param sofFileName name of the SOF
    * @return true on success, false on failure
    */
	private boolean downloadSOF(String sofFileName)
	{
		// This exact file name is a sentinel that skips the external download and counts as
		// success.
		if (sofFileName.equals("__NO_SOF_PLEASE__")) {
			app.info("SOF-download skipped at your request, Sahib.");
			return true;
		}

		ArrayList<String> args = new ArrayList<>();
		args.add("quartus_pgm");
		args.add("--no_banner");
		args.add("--mode=jtag"); // redundant?

		if (null != quartusCableName)
			args.add("--cable=" + quartusCableName);

		StringBuffer operation;
		// The SOF is appended to the operation, with "@device" added only when a device number was
		// given. For example, top.sof with device 2 gives "--operation=p;top.sof@2".
		operation = new StringBuffer("--operation=p;");
		operation.append(sofFileName);
		if (-1 != quartusDeviceNumber) {
			operation.append("@");
			operation.append(quartusDeviceNumber);
		}
		args.add(operation.toString());

		Launcher quartusLauncher = Launcher.getInstance(args.toArray(new String[args.size()]));
		// Unless verbose, the launcher is given the filter string "Error:" for its output.
		if (!verboseMode)
			quartusLauncher.setOutputFilter("Error:");
		String s;
		try {
			app.info("Launching Quartus Programmer to download:\n     " + sofFileName);
			quartusLauncher.launch();
			app.fine("Quartus Pgm launched");

			// The loop polls the child process, echoing any output unless quiet and sleeping
			// between checks until it exits.
			while(quartusLauncher.running()) {
				s = quartusLauncher.getOutput(0);
				if (null != s) {
					if (!quietMode) System.out.print(s);
				}

				Utilities.sleep(1);
			}
			int exitValue = quartusLauncher.exitValue();
			app.fine("SOF programming done. exit code = 0x" + Unsigned.toHexString(exitValue, 2));
			// Only a zero exit status from the programmer counts as a successful download.
			return 0 == exitValue;

		} catch (Exception e) {
			app.severe("failed while launching quartus_pgm: exiting");
			e.printStackTrace();
		}

		return false;
	}

   /**
    * read data from the input file
    * @param flashFile filename of .flash file
    * @return {@code FlashDataMemory} representation of data in flashFile, or null on a read error
    */
	private FlashDataMemory getFlashData(String flashFile)
	{
		// get the data from the specified file
		if (verboseMode && !quietMode) {
			app.info("Attempting to read input-data from " + flashFile);
		}
		// A read failure is logged and turned into a null return, which the constructor maps to
		// INPUT_ERROR.
		FlashDataMemory data = new FlashDataMemory("input data");
		try {
			data.read(flashFile);
		} catch (RWMemoryException e) {
			app.severe(e.toString());
			return null;
		}
		return data;
	}

   /**
    * interpret the command-line options
    */
	private boolean processArgs()
	{

		// Every option is read first, and then all checks run without stopping early. The user
		// sees each problem in one run before usage is printed.
		boolean errorFound = false;

		// Find out which SOF to download
		sofFile  = app.getEntryFile("sof", ".sof", null);

		// find out if we're in EPCS mode
		epcsMode = app.hasEntry("epcs");

		// if EPCS mode, default flash base is zero
		if (epcsMode) 
			flashBase = app.getEntryValueInteger("base", 0);
		else 
			flashBase = app.getEntryValueInteger("base", -1);


		relocateMode = app.hasEntry("relocate");
		eraseMode = app.hasEntry("erase");

		flashFile = app.getEntryFile("input", ".flash", null);

		if (app.hasEntry("cable")) {
			quartusCableName = app.getEntryValue("cable", null);
			// Both cable fields get the same text, and a missing value becomes null for the
			// download but "" for the connection.
			jtagCableName = app.getEntryValue("cable", "");
		} else {
			quartusCableName = null;
			jtagCableName = "";
		}


		if (app.hasEntry("device")) {
			quartusDeviceNumber = (int) app.getEntryValueInteger("device", -1);
			jtagDeviceNumber = (int) app.getEntryValueInteger("device", 1);
		} else {
			quartusDeviceNumber = -1;
			jtagDeviceNumber = 1;
		}

		if (app.hasEntry("instance")) 
			jtagInstanceNumber =
				(int) app.getEntryValueInteger("instance", 0);
		else 
			jtagInstanceNumber = 0;
		

		nothingMode = app.hasEntry("nothing");

		// Either quiet or silent turns quiet mode on.
		quietMode = app.hasEntry("quiet") | app.hasEntry("silent");
		verboseMode = app.hasEntry("verbose");
		debugMode = app.hasEntry("debug");


		// check the options for compatibility
		
		if (null == sofFile) {
			app.severe("No SOF file specified");
			errorFound = true;
		}

		if (epcsMode && 0 != flashBase) {
			app.severe("In EPCS mode, the flashBase must be zero, or not specified");
			errorFound = true;
		} else if (-1 == flashBase) {
			app.severe("No flash base specified");
			errorFound = true;
		}

		// Erase alone is allowed, but any other run needs an input file.
		if ((!eraseMode) && (null == flashFile)) {
			app.severe("Input file required when programming flash");
			errorFound = true;
		}

		if (relocateMode && (null == flashFile)) {
			app.severe("Input file required when programming flash");
			errorFound = true;
		}

		// remove quotes around the cable name
		if (null != quartusCableName) {
			// A cable name wrapped in single or double quotes loses the outer pair and surrounding
			// spaces. For example, "'USB 1'" becomes "USB 1", and the result is stored in both
			// cable fields.
			if ('"' == quartusCableName.charAt(0) 
			|| '\'' == quartusCableName.charAt(0)) {
				// starts with a quote--is ends with one?
				int len = quartusCableName.length() - 1;
				if ('"' == quartusCableName.charAt(len)
				|| '\'' == quartusCableName.charAt(len)) {
					// remove them
					String trimmedCableName = quartusCableName.substring(1, len);
					trimmedCableName = trimmedCableName.trim();
					quartusCableName = trimmedCableName;
					jtagCableName = trimmedCableName;
				} else {
					// didn't end in a quote
					app.severe("Cable name starts with a quote, but doesn't end with one");
					errorFound = true;
				}
			} // else, fine--it didn't start with a quote
		}

		return(!errorFound);
	}

	
   /**
    * generate the (CmdApp) app
    */
	private boolean generateApp(String[] argv)
	{

		// These options match the names processArgs looks up. Each OptionBuilder configuration is
		// followed by the create call that registers it.
		opts = new Options();

		OptionBuilder.withShortOpt("i");
		OptionBuilder.hasArg();
		OptionBuilder.withValueSeparator('=');
		OptionBuilder.withArgName("file");
		OptionBuilder.withDescription("input Flash file to program");
		opts.addOption(OptionBuilder.create("input"));

		OptionBuilder.withShortOpt("s");
		OptionBuilder.hasArg();
		OptionBuilder.withValueSeparator('=');
		OptionBuilder.withArgName("file");
		OptionBuilder.withDescription("location of target flash programmer design SOF.");
		opts.addOption(OptionBuilder.create("sof"));

		OptionBuilder.withShortOpt("b");
		OptionBuilder.hasArg();
		OptionBuilder.withValueSeparator('=');
		OptionBuilder.withArgName("addr");
		OptionBuilder.withDescription("flash base address");
		opts.addOption(OptionBuilder.create( "base"));

		opts.addOption("epcs", null, false,
			"program an epcs flash");

		opts.addOption("erase", null, false,
			"completely erase the flash");

		opts.addOption("relocate", "r", false,
			"relocate code following a SOF (EPCS mode only)");


		OptionBuilder.withShortOpt("c");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("cable name");
		OptionBuilder.withDescription("JTAG cable name");
		opts.addOption(OptionBuilder.create("cable"));

		OptionBuilder.hasArg();
		OptionBuilder.withArgName("device number");
		OptionBuilder.withDescription("JTAG index of FPGA");
		opts.addOption(OptionBuilder.create("device"));

		OptionBuilder.hasArg();
		OptionBuilder.withArgName("node index");
		OptionBuilder.withDescription("OCI node index");
		opts.addOption(OptionBuilder.create("instance"));

		
		opts.addOption("nothing", false,
			"only download flash programmer design and verify communication");

		opts.addOption("silent", null, false,
			"silent mode - same as quiet");

		opts.addOption("debug", false,
			"debug mode");

		String header = "nios2-flash_programmer is a utility for programming "
			+ "various types of data into flash memory connected to an Altera FPGA."
			+ '\n';

		String footer = "\n"
		+ "The nios2-flash-programmer utilizes a special target design to program the "
		+ "flash memory on a board.  This design is seamlessly downloaded to the target "
		+ "by nios2-flash-programmer when using a Nios Development Board.  If you wish to "
		+ "program flash on a custom board, you must first create your own flash programmer "
		+ "target design.  Please refer to the \"Nios II Flash Programmer User Guide\" for "
		+ "details of this procedure.\n"
		+ "\n"
		+ "You may use the --erase option either stand-alone, or with an input file to program. "
		+ " If used with an input file, the flash will be completely erased before programming.\n"
		+ "\n"
		+ "The --relocate option is used with EPCS serial configuration devices.  If "
		+ "data has already been programmed into the EPCS device, it will be "
		+ "relocated at a higher address to make room for the new data being "
		+ "programmed.";

		// The header and footer are passed here along with the options, and the constructor treats
		// a null instance as an already-reported failure.
		app = CmdApp.getInstance("nios2-flash-programmer", argv, opts,
			header, footer);

		return(null != app);
	}
}
