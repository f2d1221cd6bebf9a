/*
 * Builds the navigation document, a ModelProjectDocument, from a ModelData record. The companion's
 * apply reads the profiles, the custom widget module names, the plugin widget names and the grids
 * by key, then passes them with the id and LazyContainer to the case class.
 */
package com.dravivo.webui.model.navigation

import java.util.UUID

import com.dravivo.model.projects.ModelProjectDocument
import com.dravivo.modelstorage.{ModelData, ModelProperty, LazyContainer}
import com.dravivo.webui.model.forms.ModelGrid

object ModelNavigationDocument {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelNavigationDocument(id,
      data[IndexedSeq[ModelNavigationProfileBase]]("Profiles"),
      data[IndexedSeq[String]]("CustomWidgetModules"),
      data[IndexedSeq[String]]("PluginWidgets"),
      data[IndexedSeq[ModelGrid]]("Grids"),
      container)
  }
}

/**
 * Profiles is typed by the base ModelNavigationProfileBase, so one list can hold subclasses such
 * as ModelNativeNavigationProfile side by side.
 */
case class ModelNavigationDocument(id: UUID,
                                   @ModelProperty(name = "Profiles", elementType = classOf[ModelNavigationProfileBase]) profiles: IndexedSeq[ModelNavigationProfileBase],
                                   @ModelProperty(name = "CustomWidgetModules", elementType = classOf[String]) customWidgetModules: IndexedSeq[String],
                                   @ModelProperty(name = "PluginWidgets", elementType = classOf[String]) pluginWidgets: IndexedSeq[String],
                                   @ModelProperty(name = "Grids", elementType = classOf[ModelGrid]) grids: IndexedSeq[ModelGrid],
                                   container: LazyContainer) extends ModelProjectDocument {
}
