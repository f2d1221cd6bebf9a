// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core.meta;

public interface IMetaEnumValue {
  IMetaEnumeration getEnumeration();

  String getIdentifier();

  String getI18NCaptionKey();

  String getImage();
}
