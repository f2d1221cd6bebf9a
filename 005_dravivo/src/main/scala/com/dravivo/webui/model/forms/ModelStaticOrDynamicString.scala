/*
 * Builds a form model element from stored model data, holding a flag, a value string and an
 * attribute path read under fixed property keys.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelStaticOrDynamicString {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    // Each key read here matches a field's ModelProperty name, so the keys and the annotations
    // must change together.
    new ModelStaticOrDynamicString(id, data[Boolean]("IsDynamic"), data[String]("Value"), data[String]("Attribute"), container)
}
case class ModelStaticOrDynamicString(
  id: UUID,
  @ModelProperty(name = "IsDynamic") isDynamic: Boolean,
  @ModelProperty(name = "Value") value: String,
  @ModelProperty(name = "Attribute") attributePath: String,
  container: LazyContainer
) extends ModelElement
