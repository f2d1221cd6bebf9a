/*
 * Pairs three token kinds with the data type each resolves to, and wraps resolved values as
 * object, date or literal cases behind one trait.
 */
package com.dravivo.basis.connectionbus

import java.util.Calendar

import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.systemwideinterfaces.core.IDravivoObject

object TokenResolver {

  sealed trait TokenType {
    /**
     * Each case object fixes one type, such as Long for object tokens.
     */
    def dataType: DataType
  }

  case object ObjectTokenType extends TokenType {
    override def dataType: DataType = DataTypes.Long
  }
  case object DateTokenType extends TokenType {
    override def dataType: DataType = DataTypes.DateTime
  }
  case object LiteralTokenType extends TokenType {
    override def dataType: DataType = DataTypes.String()
  }

  sealed trait TokenValue {
    def value: AnyRef
  }

  final case class ObjectValue(value: IDravivoObject) extends TokenValue

  final case class DateValue(value: Calendar) extends TokenValue {
  }
  object DateValue {
    // Shifts the given calendar in place by the amount on the field, then wraps it
    def apply(calendar:Calendar, field: Int, amount: Int) = {
      // The caller's calendar itself changes, and the returned value holds that same instance, so
      // later edits to it show through.
      calendar.add(field, amount)
      new DateValue(calendar)
    }
  }

  final case class LiteralValue(value: String) extends TokenValue

}
