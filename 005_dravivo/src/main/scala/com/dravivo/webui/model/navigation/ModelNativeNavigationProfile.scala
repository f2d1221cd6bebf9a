/*
 * Builds an immutable native navigation profile from a ModelData record. The companion's apply
 * reads each property by string key as the expected type, then passes the values, the id and the
 * LazyContainer to the case class. The same keys appear in the constructor's @ModelProperty
 * annotations, so the factory and the annotations must change together.
 */
package com.dravivo.webui.model.navigation

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelNativeNavigationProfile {
  /**
   * Values are passed by position, so their order must match the constructor; swapping the Boolean
   * reads would still compile.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelNativeNavigationProfile(
      id,
      data[ModelNativeHomePage]("NativeHomePage"),
      data[IndexedSeq[ModelRoleBasedNativeHomePage]]("RoleBasedNativeHomePages"),
      data[Boolean]("OtaEnabled"),
      data[Boolean]("LoggingEnabled"),
      data[String]("Name"),
      data[Boolean]("IsOffline"),
      data[IndexedSeq[ModelOfflineEntityConfig]]("OfflineEntityConfigsRuntime"),
      container)
  }
}

/**
 * offlineEntityConfigs is stored under OfflineEntityConfigsRuntime rather than its field name, and
 * elementType names each IndexedSeq's element class, which erasure hides at runtime.
 */
case class ModelNativeNavigationProfile(id: UUID,
                                        @ModelProperty(name = "NativeHomePage") nativeHomePage: ModelNativeHomePage,
                                        @ModelProperty(name = "RoleBasedNativeHomePages", elementType = classOf[ModelRoleBasedNativeHomePage]) roleBasedNativeHomePages: IndexedSeq[ModelRoleBasedNativeHomePage],
                                        @ModelProperty(name = "OtaEnabled") otaEnabled: Boolean,
                                        @ModelProperty(name = "LoggingEnabled") loggingEnabled: Boolean,
                                        @ModelProperty(name = "Name") name: String,
                                        @ModelProperty(name = "IsOffline") isOffline: Boolean,
                                        @ModelProperty(name = "OfflineEntityConfigsRuntime", elementType = classOf[ModelOfflineEntityConfig]) offlineEntityConfigs: IndexedSeq[ModelOfflineEntityConfig],
                                        container: LazyContainer) extends ModelNavigationProfileBase {
}
