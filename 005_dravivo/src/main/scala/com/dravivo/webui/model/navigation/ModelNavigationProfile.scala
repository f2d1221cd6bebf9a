/*
 * Holds one navigation profile as an immutable case class whose fields carry ModelProperty names,
 * and builds it from ModelData through the companion's three-argument apply. That apply reads each
 * field by the same name its annotation gives, so both must change together; some names differ
 * from the field name, such as HomeItems for roleBasedHomePages and OfflineEntityConfigsRuntime
 * for offlineEntityConfigs.
 */
package com.dravivo.webui.model.navigation
import java.util.UUID

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{LazyContainer, ModelProperty, ModelData}
import com.dravivo.webui.model.forms.ModelPageSettings
import scala.collection.immutable.IndexedSeq

/**
 * id and container have no ModelProperty, so they come from the caller rather than from the data.
 */
case class ModelNavigationProfile(
    id: UUID,
    @ModelProperty(name = "Kind") kind: ModelProfileKind,
    @ModelProperty(name = "HomePage") homePage: ModelHomePage,
    @ModelProperty(name = "HomeItems", elementType = classOf[ModelRoleBasedHomePage]) roleBasedHomePages: IndexedSeq[ModelRoleBasedHomePage],
    @ModelProperty(name = "AppTitle") appTitle: ModelText,
    @ModelProperty(name = "AppIcon") appIcon: Option[String],
    @ModelProperty(name = "LoginPageSettings") loginPageSettings: ModelPageSettings,
    @ModelProperty(name = "ProgressiveWebAppSettings") progressiveWebAppSettings: Option[ModelProgressiveWebAppSettings],
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "IsOffline") isOffline: Boolean,
    @ModelProperty(name = "OfflineEntityConfigsRuntime", elementType = classOf[ModelOfflineEntityConfig]) offlineEntityConfigs: IndexedSeq[ModelOfflineEntityConfig],
    container: LazyContainer)
  extends ModelNavigationProfileBase

object ModelNavigationProfile {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelNavigationProfile = {
    // Twelve arguments resolve to the case class's own apply, not this one; their order must match
    // the constructor's field order.
    ModelNavigationProfile(
      id,
      data[ModelProfileKind]("Kind"),
      data[ModelHomePage]("HomePage"),
      data[IndexedSeq[ModelRoleBasedHomePage]]("HomeItems"),
      data[ModelText]("AppTitle"),
      data[Option[String]]("AppIcon"),
      data[ModelPageSettings]("LoginPageSettings"),
      data[Option[ModelProgressiveWebAppSettings]]("ProgressiveWebAppSettings"),
      data[String]("Name"),
      data[Boolean]("IsOffline"),
      data[IndexedSeq[ModelOfflineEntityConfig]]("OfflineEntityConfigsRuntime"),
      container)
  }
}
