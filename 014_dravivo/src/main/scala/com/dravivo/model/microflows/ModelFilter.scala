/*
 * Describes a filter made of an expression, an optional attribute, an optional association and a
 * list variable name. The companion's apply fills each field from stored model data under the name
 * that field's ModelProperty annotation gives.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelProperty
import com.dravivo.modelstorage.LazyContainer
import com.dravivo.modelstorage.ModelData
import java.util.UUID

case class ModelFilter(id: UUID,
                       @ModelProperty(name = "Expression") expression: String,
                       @ModelProperty(name = "Attribute") attribute: Option[String],
                       @ModelProperty(name = "Association") association: Option[String],
                       @ModelProperty(name = "ListName") listVariableName: String,
                       container: LazyContainer
                      ) extends ModelInspectAttribute{
}

object ModelFilter{
  /**
   * Attribute and Association are read as Option, so either may be absent. Expression and ListName
   * are read as plain strings.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelFilter = {
    new ModelFilter(
      id,
      data[String]("Expression"),
      data[Option[String]]("Attribute"),
      data[Option[String]]("Association"),
      data[String]("ListName"),
      container
    )
  }
}
