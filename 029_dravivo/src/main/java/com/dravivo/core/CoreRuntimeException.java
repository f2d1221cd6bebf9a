/*
 * Unchecked exception for core runtime failures, built from a message, a cause, or both.
 */
package com.dravivo.core;

public class CoreRuntimeException extends RuntimeException {
  public CoreRuntimeException(String message) { super(message); }
  public CoreRuntimeException(String message, Throwable cause) { super(message, cause); }
  public CoreRuntimeException(Throwable cause) { super(cause); }
}
