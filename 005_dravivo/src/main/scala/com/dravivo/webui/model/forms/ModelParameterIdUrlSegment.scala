package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.model.url.ModelUrlSegment
import com.dravivo.modelstorage._

object ModelParameterIdUrlSegment {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelParameterIdUrlSegment(
      id,
      data[String]("PageParameter"),
      container
    )
}

/**
  * URL segment that is filled from the page parameter named by `pageParameter`.
  *
  * @param id The ID of this URL segment.
  */
case class ModelParameterIdUrlSegment(
    id: UUID,
    @ModelProperty(name = "PageParameter") pageParameter: String,
    container: LazyContainer
) extends ModelUrlSegment
