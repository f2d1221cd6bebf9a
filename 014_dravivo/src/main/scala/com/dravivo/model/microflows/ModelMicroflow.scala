/*
 * Models a stored microflow document as an immutable case class whose fields carry the model
 * property keys they are read from. The companion's apply builds one from a ModelData map by
 * looking each field up under the same key, and passes the id and lazy container through
 * unchanged. Several fields override members of ModelServerSideMicroflow, so this class supplies
 * the object collection, sequence flows, return type and names that microflow code reads.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.model.texts.ModelText
import com.dravivo.model.url.ModelUrlSegment
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelMicroflow(override val id: UUID,
                          @ModelProperty(name = "ModelerAllowedUserRoles", elementType = classOf[String]) allowedUserRoles: IndexedSeq[String],
                          @ModelProperty(name = "AllowConcurrentExecution") allowConcurrentExecution: Boolean,
                          @ModelProperty(name = "ConcurrenyErrorMessage") concurrencyErrorMessage: ModelText, // The model stores this property under the misspelled key
                          @ModelProperty(name = "ConcurrencyErrorMicroflow") concurrencyErrorMicroflow: Option[String],
                          @ModelProperty(name = "Url") url: String,
                          @ModelProperty(name = "UrlSegments", elementType = classOf[ModelUrlSegment]) urlSegments: IndexedSeq[ModelUrlSegment],
                          @ModelProperty(name = "ApplyEntityAccess") override val applyEntityAccess: Boolean,
                          @ModelProperty(name = "ObjectCollection") override val objectCollection: ModelMicroflowObjectCollection,
                          @ModelProperty(name = "SequenceFlows", elementType = classOf[ModelSequenceFlow]) override val sequenceFlows: IndexedSeq[ModelSequenceFlow],
                          @ModelProperty(name = "ReturnType") override val microflowReturnType: String,
                          @ModelProperty(name = "Name") override val name: String,
                          @ModelProperty(name = "QualifiedName") override val qualifiedName: String,
                          override val container: LazyContainer)
  extends ModelServerSideMicroflow

object ModelMicroflow {
  /**
   * Each key read here must match the name in that field's ModelProperty annotation. The arguments
   * are positional, so their order must follow the constructor's parameter order.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMicroflow = ModelMicroflow(
    id,
    data[IndexedSeq[String]]("ModelerAllowedUserRoles"),
    data[Boolean]("AllowConcurrentExecution"),
    data[ModelText]("ConcurrenyErrorMessage"),
    data[Option[String]]("ConcurrencyErrorMicroflow"),
    data[String]("Url"),
    data[IndexedSeq[ModelUrlSegment]]("UrlSegments"),
    data[Boolean]("ApplyEntityAccess"),
    data[ModelMicroflowObjectCollection]("ObjectCollection"),
    data[IndexedSeq[ModelSequenceFlow]]("SequenceFlows"),
    data("ReturnType"),
    data("Name"),
    data("QualifiedName"),
    container
  )
}
