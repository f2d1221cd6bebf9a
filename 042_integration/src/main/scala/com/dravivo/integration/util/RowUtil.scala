package com.dravivo.integration.util

import com.dravivo.datastorage.Row

object RowUtil {
  implicit final class RichRow(val row: Row) extends AnyVal {
    /** The rows of the associated entity that were retrieved with this row under the association's column. */
    def associatedObjects(association: String, associatedEntity: String): List[Row] = row(association) match {
      case rows: List[_] => rows.collect { case r: Row => r }
      case _ => Nil
    }
  }
}
