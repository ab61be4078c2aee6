package com.torrazo.utilities;

import com.torrazo.utilities.log.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Wrap Runtime.exec() and Process with some utilities, most notably the
 * ability to interactively read and write data to and from the child
 * process.
 * 
 */
public class Launcher {
   /** timeout value in milliseconds used for Process.destroy() */
   private static final int DESTROY_TIMEOUT = 5000;
   /**
    * Created by launch(). It waits for the process and both reader threads, and clears iAmRunning
    * only when all three are done.
    */
   private LauncherThread launcherThread = null;
   private String [] myCommandArray;
   private String [] myEnvironmentArray = null;
   protected volatile boolean iStartedRunning; // true after myProcess exists
   protected volatile boolean iAmRunning; // true from execution until completion
   protected Process myProcess;
   private Exception lastException = null;
   private BufferedReader myProcessOutputReader;
   private StringBuffer myProcessOutput;
   private BufferedReader myProcessStdErrOutputReader;
   private StringBuffer myProcessStdErrOutput;
   private File startingDirectory = null;
   private BufferedWriter myProcessInputWriter;
   
   /**
    * A null environment makes the child inherit this process's environment, as with
    * Runtime.exec().
    */
   public static Launcher getInstance(String... command) {
      return getInstance(command, null);
   }
   public static Launcher getInstance(String[] command, String[] environment) {
      LogUtils.getDebugLogger().finest("Launching " + AltString.join(command, " "));
      Launcher newLauncher = new Launcher(command);
      newLauncher.setEnvironmentArray(environment);
      return newLauncher;
   }
   /**@deprecated*/
   @Deprecated
   public static Launcher getInstance(String command) {
      String[] commandArray = command.split(" "); // NOTE: this is not robust
      return Launcher.getInstance(commandArray);
   }
   public void setEnvironmentArray(String[] environmentArray) {
      myEnvironmentArray = environmentArray;
   }
   /**
    * Allows us to specify a starting directory. Useful since other locations
    * specified as arguments are interpreted relative to the default directory
    * of whatever process launches, this is more generally the java process
    * executing.
    *
    * @param dir starting directory
    */
   public void setStartingDirectory(File dir) {
      startingDirectory = dir;
   }
   
   /** 
    * Separates the calling executable from arguments by blank space.
    *    
    * @deprecated Arguments containing blanks or quotes are split apart.
    *
    * @param command string corresponding to calling executable and arguments
    * @return stdout of the executable if it exited with 0, otherwise null
    */
   @Deprecated
   public static String runCommand(String command) {
      // This will only work if command contains no quotes at all
      String[] commandArray = command.split(" ");
      return runCommand(commandArray);
   }
   /**
    * Blocks until the process and its reader threads finish. A failed launch leaves no process, so
    * exitValue() gives -1 and the result is null, the same as for any non-zero exit.
    */
   public static String runCommand(String... command) {
      Launcher launcher = Launcher.createAndRunCommand(command);
      // The process has exited by now, because running() only turns false after waitFor() returns.
      // So this is a real exit code unless the launch failed.
      int exitValue = launcher.exitValue();
      String result = null;
      if (exitValue == 0) {
         result = launcher.read();
      }
      return result;
   }

   /**
    * Creates a launcher, configures the starting directory for it,
    * launches it synchronously, returns when it is done.
    * This is just a convenience.
    *
    * @param command [in] command array
    * @param directory [in] directory in which to run the command; may be
    *    null to indicate that default of "current" directory as maintained
    *    by OS
    * @param envp [in] environment settings, or null to inherit them
    * @return Launcher (which should be examined forthwith)
    */
   public static Launcher createAndRunCommand(String[] command,
                                              File directory, String [] envp) {
      Launcher launcher = Launcher.getInstance(command, envp);
      launcher.setStartingDirectory(directory);
      launcher.launch();
      try {
         // Nothing writes to the child here, so its stdin is closed and a command that reads to
         // the end of its input can finish.
         if (launcher.myProcessInputWriter != null)
            launcher.myProcessInputWriter.close();
      } catch (IOException e) {
         // the child has already gone
      }
      // If launch() failed, iAmRunning was never set and this loop ends at once.
      while (launcher.running()) {
         Utilities.sleep(10);
      }
      return launcher;
   }

