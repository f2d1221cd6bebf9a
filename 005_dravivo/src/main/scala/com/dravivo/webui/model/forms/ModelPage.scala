/*
 * Builds a model page definition from stored model data. The companion's factory reads each named
 * entry out of a ModelData and passes the values, along with the page's id and its LazyContainer,
 * into the case class constructor. The keys it reads are the same names the ModelProperty
 * annotations put on the fields, so the two lists describe one mapping from storage keys to typed
 * fields.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.model.texts.ModelText
import com.dravivo.model.url.ModelUrlSegment
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelPage {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPage =
    // Arguments are positional, so each key must stay in the constructor's order. Swapping
    // "PopupWidth" and "PopupHeight", or any two of the String entries such as "Url" and "Name",
    // would still compile but fill the wrong field.
    new ModelPage(id,
      data("Parameters"),
      data("Title"),
      data("ModelerAllowedUserRoles"),
      data("PopupWidth"),
      data("PopupHeight"),
      data("PopupResizable"),
      data("Url"),
      data("UrlSegments"),
      data("Name"),
      data("QualifiedName"), container)
}

case class ModelPage(id: UUID,
                     @ModelProperty(name = "Parameters", elementType = classOf[ModelPageParameter])
                     parameters: IndexedSeq[ModelPageParameter],
                     @ModelProperty(name = "Title")
                     title: ModelText,
                     @ModelProperty(name = "ModelerAllowedUserRoles", elementType = classOf[String])
                     allowedUserRoles: IndexedSeq[String],
                     @ModelProperty(name = "PopupWidth")
                     popupWidth: Int,
                     @ModelProperty(name = "PopupHeight")
                     popupHeight: Int,
                     @ModelProperty(name = "PopupResizable")
                     popupResizable: Boolean,
                     @ModelProperty(name = "Url")
                     url: String,
                     @ModelProperty(name = "UrlSegments", elementType = classOf[ModelUrlSegment])
                     urlSegments: IndexedSeq[ModelUrlSegment],
                     @ModelProperty(name = "Name")
                     name: String,
                     @ModelProperty(name = "QualifiedName")
                     qualifiedName: String,
                     container: LazyContainer)
  extends ModelFormBase
