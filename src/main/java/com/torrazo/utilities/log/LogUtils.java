package com.torrazo.utilities.log;

import java.util.logging.Logger;

/**
 * The utilities' shared loggers.
 */
public class LogUtils {
   private static final Logger debugLogger = Logger.getLogger("com.torrazo.utilities.debug");

   private LogUtils() {
   }

   /** Trace output; at the default logging level nothing of it is shown. */
   public static Logger getDebugLogger() {
      return debugLogger;
   }
}