   public static Launcher createAndRunCommand(String[] command, File directory) {
      return createAndRunCommand(command, directory, null);
   }
   
   public static Launcher createAndRunCommand(String ... command) {
      return createAndRunCommand(command, null, null);
   }
   
   public static Launcher createAndRunCommand(String[] command, String[] envp) {
      return createAndRunCommand(command, null, envp);
   }

   /**
    * @param commandArray command to run and its arguments
    */
   private Launcher(String [] commandArray) {
      launcherThread = null;
      myCommandArray = commandArray;
      iAmRunning = false;
      iStartedRunning = false;
      myProcess = null;
      startingDirectory = null;
   }
   
   @Override
   public String toString() {
      String s = this.getClass().getName();
      s += "\ncommand:";
      for (String piece : myCommandArray) {
         s += "\n   " + piece;
      }
      s += "\niAmRunning: " + iAmRunning;
      s += "\niStartedRunning: " + iStartedRunning;
      return s;
   }

   /**
    * Executes the command maintained by this Launcher in a separate
    * thread, finishing only after the execution has actually started.
    * @return true if the process was created and the launching thread
    *    was not interrupted.
    */
   public boolean launch(){
      boolean result = true;
      
      // Check if already running.
      if (iAmRunning || iStartedRunning){
         // iStartedRunning is never reset once set, so a Launcher runs its command at most once.
         // Later calls return true without starting anything.
         return true;
      }

      try {
         iAmRunning = false;
         iStartedRunning = false;
         // An IOException here means no threads were started. The flags stay false, so running()
         // is false and getLastException() holds the cause.
         myProcess =
            getProcessFactory().createProcess(myCommandArray,
                                              myEnvironmentArray,
                                              startingDirectory);
         myProcessOutputReader =
            new BufferedReader(new InputStreamReader(myProcess.getInputStream()));
         myProcessOutput = new StringBuffer();
         Thread stdOutReadThread = new Thread(getGobblerThreadRunnable(myProcessOutputReader,
                                                                       myProcessOutput));
         // Daemon reader threads do not keep the JVM alive if the child never closes its streams.
         stdOutReadThread.setDaemon(true);

         myProcessStdErrOutputReader =
            new BufferedReader(new InputStreamReader(myProcess.getErrorStream()));
         myProcessStdErrOutput = new StringBuffer();
         Thread stdErrReadThread = new Thread(getGobblerThreadRunnable(myProcessStdErrOutputReader,
                                                                       myProcessStdErrOutput));
         stdErrReadThread.setDaemon(true);

         OutputStream anOutputStream = myProcess.getOutputStream();
         OutputStreamWriter anOutputStreamWriter =
            new OutputStreamWriter(anOutputStream);
         myProcessInputWriter = new BufferedWriter(anOutputStreamWriter);

         // The readers must start before the launcher thread. It joins them, and joining a thread
         // that was never started returns at once, which would let running() turn false before all
         // output is collected. Draining both pipes also keeps the child from blocking on a full
         // pipe.
         stdOutReadThread.start();
         stdErrReadThread.start();
         launcherThread =
            new LauncherThread(AltString.join(myCommandArray, " "),
                               stdOutReadThread, stdErrReadThread);
         launcherThread.start();
         // The flag is re-checked under the lock. So a notifyAll() that fires before wait() is not
         // missed, and a spurious wakeup goes back to waiting.
         synchronized(this) {
            while ( ! iStartedRunning) {
               this.wait();
            }
         }
      }
      catch (IOException e){
         lastException = e;
         result = false;
      }
      catch (InterruptedException e){
         // If interrupted here, the process and its threads were already started and keep running;
         // only the return value reports failure.
         lastException = e;
         result = false;
      } catch (IllegalThreadStateException e){
         // Thrown by Thread.start().
         lastException = e;
         result = false;
      }

      return result;
   }

   /**
    * @return exception generated by most recent failed launch(), or null
    *    if none.
    */
   public Exception getLastException() {
      return lastException;
   }

