/*
 * Builds MicroflowActions from model actions whose classes appear in supported.
 */
package com.dravivo.microflows

import com.dravivo.model.microflows.ModelMicroflowAction

trait MicroflowActionFactory {
  def supported: Set[Class[_ <: ModelMicroflowAction]]
  def create(modelAction: ModelMicroflowAction): MicroflowAction
}
