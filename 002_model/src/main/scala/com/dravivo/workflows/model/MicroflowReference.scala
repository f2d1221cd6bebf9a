/*
 * Interface for model elements that name a microflow along with its ordered parameter mappings.
 */
package com.dravivo.workflows.model

import com.dravivo.workflows.model.workflows.ModelMicroflowCallParameterMapping

trait MicroflowReference {
  def microflow: String
  def parameterMappings: IndexedSeq[ModelMicroflowCallParameterMapping]
}
