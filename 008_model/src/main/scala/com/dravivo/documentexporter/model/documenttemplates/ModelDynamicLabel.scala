/*
 * Builds a dynamic-label widget description from stored model data. The companion apply reads five
 * typed values from a ModelData and passes them, with the id and container, to the case class,
 * which is an attribute widget.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.webui.model.forms.ModelFormattingInfo

object ModelDynamicLabel {
  /**
   * The "RenderHTML" key fills the field renderXHTML. Each field's annotation names the same key
   * that apply reads, so a key change belongs in both places.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDynamicLabel = ModelDynamicLabel(
    id,
    data[ModelStyle]("Style"),
    data[Boolean]("RenderHTML"),
    data[ModelFormattingInfo]("FormattingInfo"),
    data[String]("AttributePath"),
    data[String]("Name"),
    container
  )
}

case class ModelDynamicLabel(
                              id: UUID,
                              @ModelProperty(name = "Style") style: ModelStyle,
                              @ModelProperty(name = "RenderHTML") renderXHTML: Boolean,
                              @ModelProperty(name = "FormattingInfo") formattingInfo: ModelFormattingInfo,
                              @ModelProperty(name = "AttributePath") attributePath: String,
                              @ModelProperty(name = "Name") name: String,
                              container: LazyContainer
                            ) extends ModelAttributeWidget
