/*
 * Microflow trait adding one flag: whether entity access is applied.
 */
package com.dravivo.model.microflows

trait ModelServerSideMicroflow extends ModelMicroflowBase {
  def applyEntityAccess: Boolean
}
