// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.javaactions.parameters;

public interface ITemplateParameter {
  Object getValue();

  TemplateParameterType getParameterType();
}
