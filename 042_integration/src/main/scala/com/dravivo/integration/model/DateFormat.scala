/*
 * Picks the formatting pattern for date, date-time and time XML primitive types; the date and
 * date-time patterns come from the shared date utilities.
 */
package com.dravivo.integration.model

import com.dravivo.integration.model.xmlschemas._
import com.dravivo.shared.util.DateUtils

object DateFormat {

  private val TimeFormat = "HH:mm:ss.SSS'Z'"

  def apply(primitiveType: ModelXmlPrimitiveType) : Option[String] = {
    primitiveType match {
      case ModelXmlPrimitiveType.DATE => Some(DateUtils.YYYY_MM_DD)
      case ModelXmlPrimitiveType.DATETIME => Some(DateUtils.YYYY_MM_DD_T_HH_MM_SS_SSS_Z)
      case ModelXmlPrimitiveType.TIME => Some(TimeFormat)
      // Every other primitive type has no pattern.
      case _ => None
    }
  }
}
