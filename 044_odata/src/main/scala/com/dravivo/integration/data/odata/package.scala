package com.dravivo.integration.data

package object odata {
  /** A value in a row read from a remote feed: a Java value of the attribute's type, or a nested table. */
  type DataCellValue = AnyRef

  implicit class DataCellOption(val cell: Option[DataCellValue]) extends AnyVal {
    def asJava[T]: T = cell.orNull.asInstanceOf[T]
  }
}
