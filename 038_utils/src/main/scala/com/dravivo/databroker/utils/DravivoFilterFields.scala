/*
 * Checks whether a field name, in any letter case, is one of four allowed filter fields.
 */
package com.dravivo.databroker.utils

import java.util.Locale

object DravivoFilterFields {

  sealed trait FilterFields
  case object CHANGEDDATE extends FilterFields
  case object OWNER extends FilterFields
  case object CHANGEDBY extends FilterFields
  case object CREATEDDATE extends FilterFields

  val dravivoFilterFields: List[FilterFields] = List(CHANGEDBY, OWNER, CHANGEDDATE, CREATEDDATE)

  /**
   * Uppercases with Locale.ROOT to match case object names, so "owner" matches OWNER.
   */
  def fieldAllowed(fieldName: String): Boolean = dravivoFilterFields.map(_.toString).contains(fieldName.toUpperCase(Locale.ROOT))
}
