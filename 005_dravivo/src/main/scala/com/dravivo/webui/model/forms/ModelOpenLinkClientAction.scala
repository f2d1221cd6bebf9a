/*
 * Builds an open-link client action from model data, reading its LinkType and Address properties
 * by key alongside the id and container.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelOpenLinkClientAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelOpenLinkClientAction(
    id = id,
    container = container,
    linkType = data[ModelLinkType]("LinkType"),
    address = data[ModelStaticOrDynamicString]("Address")
    )
}

case class ModelOpenLinkClientAction(id: UUID,
                                     @ModelProperty(name = "LinkType") linkType: ModelLinkType,
                                     @ModelProperty(name = "Address") address: ModelStaticOrDynamicString,
                                     container: LazyContainer) extends ModelClientAction
