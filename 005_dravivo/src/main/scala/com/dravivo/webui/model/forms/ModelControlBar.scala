/*
 * Defines a model element that exposes its items as an indexed, ordered sequence.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage.ModelElement

trait ModelControlBar extends ModelElement {
  def items: IndexedSeq[ModelControlBarItem]
}
