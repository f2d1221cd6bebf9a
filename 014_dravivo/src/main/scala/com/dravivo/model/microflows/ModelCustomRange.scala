/*
 * Holds a range given by optional limit and offset expressions, with a factory that fills it from
 * stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelCustomRange(id: UUID,
                            @ModelProperty(name = "LimitExpression") limitExpression: Option[String],
                            @ModelProperty(name = "OffsetExpression") offsetExpression: Option[String],
                            container: LazyContainer) extends ModelRange

/**
 * Each field is read under the same key its annotation declares, so key and annotation must change
 * together.
 */
object ModelCustomRange { def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCustomRange = ModelCustomRange(
  id,
  limitExpression = data("LimitExpression"),
  offsetExpression = data("OffsetExpression"),
  container) }
