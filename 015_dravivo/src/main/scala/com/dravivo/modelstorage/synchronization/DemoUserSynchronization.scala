/*
 * Creates or refreshes the records for the configured demo users, and only when the instance is in
 * development and demo users are enabled. For each demo user, the user is looked up by name or
 * created, then its password and user roles are overwritten from the model and the user is
 * committed. Every query, write, delete and commit uses the one system context created when the
 * object is constructed.
 */
package com.dravivo.modelstorage.synchronization

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.model.security.ModelDemoUser
import com.dravivo.modelstorage.time.TimeZoneSettings
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.jdk.CollectionConverters._

class DemoUserSynchronization(isInDevelopment: Boolean, demoUsersEnabled: Boolean, component: LocalComponent, timeZoneSettings: TimeZoneSettings) {

  val core = component.core
  val systemContext: Context = core.createSystemContext
  /** Synchronizes database user records with the user model, creates user records for the demo users. */
  def synchronize(demoUsers: List[ModelDemoUser]): Unit = {
    if (isInDevelopment && demoUsersEnabled) {
      demoUsers.foreach(doSynchronize)
    }
  }

  private[synchronization] def doSynchronize(modelDemoUser: ModelDemoUser) = {
    // The default time zone is looked up again for each demo user, but it is applied only when a
    // new user record is instantiated; existing users keep their time zone.
    val defaultTimeZoneObject = timeZoneSettings.findDefaultTimeZoneObject(systemContext, core)
    val demoUser = getOrCreateDemoUser(modelDemoUser, defaultTimeZoneObject)
    // update/override it with the latest configuration
    demoUser.setValue(systemContext, "Password", modelDemoUser.password)
    // Each entry of userRoles is matched against the Name of a System.UserRole through a query,
    // and the id of the first result is stored.
    val userRoleIds = modelDemoUser.userRoles.map { userId =>
      core.createXPathQuery("//System.UserRole[Name=$userId]").setVariable("userId", userId).execute(systemContext).get(0).getId
    }.asJava

    demoUser.setValue(systemContext, "System.UserRoles", userRoleIds)
    // This commit is what persists a user newly built by newDemoUser, since neither newDemoUser
    // nor getOrCreateDemoUser commits.
    core.commit(systemContext, demoUser);
  }

  private def newDemoUser(modelDemoUser: ModelDemoUser, defaultTimeZoneObject: Option[IDravivoObject]) = {
    val user = core.instantiate(systemContext, modelDemoUser.entity)
    user.setValue(systemContext, "Name", modelDemoUser.userName)
    // When no default time zone object is found, the time zone reference is set to null.
    user.setValue(systemContext, "System.User_TimeZone", defaultTimeZoneObject.map(_.getId).orNull)
    user
  }

  /**
   * Returns the single user whose Name matches. Two or more matches raise an exception and none
   * yields a new instance. If exactly one exists but its type differs from the model entity, it is
   * deleted and a fresh instance of the model entity is returned.
   */
  private def getOrCreateDemoUser(modelDemoUser: ModelDemoUser, defaultTimeZoneObject: Option[IDravivoObject]) = {
    val demoUsersForName = core.createXPathQuery("//System.User[Name=$username]").setVariable("username", modelDemoUser.userName).execute(systemContext)
    if (demoUsersForName.size > 1) {
      throw new DravivoRuntimeException(s"Found multiple user instances for user '${modelDemoUser.userName}'")
    } else if (demoUsersForName.size == 0) {
      newDemoUser(modelDemoUser, defaultTimeZoneObject)
    } else {
      val existingDemoUser = demoUsersForName.get(0)
      val existingType = existingDemoUser.getType
      if (existingType == modelDemoUser.entity) {
        existingDemoUser;
      } else {
        core.getLogger("Core").warn(s"""Demo user '${modelDemoUser.userName}' with entity '${modelDemoUser.entity}' differs from the existing demo
                   | user instance entity '${existingDemoUser.getType}'. Deleting existing demo user and creating a fresh instance with
                   | the new type.""".stripMargin);
        core.delete(systemContext, existingDemoUser);
        newDemoUser(modelDemoUser, defaultTimeZoneObject)
      }
    }
  }


}
