/*
 * Stores a condition list and an attribute string as a model element with a UUID and a lazy
 * container; the companion rebuilds one from ModelData.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}
import com.dravivo.model.enumerations.ModelCondition

case class ModelConditionSettings(
                   id: UUID,
                   @ModelProperty(name = "NewConditions", elementType = classOf[ModelCondition])
                   conditions: IndexedSeq[ModelCondition],
                   @ModelProperty(name = "Attribute")
                   attribute:String,
                   container: LazyContainer
                 ) extends ModelElement

object ModelConditionSettings {
  /**
   * Reads each field under its annotation key, so conditions comes from "NewConditions", not
   * "Conditions".
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelConditionSettings = {
    new ModelConditionSettings(
      id,
      data[IndexedSeq[ModelCondition]]("NewConditions"),
      data[String]("Attribute"),
      container
    )
  }

}
