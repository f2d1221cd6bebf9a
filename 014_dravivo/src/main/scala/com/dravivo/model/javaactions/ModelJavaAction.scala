/*
 * Describes a Java action document: its name, qualified name, parameter list and return type, read
 * from stored model data.
 */
package com.dravivo.model.javaactions

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelJavaAction(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "QualifiedName") qualifiedName: String,
    @ModelProperty(name = "ActionParameters", elementType = classOf[ModelJavaActionParameter]) actionParameters: IndexedSeq[ModelJavaActionParameter],
    @ModelProperty(name = "ReturnType") returnType: String,
    container: LazyContainer)
  extends ModelDocument

object ModelJavaAction {
  /**
   * The return type, like each parameter's type, is a plain string, and ActionParameters is read
   * as one whole sequence under a single key.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelJavaAction = ModelJavaAction(id,
    data[String]("Name"),
    data[String]("QualifiedName"),
    data[IndexedSeq[ModelJavaActionParameter]]("ActionParameters"),
    data[String]("ReturnType"),
    container)
}
