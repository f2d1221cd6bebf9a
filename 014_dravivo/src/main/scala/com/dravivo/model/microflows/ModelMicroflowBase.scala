/*
 * Declares what every microflow document exposes: its object collection, sequence flows and return
 * type.
 */
package com.dravivo.model.microflows

import com.dravivo.model.projects.ModelDocument

trait ModelMicroflowBase extends ModelDocument {
  def objectCollection: ModelMicroflowObjectCollection
  def sequenceFlows: IndexedSeq[ModelSequenceFlow]
  def microflowReturnType: String
}
