/*
 * Describes a JavaScript action document with the same shape as the Java action: name, qualified
 * name, parameter list and a return type kept as a string.
 */
package com.dravivo.model.javascriptactions

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelJavaScriptAction(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "QualifiedName") qualifiedName: String,
    @ModelProperty(name = "ActionParameters", elementType = classOf[ModelJavaScriptActionParameter]) actionParameters: IndexedSeq[ModelJavaScriptActionParameter],
    @ModelProperty(name = "ReturnType") returnType: String,
    container: LazyContainer)
  extends ModelDocument

object ModelJavaScriptAction {
  /**
   * Reads ActionParameters as one sequence of ModelJavaScriptActionParameter, which is distinct
   * from the Java action's parameter type.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelJavaScriptAction = ModelJavaScriptAction(id,
    data[String]("Name"),
    data[String]("QualifiedName"),
    data[IndexedSeq[ModelJavaScriptActionParameter]]("ActionParameters"),
    data[String]("ReturnType"),
    container)
}
