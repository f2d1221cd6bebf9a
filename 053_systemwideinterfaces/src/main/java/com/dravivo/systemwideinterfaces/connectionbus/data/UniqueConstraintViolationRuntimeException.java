// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.data;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class UniqueConstraintViolationRuntimeException extends DravivoRuntimeException {
  public UniqueConstraintViolationRuntimeException(String message) { super(message); }
}
