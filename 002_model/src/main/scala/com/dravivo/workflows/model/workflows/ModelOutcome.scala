/*
 * Every outcome model element must supply its associated ModelFlow.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage.ModelElement

trait ModelOutcome extends ModelElement {
  def flow: ModelFlow
}
