// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

public interface IDravivoIdentifier {
  long toLong();

  short getEntityId();

  String getObjectType();

  IDravivoObject getObject();

  void setObject(IDravivoObject object);
}
