/*
 * A named regular expression document keeping its pattern as raw text in regEx; nothing here
 * compiles or checks it, so an invalid pattern is stored as given.
 */
package com.dravivo.model.regularexpressions

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelRegularExpression(
    id: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "QualifiedName") qualifiedName: String,
    @ModelProperty(name = "RegEx") regEx: String,
    container: LazyContainer)
  extends ModelDocument

object ModelRegularExpression {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRegularExpression = ModelRegularExpression(id,
    data[String]("Name"),
    data[String]("QualifiedName"),
    data[String]("RegEx"),
    container)
}
