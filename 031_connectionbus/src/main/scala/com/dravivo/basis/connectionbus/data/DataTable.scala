/*
 * Table of rows with a typed schema that Java and Scala code can iterate over directly.
 */
package com.dravivo.basis.connectionbus.data

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable

trait DataTable extends IDataTable with java.lang.Iterable[DataRow] {
  override def getSchema(): DataTableSchema

  override def getRows(): java.util.List[_ <: DataRow]

  /**
   * The cast is needed because java.util.Iterator is invariant and getRows returns a wildcard list
   * of DataRow subtypes.
   */
  override def iterator(): java.util.Iterator[DataRow] = getRows().iterator().asInstanceOf[java.util.Iterator[DataRow]]
}
