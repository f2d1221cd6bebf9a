package com.dravivo.basis.connectionbus.data

import com.dravivo.datastorage.Row
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess

/**
  * This trait should implement all logic concerning the data in one row.
  */
trait DataRow extends IDataRow with Row {

  /**
    * Returns the database identifier of this DataRow or part of this Row.
    */
  def getPrimaryKeyValue[A]: A
  def isAggregateRow: Boolean = false

  /**
    * Returns the database name of the table this DataRow or part of this Row belongs to.
    */
  def getSpecificTableName: String
  def getMetaObjectAccessList: Option[Seq[IMetaObjectAccess]]
  override def getDataTable(): DataTable

  /**
   * This assumes getPrimaryKeyValue yields an IDravivoIdentifier; any other type fails with a
   * ClassCastException here.
   */
  override def primaryKey: Long = getPrimaryKeyValue[IDravivoIdentifier].toLong()
  override def hasReadRights(columnIndex: Int): Boolean = hasReadAccess(columnIndex)
  override def hasWriteRights(columnIndex: Int): Boolean = hasWriteAccess(columnIndex)
  /**
   * hasColumn is checked first, so an unknown name gives false instead of reaching getColumnIndex.
   */
  override def hasReadRights(columnName: String): Boolean =
    hasColumn(columnName) && hasReadAccess(getColumnIndex(columnName))
  override def hasWriteRights(columnName: String): Boolean =
    hasColumn(columnName) && hasWriteAccess(getColumnIndex(columnName))
}
