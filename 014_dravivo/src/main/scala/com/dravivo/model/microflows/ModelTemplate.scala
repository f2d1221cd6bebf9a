/*
 * Marks model elements that hold an ordered, indexable sequence of template arguments.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelElement

trait ModelTemplate extends ModelElement
{
  def arguments: IndexedSeq[ModelTemplateArgument]
}
