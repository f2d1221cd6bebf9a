/*
 * Wraps a model's system-id attribute as a primitive Long member, mapped to the storage id
 * attribute and readable in every context.
 */
package com.dravivo.integration.model.odata

import com.dravivo.datastorage.model.Model
import com.dravivo.integration.model.webservices.ModelSystemIdDataAttribute
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

case class DataSystemId(model: ModelSystemIdDataAttribute) extends DataPrimitive {
  /**
   * The name comes from the storage model, not from the wrapped attribute.
   */
  override def internalName: String = Model.IdAttributeName

  override def primitiveType: IMetaPrimitive.PrimitiveType = IMetaPrimitive.PrimitiveType.Long

  override def hasReadAccess(context: IContext): Boolean = true // the system id is always readable
}
