/*
 * Holds a consumed REST service as a model document: annotated fields name its stored properties,
 * and the companion rebuilds an instance by reading those same property names from model data.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelConsumedRestService(id: UUID,
                                    @ModelProperty(name = "BaseUrl") baseUrl: ModelValueTemplate,
                                    @ModelProperty(name = "Operations", elementType = classOf[ModelRestOperation]) operations: IndexedSeq[ModelRestOperation],
                                    @ModelProperty(name = "Name") name: String,
                                    @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                    container: LazyContainer) extends ModelDocument

object ModelConsumedRestService {
  /**
   * Each key given to data must equal the field's ModelProperty name; Operations is read as one
   * IndexedSeq, matching the field's declared elementType.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelConsumedRestService = new ModelConsumedRestService(id,
    data[ModelValueTemplate]("BaseUrl"),
    data[IndexedSeq[ModelRestOperation]]("Operations"),
    data[String]("Name"),
    data[String]("QualifiedName"),
    container)
}
