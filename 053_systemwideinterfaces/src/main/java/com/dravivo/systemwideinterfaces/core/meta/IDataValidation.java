// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

public interface IDataValidation {
  enum ValidationType { REQUIRED, UNIQUE, RANGE, REGEX, LENGTH, EQUALS }

  ValidationType getValidationType();

  IMetaPrimitive getMetaPrimitive();

  String i18nMessageKey();

  boolean isValid(IContext context, IDravivoObject object, Object value);
}
