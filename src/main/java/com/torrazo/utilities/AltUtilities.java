package com.torrazo.utilities;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Message texts kept in the bundle of the message enum's class, and their logging.
 */
public class AltUtilities {
   private AltUtilities() {
   }

   /** The text the enum's bundle holds for it, or its name when the bundle has none. */
   public static String getMessageString(Enum<?> msg) {
      return StringResource.getString(msg);
   }

   /**
    * Logs the message text formatted with the arguments. The record's parameters hold the
    * message's name and, at index 1, the message enum itself, by which logged problems are
    * counted.
    */
   public static void logMessage(Logger logger, Enum<?> msg, Level level, Object... printfArgs) {
      LogRecord record = new LogRecord(level, String.format(getMessageString(msg), printfArgs));
      record.setParameters(new Object[] {msg.name(), msg});
      logger.log(record);
   }
}
