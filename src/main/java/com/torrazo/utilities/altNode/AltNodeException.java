package com.torrazo.utilities.altNode;

/**
 * Text that cannot be read as an AltNode.
 */
public class AltNodeException extends Exception {
   private static final long serialVersionUID = 1L;

   public AltNodeException(String message, Throwable cause) {
      super(message, cause);
   }
}
