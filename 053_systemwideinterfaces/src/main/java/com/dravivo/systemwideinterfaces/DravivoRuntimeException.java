// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces;

public class DravivoRuntimeException extends RuntimeException {
  public DravivoRuntimeException(String message) { super(message); }
  public DravivoRuntimeException(String message, Throwable cause) { super(message, cause); }
  public DravivoRuntimeException(Throwable cause) { super(cause); }
}
