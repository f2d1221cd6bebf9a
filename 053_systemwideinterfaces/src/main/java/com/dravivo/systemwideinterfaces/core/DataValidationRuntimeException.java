// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

import java.util.List;

public class DataValidationRuntimeException extends DravivoRuntimeException {
  private final List<? extends IDataValidation> failedValidations;

  public DataValidationRuntimeException(String message, List<? extends IDataValidation> failedValidations) {
    super(message);
    this.failedValidations = failedValidations;
  }

  public List<? extends IDataValidation> getFailedValidations() { return failedValidations; }
}
