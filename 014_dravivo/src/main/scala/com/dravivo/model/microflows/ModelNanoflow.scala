/*
 * Builds a nanoflow from stored model data. The companion's apply reads the object collection,
 * sequence flows, return type, name and qualified name. The case class keeps each value under the
 * same property key and extends the shared microflow base.
 */
package com.dravivo.model.microflows

import java.util.UUID
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelNanoflow {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelNanoflow = {
    // The argument order follows the constructor, so the "ReturnType" entry ends up in
    // microflowReturnType.
    new ModelNanoflow(id, data[ModelMicroflowObjectCollection]("ObjectCollection"), data[IndexedSeq[ModelSequenceFlow]]("SequenceFlows"),
      data[String]("ReturnType"), data[String]("Name"), data[String]("QualifiedName"), container)
  }
}

case class ModelNanoflow(id: UUID,
						   @ModelProperty(name = "ObjectCollection") val objectCollection: ModelMicroflowObjectCollection,
	                       @ModelProperty(name = "SequenceFlows", elementType = classOf[ModelSequenceFlow]) val sequenceFlows: IndexedSeq[ModelSequenceFlow],
	                       @ModelProperty(name = "ReturnType") val microflowReturnType: String,
	                       @ModelProperty(name = "Name") val name: String,
						   @ModelProperty(name = "QualifiedName") val qualifiedName: String,
	                       container: LazyContainer) extends ModelMicroflowBase
