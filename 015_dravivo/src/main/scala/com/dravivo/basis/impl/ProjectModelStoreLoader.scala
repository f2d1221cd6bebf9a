/*
 * Declares how a project model is loaded into a store, and turns a loaded project's security and
 * model settings documents into configuration parameters keyed by name.
 */
package com.dravivo.basis.impl

import com.dravivo.modelstorage.{ModelClassRegistry, ProjectModelStore}
import com.dravivo.extensions.settings.ModelProjectSettingsExtension
import com.dravivo.model.projects.ModelProject
import com.dravivo.model.security.{ModelProjectSecurity, ModelSecurityLevel}
import com.dravivo.model.settings.ModelProjectSettings

import java.util.HashMap

trait ProjectModelStoreLoader {
  def load(
    projectModelStore: ProjectModelStore,
    modelClassRegistry: ModelClassRegistry,
    runtimeVersion: String
  ): Unit

  def getConfigurationParams(project: ModelProject): java.util.Map[String, AnyRef] = {
    val modelSettings = project.getDocument(classOf[ModelProjectSettings]).asInstanceOf[ModelProjectSettingsExtension].modelSettings
    val security      = project.getDocument(classOf[ModelProjectSecurity])

    // With security level CHECKNOTHING, the guest role is replaced by the admin role and guest
    // login is forced on, whatever enableGuestAccess says.
    val checkNothing = security.securityLevel == ModelSecurityLevel.CHECKNOTHING

    val params: HashMap[String, AnyRef] = new HashMap()
    params.put("AdminUserName", security.adminUserName)
    params.put("GuestUserRoleName", if (checkNothing) security.adminUserRoleName else security.guestUserRoleName)
    params.put("AdminUserRoleName", security.adminUserRoleName)
    params.put("EnableGuestLogin", Boolean.box(checkNothing || security.enableGuestAccess))
    // HashAlgorithm holds a Scala tuple of the algorithm and the boxed bcrypt cost, not a single
    // value.
    params.put("HashAlgorithm", (modelSettings.runtimeHashAlgorithm, Int.box(modelSettings.bcryptCost)))
    params
  }

}
