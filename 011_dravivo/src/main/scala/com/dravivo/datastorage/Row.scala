package com.dravivo.datastorage

/**
 * One result row of a query, with its values by column index or name and the caller's rights on them.
 */
trait Row {
  def primaryKey(): Long
  def entityName: String
  def apply(columnIndex: Int): AnyRef
  def apply(columnName: String): AnyRef
  def hasReadRights(columnIndex: Int): Boolean
  def hasWriteRights(columnIndex: Int): Boolean
  def hasReadRights(columnName: String): Boolean
  def hasWriteRights(columnName: String): Boolean
}
