/*
 * Builds a static URL segment model element from stored model data: the companion apply reads the
 * segment text from the "Segment" property and keeps the given id and container.
 */
package com.dravivo.model.url

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelStaticUrlSegment {
    def apply(id: UUID, container: LazyContainer, data: ModelData): ModelStaticUrlSegment =
      ModelStaticUrlSegment(
        id,
        data.apply("Segment"),
        container
      )
}

case class ModelStaticUrlSegment(id: UUID, @ModelProperty(name = "Segment") segment: String,
                                    container: LazyContainer) extends ModelUrlSegment
