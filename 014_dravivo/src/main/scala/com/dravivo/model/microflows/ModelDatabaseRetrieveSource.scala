/*
 * Holds a database retrieve source: entity, range, optional XPath constraint, sort items and a
 * type, filled from stored model data by the companion's factory.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelDatabaseRetrieveSource(
  id: UUID,
  @ModelProperty(name = "Entity") entity: String,
  @ModelProperty(name = "Range") range: ModelRange,
  @ModelProperty(name = "XpathConstraint") xPathConstraint: Option[String],
  @ModelProperty(name = "NewSortings") sortItemList: ModelSortItemList,
  @ModelProperty(name = "Type") dataType: String,
  container: LazyContainer) extends ModelRetrieveSource

object ModelDatabaseRetrieveSource { def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDatabaseRetrieveSource = ModelDatabaseRetrieveSource(
  id,
  entity = data("Entity"),
  range = data("Range"),
  xPathConstraint = data("XpathConstraint"),
  sortItemList = data("NewSortings"),
  dataType = data("Type"),
  container) }
