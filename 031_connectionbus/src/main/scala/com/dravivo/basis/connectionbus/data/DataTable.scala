package com.dravivo.basis.connectionbus.data

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable

/**
 * The overrides narrow the return types to the basis-level schema and rows.
 */
trait DataTable extends IDataTable {
  override def getSchema(): DataTableSchema

  override def getRows(): java.util.List[_ <: DataRow]
}
