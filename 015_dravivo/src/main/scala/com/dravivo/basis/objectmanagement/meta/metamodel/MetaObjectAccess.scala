/*
 * Holds one access rule for a meta object: create and delete flags, an XPath constraint, allowed
 * user roles, and two name sets that decide read and write access per member. The companion builds
 * it with empty member sets. Callers fill those sets through the add methods, and only then can
 * the provides queries answer true.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import java.util
import java.util.UUID

import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess

object MetaObjectAccess {
  def apply(id: UUID, allowCreate: Boolean, allowDelete: Boolean, xpathConstraint: Option[String], allowedUserRoles: util.List[String]): MetaObjectAccess = {
    // An absent constraint is stored as an empty string, so the getter never yields null for
    // objects built here.
    new MetaObjectAccess(allowCreate, allowDelete, xpathConstraint.getOrElse(""), allowedUserRoles, new util.HashSet[String], new util.HashSet[String])(id)
  }
}

/**
 * Because id sits in a second parameter list, case-class equality and hashCode ignore it, so two
 * rules with equal settings compare equal even when their ids differ.
 */
case class MetaObjectAccess(private val allowCreate: Boolean, private val allowDelete: Boolean, private val xpathConstraint: String,
                            private val allowedUserRoles: util.List[String], private val readAccessMembers: util.Set[String], private val writeAccessMembers:  util.Set[String])(id: UUID) extends IMetaObjectAccess {
  /**
   * The getter hands out this set by reference. After setIdsOfSameXPathConstraints swaps in a new
   * set, later adds go into the caller's supplied set.
   */
  private var idsOfSameXPathConstraints: util.Set[UUID] = new util.HashSet[UUID]
  override def getId(): UUID = id
  override def isAllowCreate(): Boolean = allowCreate

  override def isAllowDelete(): Boolean = allowDelete

  override def getXpathConstraint(): String = xpathConstraint

  override def getAllowedUserRoles(): util.List[String] = allowedUserRoles

  def addReadAccessMember(memberName: String): Unit = readAccessMembers.add(memberName)

  def addWriteAccessMember(memberName: String): Unit = writeAccessMembers.add(memberName)

  override def getReadAccessMembers(): util.Set[String] = readAccessMembers

  override def getWriteAccessMembers(): util.Set[String] = writeAccessMembers

  override def providesReadAccess(memberName: String): Boolean = readAccessMembers.contains(memberName)

  override def providesWriteAccess(memberName: String): Boolean = writeAccessMembers.contains(memberName)

  override def getIdsOfSameXPathConstraints(): util.Set[UUID] = idsOfSameXPathConstraints

  def addMetaObjectAccessWithSameXPathConstraint(id: UUID): Unit = idsOfSameXPathConstraints.add(id)

  def setIdsOfSameXPathConstraints(ids: util.Set[UUID]): Unit = this.idsOfSameXPathConstraints = ids
}
