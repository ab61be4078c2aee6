package com.torrazo.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * <p>
 * Launcher is used to execute system applications (and scripts) while providing a 
 * running indicator and make output immediately available (rather than the default 
 * of waiting for the job to complete).
 * </p>
 * 
 * <p> 
 * A generic application of this class is:
 * </p>
 * <pre>
 * try {
 *   Launcher myLauncher = Launcher.getInstance(myCommand);
 *   myLauncher.launch();
 *   while (myLauncher.running()) {
 *     String output = myLauncher.getOutput();
 *     System.out.println(output);
 *   }
 *   int myExitStatus = myLauncher.exitValue();
 * }
 * catch (IOException e) {
 *   // problem executing myCommand
 * }
 * catch (InterruptedException e) {
 *   // when waiting on the other thread
 * }
 * 
 * this is the recommended way to use this class.
 * </pre>
 * 
 * <p>
 * The long way is:
 * </p>
 * <pre>
 * Launcher myLauncher = null;
 * try {
 *   myLauncher = Launcher.getInstance(myCommand);
 *   myLauncher.launch();
 *   while (myLauncher.running()) {
 *     String output = myLauncher.getOutput();
 *     System.out.println(output);
 *   }
 *   int myExitStatus = myLauncher.exitValue();
 *   Runtime.getRuntime().gc();
 * }
 * catch (IOException e) {
 *   // problem executing myCommand
 * }
 * catch (InterruptedException e) {
 *   // when waiting on the other thread
 * }
 * finally {
 *   if (myLauncher != null) {
 *     myLauncher.destroy();
 *     myLauncher = null;
 *   }
 * }
 * </pre>
 * 
 * <p>
 * The only thing in the above paragraph is the destroying of the process.
 * Of course, if you use a specific exit status then you must destroy 
 * the launched process before the exit.
 * </p>
 * 
 */
public class Launcher extends Thread {
	
	/**
	 * this is the factory method for Launcher. Each call creates a new Launcher.
	 * 
	 * @param command_line  full command line array of string you would normally use
	 *                      for runtime exec (see Java documentation) 
	 */
	public static Launcher getInstance(String[] command_line) {
		// Nothing runs until launch(); the array is stored as given.
		return new Launcher(command_line);
	}
	
	/**
	 * the private constructor; use getInstance().
	 *  
	 * @param command_line  full command line array of string you would normally use
	 *                      for runtime exec (see Java documentation) 
	 */
	private Launcher(String[] command_line) {
		myCommandArray = command_line;
		iAmRunning = false;
		myProcess = null;
	}

	@Override
	public String toString() {
		return "Launcher[commandLine=" + arrayToString(myCommandArray) + "]";
	}

	/**
	 * launches the application specified in the ctor.
	 *
	 * @throws IOException if there is a problem launching the application.
	 * @throws InterruptedException if waiting for the reader thread is interrupted.
	 */
	public void launch() throws IOException, InterruptedException {
		// Only standard output is captured; standard error of the process is not read by this
		// class.
		myProcess = Runtime.getRuntime().exec(myCommandArray);
		myProcessOutputReader = new BufferedReader(new InputStreamReader(myProcess.getInputStream()));
		myProcessOutput = new StringBuffer();
		
		// Being a Thread, an instance can be started only once.
		start();
		// The loop guards against spurious wakeups and against run() having set the flag before
		// this thread took the lock.
		synchronized (this) {
			// wait until the reader thread has signalled that it is running
			while (!running()) {
				wait();
			}
		}
	}
	
