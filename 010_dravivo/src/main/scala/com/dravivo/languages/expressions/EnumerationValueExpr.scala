/*
 * Resolves a dotted enumeration reference once, when the expression is constructed, into a value
 * that each evaluation then returns unchanged.
 */
package com.dravivo.languages.expressions

import com.dravivo.basis.value.{EnumerationValue, DravivoValue}
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration
import org.apache.commons.lang3.StringUtils.{substringAfterLast, substringBeforeLast}

case class EnumerationValueExpr(enumerationValue: String)(start: SourceRef, enumLookup: String => IMetaEnumeration) extends Expr(start) {
  /**
   * Splitting at the last dot means "Module.Colors.Red" gives the name "Module.Colors" and the
   * identifier "Red".
   */
  private val enumerationName: String = substringBeforeLast(enumerationValue, ".")
  private val identifier: String = substringAfterLast(enumerationValue, ".")
  /**
   * The lookup runs in the constructor, not once per evaluation.
   */
  private val enumValue: DravivoValue = EnumerationValue.apply(enumLookup(enumerationName).getEnumValues.get(identifier))

  override def evaluateExpression(context: EvaluationContext, microflowVariables: collection.Map[String, DravivoValue]): DravivoValue = enumValue

  override def toString: String = enumValue.get.toString
}
