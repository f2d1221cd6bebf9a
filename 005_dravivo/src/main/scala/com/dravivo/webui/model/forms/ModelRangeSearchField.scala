/*
 * Describes a range search field for search bars and builds it from stored model data. The
 * companion's factory reads each field from a ModelData by the same key that the case class's
 * @ModelProperty annotation names, so the two lists must stay in step. Five of the values override
 * members of ModelSearchField.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{ModelData, _}

object ModelRangeSearchField {
  /**
   * The id and container are passed through unchanged; only the other ten values come from data.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    // Named arguments make the mapping from each stored key to its field explicit, whatever the
    // declared order.
    new ModelRangeSearchField(
      id,
      lowerBound = data[String]("LowerBound"),
      upperBound = data[String]("UpperBound"),
      includeLower = data[Boolean]("IncludeLower"),
      includeUpper = data[Boolean]("IncludeUpper"),
      caption = data[ModelText]("Caption"),
      placeholder = data[ModelText]("Placeholder"),
      customDateFormat = data[String]("CustomDateFormat"),
      `type` = data[ModelSearchFieldType]("Type"),
      defaultValue = data[String]("DefaultValue"),
      container = container
    )
}

/**
  * A model part used for search bars that searches within a range.
  */
case class ModelRangeSearchField(
    id: UUID,
    @ModelProperty(name = "LowerBound") lowerBound: String,
    @ModelProperty(name = "UpperBound") upperBound: String,
    @ModelProperty(name = "IncludeLower") includeLower: Boolean,
    @ModelProperty(name = "IncludeUpper") includeUpper: Boolean,
    @ModelProperty(name = "Caption") override val caption: ModelText,
    @ModelProperty(name = "Placeholder") override val placeholder: ModelText,
    @ModelProperty(name = "CustomDateFormat") override val customDateFormat: String,
    @ModelProperty(name = "Type") override val `type`: ModelSearchFieldType,
    @ModelProperty(name = "DefaultValue") override val defaultValue: String,
    container: LazyContainer
) extends ModelSearchField
