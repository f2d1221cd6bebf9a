/*
 * Collects the names of a user's own roles and of every role those roles may grant. Role ids are
 * resolved through the session manager, and all reads use a sudo clone of the given context.
 * Missing attributes count as empty, so a user with no roles yields two empty sets.
 */
package com.dravivo.basis.session

import com.dravivo.implicits._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import scala.collection.mutable

case class RoleNames(roleNames: Set[String], grantableRoleNames: Set[String])

object RoleNames {
  def of(user: IDravivoObject, context: IContext, sessionManager: SessionManager): RoleNames = {
    // The sudo clone is the implicit context picked up by the getTyped reads below.
    implicit val sudoContext: IContext = context.createSudoClone
    val userRolesOfThisUser: Seq[IDravivoObject] = user
      .getTyped[Seq[IDravivoIdentifier]]("System.UserRoles")
      .getOrElse(Seq.empty)
      .map(sessionManager.getUserRole)

    val userRoleNames = mutable.Set.empty[String]
    val grantableRoleNames = mutable.Set.empty[String]

    // Because the names are added to sets, a role reached twice, such as one grantable by two
    // roles, is listed only once.
    userRolesOfThisUser.foreach { userRole =>
      userRole
        .getTyped[String]("Name")
        .foreach(userRoleNames.add)

      userRole
        .getTyped[Seq[IDravivoIdentifier]]("System.grantableRoles")
        .foreach(
          _.map { grantableRoleId =>
              grantableRoleId -> sessionManager.getUserRole(grantableRoleId)
            }
            .foreach { case (grantableRoleId, userRole) =>
              // A grantable role without a Name attribute is skipped silently.
              userRole
                .getTyped[String]("Name")
                .foreach(grantableRoleNames.add)
            }
        )
    }

    RoleNames(userRoleNames.toSet, grantableRoleNames.toSet)
  }
}
