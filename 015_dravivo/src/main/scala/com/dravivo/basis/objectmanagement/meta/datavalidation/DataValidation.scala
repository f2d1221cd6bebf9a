package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value._
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoObject }
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

/**
 * A validation rule on one attribute. i18nMessageKey names the message shown when a value fails it.
 */
abstract class DataValidation(metaPrimitive: MetaPrimitive, messageKey: String) extends IDataValidation {
  override def getMetaPrimitive(): MetaPrimitive = metaPrimitive
  def i18nMessageKey(): String = messageKey
  /** The values the rule compares with; an AttributeValue makes the rule depend on that attribute. */
  def referencedValues: Seq[ValidationValue] = Nil

  def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean

  def isValid(context: IContext, mxObject: IDravivoObject, value: AnyRef): Boolean =
    isValidValue(context, mxObject, DravivoValue(value))
}

object DataValidation {
  /**
   * Parses a value as written in the model for an attribute of the given type. Null or an empty
   * text gives the empty value.
   */
  def valueOf(primitiveType: PrimitiveType, value: String): DravivoValue =
    if (value == null || value.isEmpty) EmptyValue
    else primitiveType match {
      case PrimitiveType.Integer | PrimitiveType.Long | PrimitiveType.AutoNumber => LongValue.of(value.trim.toLong)
      case PrimitiveType.Decimal => DecimalValue.of(new java.math.BigDecimal(value.trim))
      case PrimitiveType.Boolean => BooleanValue(value.trim.toBoolean)
      case PrimitiveType.DateTime => DateTimeValue.of(new java.util.Date(value.trim.toLong))
      case _ => StringValue.of(value)
    }

  /**
   * Numbers compare by value, dates by time and other values by their text; None when either is empty.
   */
  def compare(a: DravivoValue, b: DravivoValue): Option[Int] = (a, b) match {
    case (EmptyValue, _) | (_, EmptyValue) => None
    case (x: NumberValue, y: NumberValue) => Some(x.toDecimal.compareTo(y.toDecimal))
    case (x: DateTimeValue, y: DateTimeValue) => Some(x.get.compareTo(y.get))
    case _ => Some(a.stringValue.compareTo(b.stringValue))
  }
}
