/*
 * Rule that an attribute value must equal the value of a ValidationValue, compared through
 * DataValidation.compare.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value.{ DravivoValue, EmptyValue }
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoObject }
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType

/**
 * The value must equal the given value; an empty value passes.
 */
class EqualsToValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String, equalsTo: ValidationValue) extends DataValidation(metaPrimitive, i18nMessageKey) {
  override def getValidationType(): ValidationType = ValidationType.EQUALS

  override def referencedValues: Seq[ValidationValue] = Seq(equalsTo)

  override def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean =
    // A non-empty value fails against an empty comparison value, because compare gives None and
    // contains(0) is false; in RangeValidation an empty bound passes instead.
    value == EmptyValue || DataValidation.compare(value, equalsTo.evaluate(context, mxObject)).contains(0)
}
