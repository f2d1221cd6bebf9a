/*
 * Reduces Dravivo member values and data-row cells to JSON-friendly primitives. Both public
 * transform entry points feed transformToPrimitive, which formats decimals through dravivoRound
 * and maps dates and identifiers to numbers or strings.
 */
package com.dravivo.webui.jsonserialization

import java.util.Date

import com.dravivo.basis.action.Context
import com.dravivo.core.objectmanagement.member.{DravivoBinary, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObjectMember}
import com.dravivo.webui.{WebUIException, WebUIUtil}

import scala.jdk.CollectionConverters._

object MemberValueConverter {

  /**
   * Returns None for binaries and for values that are null or render as an empty string; reference
   * sets always give Some list, sorted ascending by long identifier.
   */
  def transformOriginalMemberValue(context: Context, member: IDravivoObjectMember[_]): Option[Any] = {

    // Virtual members read their current value, and all other members read their original value.
    def getValue(member: IDravivoObjectMember[_]) = {
      if (member.isVirtual) member.getValue(context)
      else member.getOriginalValue(context)
    }

    member match {
      case m: DravivoObjectReferenceSet =>
        val refList = getValue(m).asInstanceOf[java.util.List[IDravivoIdentifier]].asScala.toList match {
          case Nil => List.empty
          case xs => xs.sortBy(_.toLong).flatMap(x => transformToPrimitive(context, Option(x)))
        }
        Some(refList)
      case _: DravivoBinary =>
        // BLOBs should be transferred separately from JSON
        None
      case _ =>
        transformToPrimitive(context, Option(getValue(member)))
          .filter(_ != "")
    }
  }

  def transformDataRowValue(context: Context, row: IDataRow, attributeName: String) = {
    val value = row.getValue(context, attributeName)
    transformToPrimitive(context, Option(value))
      .filter(_ != "")
  }

  /**
   * Dates become epoch milliseconds and identifiers their long value as a string; anything
   * unmatched falls back to toString.
   */
  def transformToPrimitive(context: Context, value: Option[Any]) = {
    value.map {
      case decimalValue: java.math.BigDecimal => dravivoRound(context, decimalValue).stripTrailingZeros.toPlainString
      case date: Date => date.getTime
      case value: IDravivoIdentifier => value.toLong.toString
      case int: Int => int
      case long: Long => long
      case bool: Boolean => bool
      case x => x.toString
    }
  }

  private val DECIMAL_PRECISION = 28
  private val DECIMAL_SCALE = 8
  /**
   * Equals 10^20, so after scaling to 8 decimals a value keeps at most 20 integer digits, 28
   * digits in total.
   */
  private val VALUE_LIMIT = new java.math.BigDecimal(10).pow(DECIMAL_PRECISION - DECIMAL_SCALE)

  private def dravivoRound(context: Context, value: java.math.BigDecimal) = {
    val roundingMode = WebUIUtil.getRoundingMode(context);

    // For example, under HALF_UP 1.234567895 becomes 1.23456790, which transformToPrimitive later
    // prints as "1.2345679".
    val scaledValue = value.setScale(DECIMAL_SCALE, roundingMode);

    if (scaledValue.abs().compareTo(VALUE_LIMIT) >= 0) {
      throw new WebUIException("Decimal value too big");
    }

    scaledValue
  }

}
