// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.data;

import java.util.List;

public interface IDataTable {
  IDataTableSchema getSchema();

  List<? extends IDataRow> getRows();

  int getRowCount();

  long getTotalRowCount();
}
