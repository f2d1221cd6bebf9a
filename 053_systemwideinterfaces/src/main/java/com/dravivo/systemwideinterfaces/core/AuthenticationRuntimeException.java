// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class AuthenticationRuntimeException extends DravivoRuntimeException {
  public AuthenticationRuntimeException(String message) { super(message); }
}
