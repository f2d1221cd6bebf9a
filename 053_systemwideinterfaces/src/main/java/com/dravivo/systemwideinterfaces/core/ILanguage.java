// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

public interface ILanguage {
  String getCode();

  boolean isRightToLeft();

  IDravivoObject getDravivoObject();
}
