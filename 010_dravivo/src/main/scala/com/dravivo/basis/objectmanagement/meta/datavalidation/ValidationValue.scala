/*
 * Defines an operand that a validation computes from the evaluation context and the object being
 * validated.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject

trait ValidationValue {
  def evaluate(context: IContext, dravivoObject: IDravivoObject): DravivoValue
}
