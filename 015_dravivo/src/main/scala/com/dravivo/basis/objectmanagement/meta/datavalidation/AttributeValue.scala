package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoObject }
import com.dravivo.util.paths.AttributePath

/**
 * The current value of another attribute of the validated object; attribute is its qualified name.
 */
case class AttributeValue(attribute: String) extends ValidationValue {
  override def evaluate(context: IContext, dravivoObject: IDravivoObject): DravivoValue =
    DravivoValue(dravivoObject.getValue[AnyRef](context, AttributePath.attributeName(attribute)))
}
