/*
 * Builds a model element that links a widget name to an argument, taking both from stored model
 * data by key while keeping the given id and container as passed.
 */
package com.dravivo.documentexporter.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

object ModelDocumentTemplateParameterMapping {

  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDocumentTemplateParameterMapping = {
    ModelDocumentTemplateParameterMapping(
      id,
      widgetName = data[String]("WidgetName"),
      argument = data[String]("Argument"),
      container
    )
  }

}

/**
 * Each ModelProperty name matches the key the companion apply looks up, so both fields map to the
 * same stored properties.
 */
case class ModelDocumentTemplateParameterMapping(id: UUID, @ModelProperty(name = "WidgetName") widgetName: String, @ModelProperty(name = "Argument") argument: String, container: LazyContainer) extends ModelElement {}
