/*
 * Declares the name, optional description and tag mappings each meter action exposes.
 */
package com.dravivo.model.microflows

trait ModelMeterAction extends ModelMicroflowAction {
  def name: String

  def description: Option[String]

  def tags: IndexedSeq[ModelMeterTagMapping]
}
