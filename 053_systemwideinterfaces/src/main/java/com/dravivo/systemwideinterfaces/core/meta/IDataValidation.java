// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core.meta;

public interface IDataValidation {
  enum ValidationType { REQUIRED, UNIQUE, RANGE, REGEX, LENGTH, EQUALS }

  ValidationType getValidationType();

  IMetaPrimitive getMetaPrimitive();
}
