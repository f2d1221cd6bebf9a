/*
 * Closed set of four date format kinds: date, time, date-time and custom.
 */
package com.dravivo.modelstorage

sealed trait MxDateFormat

object MxDateFormat {
  case object DATE extends MxDateFormat
  case object TIME extends MxDateFormat
  case object DATETIME extends MxDateFormat
  case object CUSTOM extends MxDateFormat
}
