/*
 * Passes a message, a cause or both straight to DravivoException and adds no state.
 */
package com.dravivo.core;

public class CoreException extends com.dravivo.systemwideinterfaces.DravivoException {
  public CoreException(String message) { super(message); }
  public CoreException(String message, Throwable cause) { super(message, cause); }
  public CoreException(Throwable cause) { super(cause); }
}
