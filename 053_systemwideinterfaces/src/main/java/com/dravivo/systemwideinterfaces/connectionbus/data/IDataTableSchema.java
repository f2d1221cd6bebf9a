// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.data;

import java.util.List;

public interface IDataTableSchema {
  List<? extends IDataColumnSchema> getColumnSchemas();

  IDataColumnSchema getColumnSchema(String name);

  boolean hasColumn(String name);

  int getColumnCount();
}
