/*
 * Table schema that has a name and returns the narrower DataColumnSchema for a column name.
 */
package com.dravivo.basis.connectionbus.data

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTableSchema

trait DataTableSchema extends IDataTableSchema {
  def getName: String
  override def getColumnSchema(name: String): DataColumnSchema
}
