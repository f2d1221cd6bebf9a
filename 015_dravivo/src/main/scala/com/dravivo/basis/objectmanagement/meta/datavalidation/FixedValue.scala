/*
 * Supplies a validation operand with a constant value that is parsed from a string and does not
 * depend on the context or object.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

case class FixedValue(primitiveType: PrimitiveType, value: String) extends ValidationValue {
  /**
   * Converted once at construction, so every evaluate call returns this same instance.
   */
  private val fixedValue: DravivoValue = DataValidation.valueOf(primitiveType, value)
  override def evaluate(context: IContext, dravivoObject: IDravivoObject): DravivoValue = fixedValue
}
