/*
 * Keeps the stored admin-username system property in step with the configured admin user name,
 * renaming the existing user record when the two differ. migrate reads both names, asks
 * doesUserExists whether the configured name is already taken, and acts on the four possible
 * combinations. Only a rename or an already-present user updates the property. Any non-fatal
 * failure, including the exceptions the helpers throw, ends as a logged warning. All queries and
 * the commit share one system context created at construction.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.action.admin.MxAdminMigrator.MxAdminUserNameProperty
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.SystemPropertyManager
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.util.control.NonFatal

class MxAdminMigrator(core: InternalCore, systemPropertyManager: SystemPropertyManager) {
  private val logger: ILogNode = core.getLogger("Core")
  private val context: IContext = core.createSystemContext

  def migrate(): Unit = {
    try {
      val modelAdminUserName = core.getConfiguration.getAdminUserName
      // The trailing .get makes a failed property read throw, which the catch below turns into a
      // warning.
      val mxAdminUserName = systemPropertyManager.get(MxAdminUserNameProperty).get

      // A property equal to the configured name means nothing to do; an unset property (None)
      // still goes on to the match.
      if (!mxAdminUserName.contains(modelAdminUserName)) {
        (mxAdminUserName, doesUserExists(modelAdminUserName)) match {
          // Example: property "MxAdmin", configured "Admin", no "Admin" user yet, so the old
          // record is renamed and the property then records "Admin".
          case (Some(oldName), false) =>
            renameUser(fromUsername = oldName, toUsername = modelAdminUserName)
            systemPropertyManager.set(MxAdminUserNameProperty, Some(modelAdminUserName)).get
            logger.debug(s"Renamed admin '$oldName' to '$modelAdminUserName'")
          case (None, true) =>
            systemPropertyManager.set(MxAdminUserNameProperty, Some(modelAdminUserName)).get
            logger.debug(s"Admin exists as '$modelAdminUserName'")
          // Both names are taken, so neither the user nor the property is touched.
          case (Some(oldName), true) =>
            logger.warn(s"Tried to rename MxAdmin from '$oldName' to '$modelAdminUserName', but a user by this name already exists!")
          case (None, false) =>
            logger.warn(s"MxAdmin user with username '$modelAdminUserName' does not exist!")
        }
      }
    } catch {
      case NonFatal(e) =>
        logger.warn(e.getMessage)
    }
  }

  /**
   * The COUNT query must give exactly one row; a count above one throws, so the result is true
   * only for exactly one matching user.
   */
  private[admin] def doesUserExists(username: String): Boolean = {
    val request = core.createOQLTextGetRequest()
    val params = request.createParameterMap()
    request.setQuery("SELECT COUNT(*) FROM System.User WHERE Name = $username")
    params.put("username", username)
    request.setParameters(params)
    val table: DataTable = core.retrieveOQLDataTable(this.context, request)
    if (table.getRowCount != 1L) {
      throw new Exception(s"Failed to check if '$username' already exists")
    }
    val row = table.getRows.get(0)
    val count = row.getValue(this.context, 0).asInstanceOf[Long]
    if (count > 1) {
      throw new Exception(s"Multiple users with username '$username' found")
    }
    count == 1L
  }

  /**
   * Exactly one user must carry the old name; the new Name is committed right away in the shared
   * context.
   */
  private def renameUser(fromUsername: String, toUsername: String): Unit = {
    val objects = core.createXPathQuery("//System.User[Name = $username]")
      .setVariable("username", fromUsername)
      .execute(this.context)
    if (objects.size() == 0) {
      throw new Exception(s"Tried to rename user from '$fromUsername' to '$toUsername', but no user by that name exists!")
    } else if (objects.size() > 1) {
      throw new Exception(s"Tried to rename user from '$fromUsername' to '$toUsername', but multiple users by that name exist!")
    }
    val user: IDravivoObject = objects.get(0)
    user.setValue(this.context, "Name", toUsername)
    core.commit(this.context, user)
  }
}

object MxAdminMigrator {
  private[admin] val MxAdminUserNameProperty = "MxAdminUserName"
}
