/*
 * Common contract for workflow activities: each exposes a name and caption.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage.ModelElement

trait ModelWorkflowActivity extends ModelElement {
  def name: String
  def caption: String
}
