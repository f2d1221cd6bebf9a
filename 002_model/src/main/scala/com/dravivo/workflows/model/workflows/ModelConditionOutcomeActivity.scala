/*
 * Workflow activity that exposes an indexed sequence of condition outcomes.
 */
package com.dravivo.workflows.model.workflows

trait ModelConditionOutcomeActivity extends ModelWorkflowActivity {
  def outcomes: IndexedSeq[ModelConditionOutcome]
}
