// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.data;

import com.dravivo.systemwideinterfaces.core.IContext;

public interface IDataRow {
  IDataTable getDataTable();

  IDataTableSchema getSchema();

  <T> T getValue(IContext context, int columnIndex);

  <T> T getValue(IContext context, String columnName);

  <T> T getValue(IContext context, IDataColumnSchema columnSchema);

  int getColumnIndex(String columnName);

  boolean hasColumn(String columnName);

  boolean hasReadAccess(int columnIndex);

  boolean hasWriteAccess(int columnIndex);
}
