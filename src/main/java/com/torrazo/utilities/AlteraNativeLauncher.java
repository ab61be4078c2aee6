package com.torrazo.utilities;

import com.torrazo.utilities.Launcher.IProcessFactory;
import com.torrazo.utilities.Launcher.RuntimeProcessFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AlteraNativeLauncher 
{
	public interface IProcessReader 
	{
		void setProcess(Process p);
	}
	
	/**
	 * Simple class used to continuously read stdout and stderr 
	 * while the program is running.
	 */
	private class ProcessReader implements IProcessReader
	{
		/**
		 * Runs on the calling thread and returns only when both streams have ended. stderr is read
		 * on a thread of its own meanwhile, so a child that fills its stderr pipe while stdout is
		 * still open is not left blocked.
		 */
		public void setProcess(Process p)
		{
	        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String line = null;
			Thread errReader = new Thread(() -> {
				try
				{
					String eline;
					while ((eline= err.readLine()) != null)
					{
						stderrBuffer.append(eline + "\n");
				        if (isStderrEnable())
				        	System.err.println(eline);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			});
			errReader.start();
			try 
			{
				while ((line = in.readLine()) != null)
				{
					// readLine strips line terminators, so one newline is added back per line.
					stdoutBuffer.append(line + "\n");
			        if (isStdoutEnable())
			        	System.out.println(line);
				}
				errReader.join();
			} 
			catch (IOException e) 
			{
				// A read failure is only printed. The buffers keep whatever was read before it.
				e.printStackTrace();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/** White space delimited command and arguments */
	private String cmd;
	
	/** If true, the starting directory and the command are printed to stdout before running.
	 * Note: if you want stdout or stderr printed in real time, you will also need to set
	 * stdoutEnable and stderrEnable accordingly. */
	private boolean outputEnable = false; 
	
	/** This flag is set and cleared by exec() and indicates that the process
	 * has been started, but not yet completed. */
	private boolean running = false; 
	
	/** Checked by exec(), which refuses to run a command that is already done. */
	private boolean done = false; 

	/** If true, stdout output is printed as the command is running. */
	private boolean stdoutEnable = false; 	
	
	/** If true, stderr output is printed as the command is running. */
	private boolean stderrEnable = false; 
	
	/** Starting directory. If not specified, it may end up being the current directory. */
	private File startingDirectory = null; 
	
	/** Set to know if cygwin is enabled for cygwin commands */
	private boolean cygwinEnable = false; 
	
	/** Set after cygwin is added to path */
	private boolean cygwinPathEnable = false; 
	
	/** nios2eds directory with respect to QUARTUS_ROOTDIR */
	private String sopcKitNios2;
	
	/** QUARTUS_ROOTDIR */
	private String quartusRootDir;
	
	/** Used to prepend to environmental PATH */
	private String prependPathWith; 	

	/** Any text sent to stderr is accumulated in this buffer. If you want stderr 
	 * printed as it is happening, set stderrEnable. */
	private StringBuffer stderrBuffer;
	
	/** Any text sent to stdout is accumulated in this buffer. If you want stdout 
	 * printed as it is happening, set stdoutEnable. */
	private StringBuffer stdoutBuffer;
	
	/** Constructor: Declare all the things and set them in this constructor */
	public AlteraNativeLauncher()
	{
		cmd = null;
		outputEnable = false;
		running = false;
		done = false;
		stdoutEnable = false;
        stderrEnable = false;
        startingDirectory = null;
        cygwinEnable = false;
        cygwinPathEnable = false;
        sopcKitNios2 = QuartusPlatform.getQuartusRootDir() + File.separator + // %QUARTUS_ROOTDIR%\..\nios2eds 
        			   ".." + File.separator + "nios2eds";
        quartusRootDir = QuartusPlatform.getQuartusRootDir(); // %QUARTUS_ROOTDIR%
        prependPathWith = "";
        stderrBuffer = new StringBuffer();
        stdoutBuffer = new StringBuffer();
        // A reader given later to setProcessReader replaces this one.
        setProcessReader(new ProcessReader());
	}	
	
	public AlteraNativeLauncher(final String cmd)
	{
		this();
		setCmd(cmd);
	}	
	
	public AlteraNativeLauncher(String[] cmd)
	{
		this();
		setCmd(cmd);
	}	
	
	/** Get cygwin dir. If not enabled, returns empty string */
	private String getCygwinDir()
	{
		if (isCygwinEnable())
			return QuartusPlatform.getCygwinBinDir();
		return "";
	}
	
	/** Get cygwin executable. If not enable, returns empty string */
	private String getCygwinExe()
	{
		if (isCygwinEnable())
			return getCygwinDir() + "\\bash.exe";
		return "";
	}
	
	/** Indicates whether or not the cygwin will be enabled if run on a 
	 * windows machine. On Linux, this will always return false. */
	public boolean isCygwinEnable()
	{
		if (!isWindows())
			return false;
		return cygwinEnable;
	}
	    
	/** Indicates whether or not the cygwin dir has been added to the path on a 
	 * windows machine. On Linux, this will always return false. */
	public boolean isCygwinPathEnable()
	{
		if (!isWindows())
			return false;
		return cygwinPathEnable;
	}
	
	/** Convenience function to enable cygwin if run on a windows machine.  */
	public void enableCygwin()
	{
		if (!isCygwinEnable() && isWindows())
		{
			cygwinEnable = true;
			cygwinPathSetup();
		}
	}

	/** Returns the starting directory used when running the command.  */
	public File getStartingDirectory()
	{
		return startingDirectory;
	}
	
    /** Convenience function to set the starting directory to be used when running the command. 
     * Just like the cd command.  */
	public void setStartingDirectory(File startingDirectory)
	{
		this.startingDirectory = startingDirectory;
	}
	
	/** Get invisible command prompt -- cygwin or windows */
	private String[] getRunCommand()
	{
        // The last element is a prefix, and getProcess appends the user command to it, so the
        // whole command reaches the shell as one argument. On Windows the starting directory is
        // not put in the command line. It goes to the process factory instead.
        Vector<String> vCmd = new Vector<String>();
		if (isWindows())
		{
			if (isCygwinEnable())
			{
				vCmd.add(getCygwinExe());
		        vCmd.add("-c");
			}
			else // windows cmd
			{
				String comspec = System.getenv("COMSPEC");
				vCmd.add(comspec);
				vCmd.add("/C");
			}
			// empty placeholder; the user specified command is appended later.
			vCmd.add("");
		}
		else // generic linux
		{
			String cdCmd = "";
			if (getStartingDirectory() != null)
				cdCmd = "cd "+shellQuote(getStartingDirectory().toString())+";";
			vCmd.add("/bin/bash");
	        vCmd.add("-c");
	        vCmd.add(cdCmd);
		}
        
        return vCmd.toArray(new String[vCmd.size()]);
		
	}
	
	/**
	 * @return the value of the cmd property
	 */
	public String getCmd() 
	{
		return cmd;
	}
	
	/**
	 * Set the command line to be run by the shell.
	 * 
	 * @param cmd The command to be run.
	 */
	public void setCmd(final String cmd) 
	{
		this.cmd = cmd;
	}
	
	/**
	 * Append an argument, followed by a space, to the command.
	 * 
	 * @param appendCmd The text to append.
	 */
	public void appendCmd(final String appendCmd) 
	{
		// Each part is followed by a space, so the result always ends in a space.
		this.cmd = this.cmd + appendCmd + " ";
	}
	
	/**
	 * Set the command from its space separated parts.
	 * 
	 * @param cmd The command and its arguments.
	 */
	public void setCmd(final String[] cmd) 
	{
		// Resets to empty first so parts are not added to an earlier command. For example,
		// {"ls","-l"} gives "ls -l ".
		setCmd("");
		for (int i = 0; i <  cmd.length; i++)
			appendCmd(cmd[i]);
	}
	
	/** Prepends a path to the PATH environmental variable including the correct delimiter */
	public void prependPath(final String dir) 
	{
		// Each call adds after the earlier ones, so the first directory added is searched first.
		// For example, "A" then "B" on Windows gives "A;B;" before the old PATH.
		prependPathWith += dir + (isWindows()?";":":");
	}
	
	/** Simple function to prepend cygwin dir to current path. */
	public void cygwinPathSetup()
	{
		if (!isCygwinPathEnable() && isWindows())
		{
			prependPath(getCygwinDir());
			// The flag keeps the cygwin directory from being added twice.
			cygwinPathEnable = true;
		}
	}
	
	/** Simple function to prepend the nios2eds and sdk2 to 
	 * current path. */
	public void nios2edsPathSetup()
	{
		if (isWindows())
		{
			// Order matters here. bin is searched before sdk2/bin, which is searched before the
			// gnu toolchain directory.
			prependPath(sopcKitNios2 + "\\bin"); 
			prependPath(sopcKitNios2 + "\\sdk2\\bin");
			if (is64bit())
				prependPath(sopcKitNios2 + "\\bin\\gnu\\H-x86_64-mingw32\\bin");
			else
				prependPath(sopcKitNios2 + "\\bin\\gnu\\H-i686-mingw32\\bin");
		}
		else
		{
			prependPath(sopcKitNios2 + "/bin"); 
			prependPath(sopcKitNios2 + "/sdk2/bin");
			if (is64bit())
				prependPath(sopcKitNios2 + "/bin/gnu/H-x86_64-pc-linux-gnu/bin");
			else
				prependPath(sopcKitNios2 + "/bin/gnu/H-i686-pc-linux-gnu/bin");
		}
	}
	
	/** Simple function to prepend the sopc_builder, nios2eds and sdk2 to 
	 * current path. */
	public void nios2edsSopcBuilderPathSetup()
	{
		if (isWindows())
			prependPath(quartusRootDir + "\\sopc_builder\\bin");
		else
			prependPath(quartusRootDir + "/sopc_builder/bin");
		// sopc_builder/bin is added first, so it wins over nios2eds on name clashes.
		nios2edsPathSetup();
	}
	
	/** Use this function to get the Process object, which is the command wrapped up for 
	* execution. Typically you would never use this function, but instead use exec().
	* <br>
	*/
	public Process getProcess() throws IOException
	{
		/////////////////////////////
		/// 1) Setup environment
		List<String> env = setupEnvironmentVariables();
		// This array becomes the child's whole environment, which is why the system variables are
		// copied into it.
		String[] envStrArr = env.toArray(new String[env.size()]);
		
		/////////////////////////////
		/// 2) Setup command
		String[] fullCmd = getRunCommand();
        // Splices the command onto the shell prefix in the last element.
        int i = fullCmd.length-1;
        String s = fullCmd[i];
        fullCmd[i] = s + this.getCmd(); 
		
		/////////////////////////////
		/// 3) Setup starting directory and execute command
		
		if (isOutputEnable())
		{	
			if (getStartingDirectory() != null)
				System.out.println("cd "+getStartingDirectory());
			System.out.println(getCmd());
		}
		
		Process p = getProcessFactory().createProcess(
				fullCmd,
				envStrArr,
				getStartingDirectory()
		);

		return p;
	}
	
	//////////////////////////////////////////////////////////
	// Environment Handling
	//////////////////////////////////////////////////////////

	/** A map of environment variables that override what is found in the actual environment. */
	private Map<String, String> extraEnvMap = new HashMap<String, String>();
	
	/** Adds this environment variable, overriding any system environment variable
	 * of the same name. */
	public void appendExtraEnv(final String variable, final String value)
	{
		extraEnvMap.put(variable, value);
	}

	/** Gets all of the environmental variables in string format [ key=value, ... ],
	 * with the extra variables and the PATH prefix applied. When cygwin is enabled,
	 * SHELLOPTS and CYGWIN are replaced by fixed values. */
	private List<String> setupEnvironmentVariables() 
	{
		/////////
		//Get system environment vars
		Map<String, String> systemEnvMap = System.getenv ();
		
		//////////
		//create altera environment
		HashMap<String, String> envMap = new HashMap<String, String>();
		// Extra variables are put after the system ones so they override them.
		envMap.putAll(systemEnvMap);
		envMap.putAll(extraEnvMap);
		
		List<String> env = new ArrayList<String>();
		for (String varName : envMap.keySet())
		{
			String varValue = envMap.get(varName);
			
			////////////////////////////////////
			// Diddle extra environments
			if (varName.equalsIgnoreCase("PATH"))
				varValue = prependPathWith + varValue; 
			if (varName.equalsIgnoreCase("SOPC_KIT_NIOS2"))
				varValue = AltFile.goodSlash(varValue);
			if (varName.equalsIgnoreCase(QuartusPlatform.QUARTUS_ROOTDIR))
				varValue = AltFile.goodSlash(varValue);
			
			////////////////////////////////////
			// only the chosen few
			if (!isCygwinEnable())
				env.add(varName+"="+varValue); // no cygwin stuff included
			else // cygwin
			{
				// Under cygwin any existing SHELLOPTS and CYGWIN are dropped. Fixed values are
				// added once below, so each name appears only once.
				if (!varName.equalsIgnoreCase("SHELLOPTS") && 
					!varName.equalsIgnoreCase("CYGWIN")) 
					env.add(varName+"="+varValue);
			}
		}
		if (isCygwinEnable())
		{
			// igncr makes bash ignore carriage returns, so scripts with CRLF line endings run.
			env.add("SHELLOPTS=igncr"); 
			env.add("CYGWIN=nodosfilewarning"); 
		}
		
		return env;
	}	

	private IProcessFactory processFactory = null;
	public void setProcessFactory(IProcessFactory processFactory) 
	{
		this.processFactory = processFactory;
	}
	public IProcessFactory getProcessFactory() 
	{
		// Created on first use unless one was set.
		if (processFactory == null)
		{
			processFactory = new RuntimeProcessFactory();
		}
		return processFactory;
	}
	
	// *************************************************************************
	// *
	// * This is the main run function. Call this function set the command cmd 
	// * before calling.
	// *
	// * @return 0 if successful. non-zero otherwise.
	// * 
	// ************************************************************************/
	public int exec() 
	{
		// Returns -1 when refused, when the process cannot be started, or when interrupted. A
		// child exiting with -1 looks the same.
		if (isDone())
		{
			System.err.println("Error: Command already done");
			return -1;
		}
		if (isRunning())
		{
			System.err.println("ERROR: Command already running");
			return -1;
		}
		int returnCode = -1;
		Process p = null;
		try 
		{
			// Set before starting, so a nested exec on this object is refused while this one runs.
			running = true;
			p = getProcess();

			// Output is consumed before waitFor. With the default reader, both buffers are
			// complete once this returns.
			processReader.setProcess(p);
			
			returnCode = p.waitFor();
			p.getInputStream().close();
			p.getErrorStream().close();
			p.getOutputStream().close();
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
			// The caller is asked to stop, so the child goes too and the interrupt is kept.
			p.destroy();
			Thread.currentThread().interrupt();
		}
		running = false;
		done = true;
		
		return returnCode;
	}

	//////////////////////////////////////////////////
	// Buffer getters and setters
	//////////////////////////////////////////////////
	
	public void setProcessReader(IProcessReader processReader) 
	{
		this.processReader = processReader;
	}
	private IProcessReader processReader;

	/**
	 * @return the stderrEnable
	 */
	public boolean isStderrEnable() 
	{
		return stderrEnable;
	}

	/**
	 * @param stderrEnableIn the stderrEnable to set
	 */
	public void setStderrEnable(boolean stderrEnableIn) 
	{
		this.stderrEnable = stderrEnableIn;
	}

	/**
	 * @return the stdoutEnable
	 */
	public boolean isStdoutEnable() 
	{
		return stdoutEnable;
	}

	/**
	 * @param stdoutEnableIn the stdoutEnable to set
	 */
	public void setStdoutEnable(boolean stdoutEnableIn) 
	{
		this.stdoutEnable = stdoutEnableIn;
	}

	/**
	 * @return the running
	 */
	public boolean isRunning() 
	{
		return running;
	}

	/**
	 * @return the done
	 */
	public boolean isDone() 
	{
		return done;
	}

	/**
	 * @return the stdoutBuffer
	 */
	public StringBuffer getStdoutBuffer() 
	{
		return stdoutBuffer;
	}

	/**
	 * @return the stderrBuffer
	 */
	public StringBuffer getStderrBuffer() 
	{
		return stderrBuffer;
	}
	
	public boolean isOutputEnable() 
	{
		return outputEnable;
	}

	public void setOutputEnable(boolean outputEnable) 
	{
		this.outputEnable = outputEnable;
	}
	
	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////
	// A collection of static utility functions to help 
	// in cross platform support.
	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////
	
	/** Static utility function to get out the current operating system */
	public static boolean isWindows()
	{
		String osName = System.getProperty("os.name").toLowerCase();
		// For example, "Windows 10" matches, while "Linux" and "Mac OS X" do not.
		return osName.startsWith("windows");
	}

	/** Static utility function to get out the current architecture */
	public static boolean is64bit()
	{
		String osArch = System.getProperty("os.arch").toLowerCase();
		 //osArch IA64 will be 64-bit, i386, amd64 or x86_64 on 64-bit capable systems.
		return (osArch.endsWith("64"));
	}
	
	/** replace all occurrences of backslash with forward slash */
	public static String mixedpath(String path)
	{
		return new String(path.replace('\\','/'));
	}
	
	/** Wraps a single argument in single quotes for bash, so that it is taken literally */
	private static String shellQuote(String arg)
	{
		// Each embedded quote closes the quoting, adds an escaped quote and reopens. For example,
		// it's becomes 'it'\''s'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	/** replace all occurrences of forward slash with back slash */
	public static String dospath(String path)
	{
		return new String(path.replace('/','\\'));
	}
	
	/** get mixed path using cygwin
	 * @return null if failed
	 * */
	public static String cygpath(String path)
	{
		if (!isWindows())
			return path;
		
		if (path == null)
			return null;
		// A blank path returns "" without running anything.
		path = path.trim();
		if (path.length() == 0)
			return "";
		path = mixedpath(path);
		
		AlteraNativeLauncher cyglaunch = new AlteraNativeLauncher("cygpath -m "+shellQuote(path));
		cyglaunch.enableCygwin();
		int cygRet = cyglaunch.exec();
		if (cygRet != 0)
			return null;
		
		// All newlines are removed, so "C:/a/b\n" becomes "C:/a/b".
		return cyglaunch.getStdoutBuffer().toString().replace("\n", "");
	}
	
	/** get windows 8:3 path using getsfn.bat
	 * @return the short path; if the command fails, its raw output
	 * */
	public static String cygpath8_3(String path)
	{
		if (!isWindows())
			return path;
		
		if (path == null)
			return null;
		path = path.trim();
		if (path.length() == 0)
			return "";

		AlteraNativeLauncher shortpath = new AlteraNativeLauncher();		
		// The path is built with forward slashes and then turned into backslashes by dospath.
		String getsfn = shortpath.getSopcKitNios2() + "/bin/cygpath/getsfn.bat";
		getsfn = "\"" + dospath(getsfn)+"\"";
		path = dospath(path);			
		// cmd /C strips the first and last quote when the line starts with one. The extra outer
		// pair is consumed that way, leaving the quotes around the script and the path.
		shortpath.setCmd("\""+getsfn + " \"" + path + "\"" + "\"");
		int ret = shortpath.exec();
		String retS = shortpath.getStdoutBuffer().toString().replace("\n", "");
		// On failure the raw output is returned, not null, unlike cygpath.
		if (ret != 0)
			System.out.println("ERROR: cygpath8_3 failed: shortpath.exec():"+ret+":");		
		else 
			retS = mixedpath(retS);
		return retS;
	}
	
	/** Prints standard INFO warning */
	public static void info(String warning) 
	{
		System.out.println("INFO: "+warning);
	}	
	
	/** Prints standard WARNING warning */
	public static void warn(String warning) 
	{
		System.err.println("WARNING: "+warning);
	}	
	
	/** Prints standard ERROR warning */
	public static void error(String error) 
	{
		System.err.println("ERROR: "+error);
	}	

	/** QUARTUS_ROOTDIR */
	public String getQuartusRootDir() 
	{
		return quartusRootDir;
	}	
	
	/** SOPC_BUILDER - QUARTUS_ROOTDIR */
	public String getSopcBuilderRootDir() 
	{
		return quartusRootDir + File.separator + "sopc_builder";
	}

	/** SOPC_KIT_NIOS2 */
	public String getSopcKitNios2() 
	{
		return sopcKitNios2;
	}	
	
	/** Perl */
	public String getPerlExe() 
	{
		return QuartusPlatform.getPerlExe();
	}	
}
