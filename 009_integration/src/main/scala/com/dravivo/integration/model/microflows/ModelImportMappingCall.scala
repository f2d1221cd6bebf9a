/*
 * Models a call to an import mapping: the mapping, the variable passed as its argument and the
 * content type. The field mapping is read from the ReturnValueMapping key, so apply and the
 * annotation must name that same key; the other fields use keys matching their own names.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelImportMappingCall(id: UUID,
                                  @ModelProperty(name = "ReturnValueMapping") mapping: String,
                                  @ModelProperty(name = "MappingArgumentVariableName") mappingArgumentVariableName: String,
                                  @ModelProperty(name = "ContentType") contentType: ModelContentType,
                                  container: LazyContainer) extends ModelElement

object ModelImportMappingCall {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportMappingCall = new ModelImportMappingCall(id,
    data[String]("ReturnValueMapping"), data[String]("MappingArgumentVariableName"), data[ModelContentType]("ContentType"), container)
}
