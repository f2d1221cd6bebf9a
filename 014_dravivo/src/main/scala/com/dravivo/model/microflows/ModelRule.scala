/*
 * Holds a rule as a case class whose annotated fields carry their stored property names, and
 * builds one from a ModelData record through the companion apply. Four of its fields override
 * members of ModelServerSideMicroflow, so a rule can be passed wherever that type is expected.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

import java.util.UUID
import scala.annotation.meta.field

case class ModelRule(
  id:                 UUID,
  @(ModelProperty @field)(name = "ApplyEntityAccess")
  override val applyEntityAccess:      Boolean,
  @(ModelProperty @field)(name = "ObjectCollection")
  override val objectCollection:       ModelMicroflowObjectCollection,
  @(ModelProperty @field)(name = "SequenceFlows",
                      elementType = classOf[ModelSequenceFlow])
  override val sequenceFlows:          IndexedSeq[ModelSequenceFlow],
  @(ModelProperty @field)(name = "ReturnType")
  override val microflowReturnType:    String,
  @(ModelProperty @field)(name = "Name")
  name:               String,
  @(ModelProperty @field)(name = "QualifiedName")
  qualifiedName:      String,
  override val container: LazyContainer
)
  extends ModelServerSideMicroflow
object ModelRule {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRule = {
      // Arguments are positional in field order. ReturnType, Name and QualifiedName are all
      // String, so swapping two of them would still compile but would put the wrong values into
      // the fields.
      ModelRule(
        id,
        data[Boolean]("ApplyEntityAccess"),
        data[ModelMicroflowObjectCollection]("ObjectCollection"),
        data[IndexedSeq[ModelSequenceFlow]]("SequenceFlows"),
        data[String]("ReturnType"),
        data[String]("Name"),
        data[String]("QualifiedName"),
        container
      )
  }
}
