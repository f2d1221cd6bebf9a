/*
 * Holds the mutable metadata for one association between a parent and a child MetaObject. It is
 * filled in through setters and read back through the interface getters. Optional fields are kept
 * as Option, so a null passed to a setter is stored as empty and the getter returns null again.
 * hasMetaDataAccess decides visibility in a fixed order: sudo contexts pass, associations whose
 * parent is named "System.User" consult the UserPermissions lists, and all others need a role
 * shared with allowedRoles.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import java.util
import java.util.UUID

import com.dravivo.basis.conf.UserPermissions
import com.dravivo.model.domainmodels.ModelNavigability
import com.dravivo.objectmanagement.meta.metamodel.IMetaAssociationExt
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType, DeleteBehaviourChild, DeleteBehaviourParent}

class MetaAssociation extends IMetaAssociationExt {

  /**
   * Roles build up across addAllowedRoles calls, and duplicates collapse because this is a set.
   * While it is empty, non-sudo users fail the role check for associations whose parent is not
   * System.User.
   */
  private val allowedRoles = new util.HashSet[String]()

  private var modelGUID: Option[UUID] = Option.empty
  private var name: Option[String] = Option.empty
  private var parent: Option[MetaObject] = Option.empty
  private var child: Option[MetaObject] = Option.empty
  private var deleteBehaviourParent: Option[DeleteBehaviourParent] = Option.empty
  private var i18nDeleteBehaviourParentMessageKey: Option[String] = Option.empty
  private var deleteBehaviourChild: Option[DeleteBehaviourChild] = Option.empty
  private var i18nDeleteBehaviourChildMessageKey: Option[String] = Option.empty
  private var associationType: Option[AssociationType] = Option.empty
  private var owner: Option[AssociationOwner] = Option.empty
  /**
   * All four flags default to true, so an association that is never configured counts as creatable
   * and updatable from both sides.
   */
  private var creatableFromParent: Boolean = true
  private var creatableFromChild: Boolean = true
  private var updatableFromParent: Boolean = true
  private var updatableFromChild: Boolean = true

  private var navigability: ModelNavigability = ModelNavigability.BOTHDIRECTIONS

  override def getChild(): MetaObject = child.orNull

  override def getName(): String = name.orNull

  override def getOwner(): AssociationOwner = owner.orNull

  override def getParent(): MetaObject = parent.orNull

  override def getType(): AssociationType = associationType.orNull

  override def getDeleteBehaviourChild(): DeleteBehaviourChild = deleteBehaviourChild.orNull

  override def getDeleteBehaviourParent(): DeleteBehaviourParent = deleteBehaviourParent.orNull

  override def getDeleteBehaviourParentMessageKey(): String = i18nDeleteBehaviourParentMessageKey.orNull

  override def getDeleteBehaviourChildMessageKey(): String = i18nDeleteBehaviourChildMessageKey.orNull

  override def hasMetaDataAccess(context: IContext): Boolean = {
    // Sudo is checked first, so neither the parent name nor the session roles are looked at for
    // sudo contexts.
    if (context.isSudo) {
      true
    } else if (parent.exists(m => m.getName == "System.User")) {
      // Associations from System.User are only readable as allowed by the configured meta data access lists.
      hasUserAccess(context)
    } else {
      // Grants access when the sets share at least one role. For example, allowed {Editor} and
      // session {Editor, Viewer} are not disjoint, so the result is true.
      !util.Collections.disjoint(allowedRoles, context.getSession.getUserRolesNames)
    }
  }

  def getCreatableFromParent: Boolean = creatableFromParent

  def getCreatableFromChild: Boolean = creatableFromChild

  def getUpdatableFromParent: Boolean = updatableFromParent

  def getUpdatableFromChild: Boolean = updatableFromChild

  override def getModelGUID(): UUID = modelGUID.orNull

  override def getNavigability: ModelNavigability = navigability

  /**
   * A side is writable if either flag allows it. For example, creatable false and updatable true
   * gives true, and only both false gives false.
   */
  def getWritableFromParent: Boolean = creatableFromParent || updatableFromParent

  def getWritableFromChild: Boolean = creatableFromChild || updatableFromChild

  def setChild(maybeChild: MetaObject): Unit = child = Option.apply(maybeChild)

  def setName(maybeName: String): Unit = name = Option.apply(maybeName)

  def setOwner(maybeOwner: AssociationOwner): Unit = owner = Option.apply(maybeOwner)

  def setParent(maybeParent: MetaObject): Unit = parent = Option.apply(maybeParent)

  def setType(maybeType: AssociationType): Unit = associationType = Option.apply(maybeType)

  def setCreatableFromParent(creatable: Boolean): Unit = creatableFromParent = creatable

  def setCreatableFromChild(creatable: Boolean): Unit = creatableFromChild = creatable

  def setUpdatableFromParent(updatable: Boolean): Unit = updatableFromParent = updatable

  def setUpdatableFromChild(updatable: Boolean): Unit = updatableFromChild = updatable

  def setDeleteBehaviourParent(behaviour: DeleteBehaviourParent): Unit = deleteBehaviourParent = Option.apply(behaviour)

  def setDeleteBehaviourChild(behaviour: DeleteBehaviourChild): Unit = deleteBehaviourChild = Option.apply(behaviour)

  def setI18NDeleteBehaviourParentMessageKey(messageKey: String): Unit = i18nDeleteBehaviourParentMessageKey = Option.apply(messageKey)

  def setI18NDeleteBehaviourChildMessageKey(messageKey: String): Unit = i18nDeleteBehaviourChildMessageKey = Option.apply(messageKey)

  def addAllowedRoles(roles: util.Collection[String]): Unit = allowedRoles.addAll(roles)

  def setModelGUID(guid: UUID) = modelGUID = Some(guid)

  def setNavigability(navigability: ModelNavigability): Unit = this.navigability = navigability

  /**
   * Returns null when no name has been set, just like getName.
   */
  override def toString(): String = name.orNull

  private def hasUserAccess(context: IContext): Boolean = {
    // Because && binds tighter than ||, this reads as (isAdmin and the name is in the admin list)
    // or (the name is in the other-roles list). Names in the other-roles list are therefore
    // readable by any user, admin or not.
    val isAdmin = context.getSession.getUserRolesNames.contains(context.getSystemConfiguration.getAdminUserRoleName)
    isAdmin && UserPermissions.adminRoleMetaDataAccess.contains(getName) ||
      UserPermissions.otherRolesMetaDataAccess.contains(getName)
  }
}
