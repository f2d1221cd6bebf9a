/*
 * Rule limiting the character count of a text attribute value.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value.{ DravivoValue, StringValue }
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoObject }
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType

/**
 * Fails on a text longer than maxLength characters; an empty value passes.
 */
class LengthValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String, maxLength: Int) extends DataValidation(metaPrimitive, i18nMessageKey) {
  override def getValidationType(): ValidationType = ValidationType.LENGTH

  override def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean = value match {
    // Counts String.length, so with maxLength 3 "abc" passes and "abcd" fails; values that are not
    // a StringValue always pass.
    case StringValue(s) => s.length <= maxLength
    case _ => true
  }
}
