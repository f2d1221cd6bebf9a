// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.javaactions.parameters;

public enum TemplateParameterType { BOOLEAN, DATETIME, DECIMAL, INTEGER, LONG, STRING }