   /**
    * @return true if launch() has been called and the process and its
    *    output readers have yet to finish.
    */
   public boolean running() {
      boolean result = iAmRunning;
      return result;
   }

   /**
    * Drains the buffer. Deleting only the length that was read keeps any text appended between
    * toString() and delete().
    */
   private String read(StringBuffer source){
      String result = null;
      // No buffer exists before launch() or after destroy(); that reads as empty, not null.
      if (source == null){
         result = "";
      }
      else {
         synchronized (source) {
            result = source.toString();
            source.delete(0, result.length());
         }
      }
      return result;
   }

   /**
    * Removes and returns the first line, dropping the line breaks before and after it, or returns
    * null if no line break follows the text yet. Example: "\nabc\r\ndef" deletes 1 + 3 + 2 = 6
    * characters, returns "abc" and leaves "def" buffered.
    */
   private static String readLine(StringBuffer source){
      String result = null;
      if (source == null){
         result = "";
      }
      else {
         synchronized (source) {
            String currentOutput = source.toString();
            String [] lineMeatParts =
               AltString.match(currentOutput, "([\n\r]*)([^\n\r]+)([\n\r]+).*");
            if (lineMeatParts != null){
               result = lineMeatParts[2];
               int lengthToDelete =
                  (lineMeatParts[1].length() +
                   lineMeatParts[2].length() +
                   lineMeatParts[3].length());
               source.delete(0, lengthToDelete);
            }
         }
      }
      return result;
   }

   /**
    * @return whatever the process we just ran wrote to stdout
    *    since the last read().
    */
   public String read(){
      String result = read(myProcessOutput);
      return result;
   }

   /**
    * @return whatever the process we just ran wrote to stderr
    *    since the last readStdErr().
    */
   public String readStdErr(){
      String result = read(myProcessStdErrOutput);
      return result;
   }

	/**
	 * The output accumulated from the launched application. The returned output buffer
	 * will be reset to empty and further calls. The output is accumulated in temporary
	 * storage in a separate thread.
	 *
	 * <p>
	 * <em>Note:</em> If no output is immediately available, this blocks until some
	 * output is available.
	 * </p>
	 *
	 * @return application output from ...
	 */
	public String getOutput() {
		// Polls every 1 ms until at least one character has arrived, then takes it all without a
		// further wait.
		Thread.yield();
		
		// if there isn't an immediate commannd response, poll quickly
		while (myProcessOutput.length() == 0) {
			Utilities.sleep(1);
		}
		
		return getOutput(0);
	}

	/**
	 * The output accumulated from the launched application. The time delay may be specified
	 * in milliseconds. if zero is specified then the method will not delay and the output buffer
	 * can be empty. of course if there is output then that string is returned. also if another
	 * thread has been  modifying the output buffer then the exclusxt buffer may be empty.
	 *
	 * <p>
	 * This method returns either "all of the output" or an empty string.
	 * <em>No</em> partial strings are returned.
	 * </p>
	 *
	 * @param timeout_millis  maximum time in milliseconds to block waiting for output
	 *
	 * @return The output strong from an application launched via launch().
	 * The returned string is the output of the application accumulated since
	 * the previous request, filtered by the output filter if one is set.
	 */
	public String getOutput(int timeout_millis) {
		if (timeout_millis > 0) {
			Thread.yield();
			long timeout = System.currentTimeMillis() + timeout_millis;
			
			// if there isn't an immediate commannd response, poll quickly
			while (myProcessOutput.length() == 0 && System.currentTimeMillis() < timeout) {
				Utilities.sleep(10);
			}
		}
		
		// read() takes the text under the buffer's lock, so no character appended by the
		// reader threads can fall between toString() and delete().
		String result = read();
		
		// The filter is applied to the taken text, outside the lock.
		if (outputLineFilter != null) {
			return filterOutput(result);
		}
		
		return result;
	}
	
