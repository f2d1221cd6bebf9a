/*
 * A required-field data validation that rejects a missing value and an empty string, and accepts
 * every other value whatever its type.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value.{ DravivoValue, EmptyValue, StringValue }
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoObject }
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType

/**
 * Fails on an empty value or an empty text.
 */
class RequiredValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String) extends DataValidation(metaPrimitive, i18nMessageKey) {
  override def getValidationType(): ValidationType = ValidationType.REQUIRED

  override def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean = value match {
    case EmptyValue => false
    // Only the zero-length string fails; text made of whitespace, such as " ", is not empty and
    // passes.
    case StringValue(s) => !s.isEmpty
    case _ => true
  }
}
