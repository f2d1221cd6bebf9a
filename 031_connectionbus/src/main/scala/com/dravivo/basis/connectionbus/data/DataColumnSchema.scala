/*
 * Column schema that also tells whether the column is a primary key and which meta primitive it
 * maps to.
 */
package com.dravivo.basis.connectionbus.data

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

trait DataColumnSchema extends IDataColumnSchema {
  def isPrimaryKey: Boolean
  def getMetaPrimitive: IMetaPrimitive
}
