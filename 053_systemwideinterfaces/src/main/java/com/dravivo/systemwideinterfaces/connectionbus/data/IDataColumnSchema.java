// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.data;

public interface IDataColumnSchema {
  String getName();

  int getIndex();
}
