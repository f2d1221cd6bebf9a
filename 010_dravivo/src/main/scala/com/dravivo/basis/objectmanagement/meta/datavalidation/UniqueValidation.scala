/*
 * Declares a UNIQUE-kind data validation for a meta primitive whose per-value check passes every
 * value unconditionally.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType.UNIQUE
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject

class UniqueValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String) extends DataValidation(metaPrimitive, i18nMessageKey) {

  /**
   * Reports UNIQUE so callers can distinguish this validation kind from other DataValidation
   * subclasses.
   */
  override def getValidationType(): ValidationType = UNIQUE

  /**
   * Returns true whatever the context, object or value, including a null value.
   */
  override def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean = {
    return true
  }

}