	/**
	 * Reads the output of the launched process until it terminates.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// signal launch() that this thread is running
		synchronized(this) {
			// Set and notified under the monitor launch() waits on, so the signal cannot be lost
			// between its check and wait().
			iAmRunning = true;
			notifyAll();
		}
		
		char[] buffer = new char[1024];
		int num_read;
		while (iAmRunning) {
			// read output and put it into the output StringBuffer
			try {
				// ready() is checked first so read() never blocks and the loop keeps reaching the
				// exit check below.
				while (myProcessOutputReader.ready()) {
					num_read = myProcessOutputReader.read(buffer, 0, 1024);
					// destroy() sets the buffer to null.
					if (num_read > 0 && myProcessOutput != null) {
						// Appends lock the buffer because getOutput() reads and clears it from
						// another thread.
						synchronized (myProcessOutput) {
							myProcessOutput.append(buffer, 0, num_read);
						}
					}
				}
			}
			catch (IOException e) {
				// The error text goes into the output so the caller sees it with the rest.
				if (myProcessOutput != null) {
					synchronized (myProcessOutput) {
						myProcessOutput.append("\n\n" + e.toString() + "\n\n");
					}
				}
				// continue since the command may have completed
			}
			
			// check if the launched process has terminated
			try {
				// Process.exitValue() throws IllegalThreadStateException while the process is
				// alive, so a normal return means it has ended. Reading comes before this check,
				// so output ready at that moment is collected in the final pass.
				myProcess.exitValue();
				
				// exit value did not throw an exception so
				// the launched process has terminated
				synchronized (this) {
					iAmRunning = false;
				}
			}
			catch(IllegalThreadStateException e) {
				// still running...
			}
			
			// Polls every 10 ms instead of blocking.
			Utilities.sleep(10);
		}
	}
	
	/**
	 * the running state of thsi Launcher.
	 * @return  true/false is this Launcher running a command right now...
	 */
	public boolean running() {
		// Synchronized so the flag written by the reader thread is visible here.
		synchronized (this) {
			return iAmRunning;
		}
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
		
		// Copy and clear happen under the buffer's lock, so no character appended by run() can
		// fall between toString() and delete().
		String result = null;
		// take the output and reset the buffer
		synchronized (myProcessOutput) {
			result = myProcessOutput.toString();
			myProcessOutput.delete(0, myProcessOutput.length());
		}
		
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
	 * The application return code immediately after the launched application completes.
	 *
	 * @return The return code returned by the launched application.
	 * @throws IllegalStateException If there is no record of a launched application
	 */
	public int exitValue() throws IllegalStateException {
		// Null before launch() and after destroy(). Before the process ends, Process.exitValue()
		// throws IllegalThreadStateException.
		if (myProcess == null) {
			throw new IllegalStateException("no launcher process");
		}
		
		return myProcess.exitValue();
	}
	
	/**
	 * After using the launcher you must destroy the process. This method
	 * kills os process if necessary, destroys reference to Runtime stream,
	 * and nulls out besides the command line array.
	 *
	 * @throws IllegalStateException If after being destroyed the thread of execution does not terminate.
	 */
	public void destroy() throws IllegalStateException {
		// Does nothing if launch() never ran or destroy() already did.
		if (myProcess != null) {
			// kill the process
			myProcess.destroy();
	
			// wait up to one second for the reader thread to notice
			long t_stop = System.currentTimeMillis() + (1000);
			// Waits for the reader thread to see the process end, for at most 1000 ms.
			while (running() && System.currentTimeMillis() < t_stop) {
				Utilities.sleep(1);
			}
			if (running()) {
				throw new IllegalStateException("INTERNAL ERROR: still running after destroy");
			}
	
			// release references
			myProcess = null;
			myProcessOutputReader = null;
			myProcessOutput = null;
		}
	}

	/**
	 * stores when this instance of Launcher is alive.
	 */
	private boolean iAmRunning;

	/**
	 * the command array from the ctor. this will be passed to the java runtime
	 * via the exec( ) call during launch( ).
	 */
	private String[] myCommandArray;
	
	/**
	 * holds the applicatio process launched via launch().
	 */
	private Process myProcess;
	
	/**
	 * reader for the standard output of the launched process; it is read
	 * in a separate thread.
	 */
	private BufferedReader myProcessOutputReader;
	
	/**
	 * the thread safe location for storing error, warning, and info strings.
	 * these strings are read from the application buffersd reader by the
	 * separate thread and stored in this buffer.
	 */
	private StringBuffer myProcessOutput;

	/**
	 * returns the array elements separated by spaces.
	 *
	 * @param array  the strings to join
	 * 
	 * @return the joined string.
	 */
	static String arrayToString (String[] array) {
		// Needs at least one element; {"ls", "-l"} gives "ls -l".
		StringBuffer result = new StringBuffer(array[0]);
		for (int i = 1; i < array.length; i++) {
			result.append(" " + array[i]);
		}
	    return result.toString();
	}

}
