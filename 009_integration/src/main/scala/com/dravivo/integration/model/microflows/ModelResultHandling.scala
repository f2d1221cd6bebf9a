/*
 * Says what is done with an action's result: an import mapping call, whether to store the result
 * in a variable, and that variable's name and type as text. ModelRestCallAction and
 * ModelWebServiceCallAction both embed it.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelResultHandling(id: UUID,
                               @ModelProperty(name = "ImportMappingCall") importMappingCall: ModelImportMappingCall,
                               @ModelProperty(name = "StoreInVariable") storeInVariable: Boolean,
                               @ModelProperty(name = "VariableName") outputVariableName: String,
                               @ModelProperty(name = "VariableType") variableType: String,
                               container: LazyContainer) extends ModelElement

object ModelResultHandling {
  /**
   * The key VariableName fills outputVariableName.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelResultHandling = new ModelResultHandling(id,
    data[ModelImportMappingCall]("ImportMappingCall"), data[Boolean]("StoreInVariable"), data[String]("VariableName"), data[String]("VariableType"), container)
}
