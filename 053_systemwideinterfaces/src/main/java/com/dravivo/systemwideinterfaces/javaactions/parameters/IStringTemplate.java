// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.javaactions.parameters;

import java.util.List;
import java.util.function.BiFunction;

public interface IStringTemplate {
  String getTemplate();

  List<ITemplateParameter> getParameters();

  String replacePlaceholders(BiFunction<String, Integer, String> replacer);
}
