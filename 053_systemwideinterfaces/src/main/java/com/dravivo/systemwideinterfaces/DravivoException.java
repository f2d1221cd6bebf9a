// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces;

public class DravivoException extends Exception {
  public DravivoException(String message) { super(message); }
  public DravivoException(String message, Throwable cause) { super(message, cause); }
  public DravivoException(Throwable cause) { super(cause); }
}
