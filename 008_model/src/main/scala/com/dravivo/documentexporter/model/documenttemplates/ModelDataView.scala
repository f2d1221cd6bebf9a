/*
 * Represents a data view widget loaded from model storage, holding its nested contents drop zone,
 * microflow, entity path and name. The companion apply fills each annotated field by reading the
 * key that matches that field's @ModelProperty name.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{ModelData, LazyContainer, ModelProperty}

case class ModelDataView(id: UUID,
                         @ModelProperty(name = "Contents") contents: ModelDataViewContents,
                         @ModelProperty(name = "Microflow") microflow: String,
                         @ModelProperty(name = "EntityPath") entityPath: String,
                         @ModelProperty(name = "Name") name: String,
                         container: LazyContainer)
    extends ModelEntityWidget

object ModelDataView {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataView = {
    ModelDataView(id,
                  data[ModelDataViewContents]("Contents"),
                  data[String]("Microflow"),
                  data[String]("EntityPath"),
                  data[String]("Name"),
                  container)
  }
}
