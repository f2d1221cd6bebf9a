/*
 * Validates that the whole text of a value matches a regular expression that is compiled once,
 * when the validation is built; an invalid regEx therefore fails at construction with a
 * PatternSyntaxException.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import java.util.regex.Pattern

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value.{ DravivoValue, EmptyValue }
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoObject }
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType

/**
 * The whole text of the value must match regEx; an empty value passes.
 */
class RegExValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String, regEx: String) extends DataValidation(metaPrimitive, i18nMessageKey) {
  private val pattern = Pattern.compile(regEx)

  override def getValidationType(): ValidationType = ValidationType.REGEX

  override def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean =
    // With regEx "[0-9]+", "12" passes and "12a" fails, because matches() must cover the whole
    // text; EmptyValue returns true before stringValue is read.
    value == EmptyValue || pattern.matcher(value.stringValue).matches()
}