	private String filterOutput(String out_string) {
		if (outputLineFilter == null) {
			return out_string;
		}
		
		String result = "";
		// split() drops trailing empty strings, and each kept line gets a newline, including a
		// final line that had none. An empty filter keeps every line, since every string starts
		// with "".
		String[] lines = out_string.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(outputLineFilter)) {
				result = result + lines[i] + "\n";
			}
		}
		
		return result;
	}
		
	/**
	 * sets the output filter for this launcher. This is useful if the application writes lots of output but 
	 * you are only interested in certian rows of that output: only lines starting with the filter string
	 * are returned.
	 * 
	 * <p>
	 * if no filtering is wanted, set the output filter to null (or an empty string)
	 * </p>
	 *
	 * @param filter_string the launcher output filter
	 */
	public void setOutputFilter (String filter_string) {
		outputLineFilter = filter_string;
	}
	
	private String outputLineFilter = null;

   /**
    * Returns the next complete line the process we just ran wrote to
    * stdout, without its line break.
    *
    * @return the next line, or <code>null</code> if no complete line is available
    */
   public String readLine(){
      String result = null;
      // Unlike read(), a missing buffer gives null here rather than an empty string.
      if (myProcessOutput != null) {
         result = readLine(myProcessOutput);
      }
      return result;
   }

   /**
    * Returns the next complete line the process we just ran wrote to
    * stderr, without its line break.
    *
    * @return the next line, or <code>null</code> if no complete line is available
    */
   public String readLineStdErr(){
      String result = null;
      if (myProcessStdErrOutput != null) {
         result = readLine(myProcessStdErrOutput);
      }
      return result;
   }

   /**
    * Send specified bytes to stdin of the wrapped process via a pipe.
    *
    * @param stuff [in] bytes to write to child's stdin.
    * @return true if stuff seems to have successfully been written.
    */
   public boolean write(String stuff) {
      boolean result = true;

      try {
         myProcessInputWriter.write(stuff);
         // Flush at once so the child sees the data now, not when the writer's buffer fills.
         myProcessInputWriter.flush();
      }catch (IOException e) {
         result = false;
      }
      return result;
   }
   /**
    * @return exit value of process, or -1 if there is none yet.
    *
    * WARNING: only meaningful in a single threaded wrapper.
    */
   public int exitValue() {
      int result = -1;

      try {
         if (myProcess != null) {
            // Process.exitValue() throws IllegalThreadStateException while the child is alive; in
            // that case the result stays -1.
            result = myProcess.exitValue();
         }
      } catch (IllegalThreadStateException e) {
         // process has not exited yet
      }
      return result;
   }
   /**
    * Destroy the child process and wait for it to finish.
    */
   public void destroy() {

      // Make sure the process actually finished before cleaning up.
      if (myProcess != null){
         // destroy() only signals the child. running() turns false once the launcher thread has
         // seen the child exit and both readers have reached end of stream.
         myProcess.destroy();

         // Give the launcher thread up to DESTROY_TIMEOUT milliseconds
         // to notice that the process has died.
         long timeout = System.currentTimeMillis() + DESTROY_TIMEOUT;
         while (running() && System.currentTimeMillis() < timeout) {
            Utilities.sleep(4);
         }

         if (running()) {
            // On timeout the references are kept, so the process and its output are still
            // reachable.
            throw new IllegalStateException("INTERNAL ERROR: still running after destroy");
         }

         // Clear references to the destroyed process and its streams.
         myProcess = null;
         // From here on read() and readStdErr() return an empty string and readLine() returns
         // null.
         myProcessOutputReader = null;
         myProcessStdErrOutputReader = null;
         myProcessStdErrOutput = null;
         myProcessOutput = null;
      }
   }

   /**
    * Thread created by launch() that waits for the launched process
    * and its output readers to finish.
    */
   private class LauncherThread extends Thread {
      private Thread stdOutReadThread;
      private Thread stdErrReadThread;

      public LauncherThread(String threadName, Thread stdOutReadThread, Thread stdErrReadThread){
         super(null, null, "Launcher_" + threadName);
         this.stdOutReadThread = stdOutReadThread;
         this.stdErrReadThread = stdErrReadThread;
      }

      @Override
      public void run(){
         // iAmRunning must be set before iStartedRunning. launch() returns as soon as
         // iStartedRunning is true, and a caller polling running() right after must not see false
         // while the process still runs.
         iAmRunning = true;
         iStartedRunning = true;
         synchronized (Launcher.this) {
            Launcher.this.notifyAll();
         }
         try {
            // Both readers are joined after the process ends, so once running() is false all
            // output is in the buffers.
            myProcess.waitFor();
            // Once the process has completed, wait for the reader
            // threads to finish collecting its output.
            stdErrReadThread.join();
            stdOutReadThread.join();
         }
         catch (InterruptedException e) {
            // ignored
         }
         // Also reached after an interrupt, in which case output may still be arriving.
         iAmRunning = false;
      }
   } // class LauncherThread

   /** return a gobbler-thread Runnable for the given reader and output.
    * This doesn't actually create a Thread to run the Runnable, just
    * the Runnable.
    */
   private Runnable getGobblerThreadRunnable(final BufferedReader reader,
                                             final StringBuffer buffer) {
      Runnable runnable = new Runnable(){
            @Override
            public void run(){
               int readBufferSize = 1024;
               char [] readBuffer = new char[readBufferSize];
               int charsRead = 0;

               try {
                  // read() returns -1 at end of stream, once the child closes the pipe or dies.
                  // Only the first charsRead characters of the reused array are valid.
                  while ((charsRead = reader.read(readBuffer, 0, readBufferSize)) >= 0){
                     synchronized (Launcher.this) {
                        buffer.append(readBuffer, 0, charsRead);
                     }
                  }
                  reader.close();
               }
               catch (IOException e) {
                  synchronized (Launcher.this) {
                     // A read error is appended to the same buffer between blank lines, so callers
                     // see it as output; reading then stops.
                     buffer.append("\n\n" + e.toString() + "\n\n");
                  }
               }
            }
         };
      return runnable;
   }

   /**
    * Interface for handling java process creation, and the classes that
    * implement it.
    *
    * This is intended so that we can fake out the creation of a process
    * for the Launcher in place of Runtime.exec() for the purpose of unit
    * testing. Normally one would use RuntimeProcessFactory.
    */
   public static interface IProcessFactory {
      /**
       * Create a java process.
       *
       * See Runtime.exec(cmdarray,envp,dir)
       *
       * @param cmdarray [in] array containing the command to call and
       *      its arguments.
       * @param envp [in] array of strings, each element of which has
       *      environment variable settings in the format name=value,
       *      or null if the subprocess should inherit the environment
       *      of the current process.
       * @param dir [in] the working directory of the subprocess,
       *      or null if the subprocess should inherit the working
       *      directory of the current process.
       * @return a Process object for managing the subprocess
       * @throws IOException if we can't manage to create a process object
       *      for some reason.
       */
      Process createProcess(String[] cmdarray, String[] envp, File dir)
         throws IOException;
      }

   /**
    * Default factory, creating processes with Runtime.exec(). It can also
    * be extended to produce other process factories as appropriate.
    */
   protected static class RuntimeProcessFactory implements IProcessFactory {
      @Override
      public Process createProcess(String[] cmdarray, String[] envp, File dir)
         throws IOException {

         Runtime aRuntime = Runtime.getRuntime();
         Process process = aRuntime.exec(cmdarray, envp, dir);
         return process;
      }
   }

   /** process factory to be used by launch(); the default is used if null
    */
   private static IProcessFactory processFactory = null;

   /**
    * Set the process factory to be used by launch().
    *
    * @param factory [in] null to revert to the default,
    *    otherwise the factory to use.
    */
   public static void setProcessFactory(IProcessFactory factory) {
      // Shared by all Launchers. Null makes the next launch() install the Runtime.exec() default.
      processFactory = factory;
   }

   /**
    * Give us a process factory to use when launch() really needs one.
    *
    * @return processFactory if non-null, otherwise a RuntimeProcessFactory
    */
   private static IProcessFactory getProcessFactory() {
      // The default is created on first use and stored. Being static, it applies to every Launcher
      // launched afterwards.
      if (processFactory == null) {
         processFactory = new RuntimeProcessFactory();
      }
      return processFactory;
   }
}
