/*
 * One Key and Value string pair of form data, read by apply from ModelData under those keys.
 * ModelFormDataRequestHandling holds a sequence of these as its Parts.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelFormDataPart(id: UUID,
                             @ModelProperty(name = "Key") key: String,
                             @ModelProperty(name = "Value") value: String,
                             container: LazyContainer) extends ModelElement

object ModelFormDataPart {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelFormDataPart = new ModelFormDataPart(id,
    data[String]("Key"), data[String]("Value"), container)
}
