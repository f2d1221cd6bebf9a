/*
 * Builds a string attribute type from model data, taking its length as an integer property plus
 * its id and container.
 */
package com.dravivo.model.domainmodels

import java.util.UUID
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelStringAttributeType {
  /**
   * Reads "Length" as an Int, matching the key on the annotated length field.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelStringAttributeType =
    ModelStringAttributeType(id,
                             data[Int]("Length"),
                             container
    )
}

case class ModelStringAttributeType(id: UUID,
                                    @ModelProperty(name = "Length") length: Int,
                                    container: LazyContainer
) extends ModelAttributeType
