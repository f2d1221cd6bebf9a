/*
 * Template argument that pairs an expression string with an argument type, and that the companion
 * builds from stored model data.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

case class ModelPrimitiveTypedTemplateArgument(override val id: _root_.java.util.UUID, @ModelProperty(name = "Expression") expression: String, @ModelProperty(name = "Type") `type`: ModelTypedTemplateArgumentType, override val container: LazyContainer) extends ModelTypedTemplateArgument
object ModelPrimitiveTypedTemplateArgument {
  /**
   * Reads "Expression" as a String and "Type" as the argument type, then passes the container
   * last.
   */
  def apply(id: _root_.java.util.UUID, container: LazyContainer, data: ModelData): ModelPrimitiveTypedTemplateArgument = new ModelPrimitiveTypedTemplateArgument(id, data[String]("Expression"), data[ModelTypedTemplateArgumentType]("Type"), container)
}
