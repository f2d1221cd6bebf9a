/*
 * Keeps a reference-set member of an object as a Java list of identifiers, mirrored by an
 * immutable Scala set and by running sets of added and removed ids. Each write goes through the
 * five-argument setValue, or through removeValues when referenced objects are deleted. Both paths
 * update the added/removed bookkeeping and, when the association is owned by both sides, push the
 * same change into the same-named member of every object on the other end. changes reports either
 * those deltas or the full set, depending on the object's state, and moving to UNCHANGED clears
 * the deltas.
 */
package com.dravivo.basis.objectmanagement.member

import java.{util => ju}

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement._
import com.dravivo.basis.util.ReferenceUtil
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.core.objectmanagement.member.{DravivoObjectReferenceSet, DravivoObjectReferenceSetExt}
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationOwner

import scala.jdk.CollectionConverters._

class DravivoObjectReferenceSetImpl private (
    memberInit: MemberInit[ju.List[IDravivoIdentifier]],
    val modelReference: IMetaAssociation,
    val referenceType: String,
    accessibilityChecker: AccessibilityChecker,
    updateOriginalValuesReferringToDeletedObjects: Boolean
) extends DravivoObjectMemberImpl[ju.List[IDravivoIdentifier]](memberInit) with DravivoObjectReferenceSetExt with DravivoObjectReferencingMember {

  require(referenceType != null, "Reference type should not be null.")

  // Both start as empty lists so that setOriginalValue and withParent, which copy these lists,
  // have a list to copy before any value is set.
  value = new ju.ArrayList[IDravivoIdentifier]
  originalValue = new ju.ArrayList[IDravivoIdentifier]

  def this(
      modelReference: IMetaAssociation,
      referenceType: String,
      accessibilityChecker: AccessibilityChecker,
      updateOriginalValuesReferringToDeletedObjects: Boolean
  ) = {
    this(
      new MemberInit[ju.List[IDravivoIdentifier]](modelReference.getName()),
      modelReference,
      referenceType,
      accessibilityChecker,
      updateOriginalValuesReferringToDeletedObjects
    )

  }

  /**
   * Mirrors value as a set for diffing and membership tests; every method in this class that
   * writes value also writes this field.
   */
  private var valueAsSet: Set[IDravivoIdentifier] = Set()

  override def addValue(context: IContext, valueToAdd: IDravivoIdentifier): Unit = {
    // Adding an id that is already present yields the same set, so setValue finds nothing newly
    // added.
    setValue(context, (valueAsSet + valueToAdd), true, false, false)
  }

  override def getValue(context: IContext): ju.List[IDravivoIdentifier] = {
    // Returns a copy, so a caller changing the list does not alter the stored value.
    new ju.ArrayList[IDravivoIdentifier](super.getValue(context))
  }

  override def removeValue(context: IContext, valueToRemove: IDravivoIdentifier): Unit = {
    setValue(context, (valueAsSet - valueToRemove), true, false, false)
  }

  /**
   * Ids added and removed since the member was last set UNCHANGED. Each update takes an id out of
   * the opposite set, so an id sits in at most one of them.
   */
  val addedIds: scala.collection.mutable.Set[IDravivoIdentifier] =
    scala.collection.mutable.Set()
  val removedIds: scala.collection.mutable.Set[IDravivoIdentifier] =
    scala.collection.mutable.Set()

  override def changes: DravivoObjectReferenceSetExt.RefSetChanges = {
    // NORMAL objects report only the deltas. INSTANTIATED or AUTOCOMMITTED objects report the
    // whole current set.
    getMxObject.getState match {
      case ObjectState.NORMAL =>
        new DravivoObjectReferenceSetExt.Differences(addedIds, removedIds)
      case ObjectState.INSTANTIATED | ObjectState.AUTOCOMMITTED =>
        new DravivoObjectReferenceSetExt.NewValues(valueAsSet)
    }
  }

  override def setInitialValue(
      value: ju.List[IDravivoIdentifier]
  ): Unit = {
    // A null list is treated as empty: valueAsSet becomes Set() and the superclass gets a new
    // empty ArrayList. The delta sets are not touched.
    val valueToSet: Option[ju.List[IDravivoIdentifier]] = Option(value)

    valueAsSet = valueToSet.map(_.asScala.toSet).getOrElse(Set())

    super.setInitialValue(
      valueToSet.getOrElse(new ju.ArrayList[IDravivoIdentifier]())
    )
  }

  override def setOriginalValue(): Unit = {
    originalValue = new ju.ArrayList[IDravivoIdentifier](value)
  }

  override def setValue(
      context: IContext,
      valueToSet: ju.List[IDravivoIdentifier],
      performValidation: Boolean
  ): Unit = {
    // Converting to a set collapses duplicate ids and drops the list order.
    setValue(
      context,
      valueToSet.asScala.toSet,
      performValidation,
      false,
      false
    )
  }

  def setValue(
      context: IContext,
      valueToSet: ju.Set[IDravivoIdentifier],
      performValidation: java.lang.Boolean
  ): Unit = {
    setValue(
      context,
      valueToSet.asScala.toSet,
      performValidation,
      false,
      false
    )
  }

  private val isUserRoleRef = modelReference.getName() == "System.UserRoles"

  /**
   * All checks run before any field changes, so a failed require or security check leaves the
   * member as it was. For example, current {A,B} and new {B,C} give newlyAddedIds {C} and
   * newlyRemovedIds {A}.
   */
  def setValue(
      context: IContext,
      valueToSet: Set[IDravivoIdentifier],
      performValidation: Boolean,
      assumeAccessForNonExistingObjects: Boolean,
      forceStrict: Boolean
  ): Unit = {
    require(
      valueToSet != null && !valueToSet.contains(null),
      "Reference values can't be null."
    )
    // Each id's object type must be a subclass of referenceType according to the component core.
    require(
      valueToSet.forall(id =>
        getComponent.core.isSubClassOf(referenceType, id.getObjectType)
      ),
      "Reference values should be of type '%s'".format(referenceType)
    )

    val newlyAddedIds = valueToSet -- this.valueAsSet
    val newlyRemovedIds = this.valueAsSet -- valueToSet

    // Accessibility is checked only for the newly added ids, but the user-role check inside uses
    // the whole new set.
    checkSecurity(
      context,
      valueToSet,
      newlyAddedIds,
      assumeAccessForNonExistingObjects
    )
    checkWriteAccess(context)

    this.addedIds ++= newlyAddedIds
    this.addedIds --= newlyRemovedIds
    this.removedIds ++= newlyRemovedIds
    this.removedIds --= newlyAddedIds

    if (isBoth()) {
      // The cast means a both-owned association needs the context to be a Context.
      val internalContext = context.asInstanceOf[Context]

      newlyAddedIds.foreach(
        setBothValue(internalContext, this.setBothAddedValue)
      )
      newlyRemovedIds.foreach(
        setBothValue(internalContext, this.setBothRemovedValue)
      )
    }
    // valueAsSet is updated before super.setValue, so the mirror already holds the new set when
    // the superclass stores the list.
    valueAsSet = valueToSet
    super.setValue(
      context,
      valueToSet.toBuffer.asJava,
      performValidation
    )
    // Every id in the new set is connected to this object's id, not only the newly added ones.
    valueAsSet.foreach(a => context.internalState.connect(a, getMxObject.getId))
  }

  /**
   * Sudo contexts skip all of these checks.
   */
  private def checkSecurity(
      context: IContext,
      valueToSet: Set[IDravivoIdentifier],
      valuesToCheck: Set[IDravivoIdentifier],
      assumeAccessForNonExistingObjects: Boolean
  ): Unit = if (!context.isSudo) {
    // The role's name is read through a sudo clone, so the lookup itself does not depend on the
    // caller's access.
    def userRoleName(userRoleId: IDravivoIdentifier): String = getComponent.sessionManager.getUserRole(userRoleId).getValue(context.createSudoClone, "Name").asInstanceOf[String]

    if (
      !accessibilityChecker.isAccessible(
        valuesToCheck,
        assumeAccessForNonExistingObjects
      )(context)
    ) {
      throw new SecurityRuntimeException(
        "Setting the values " + valueToSet.mkString(",") + " for reference set " + this.referenceType + " failed. " +
          "This is because one or more objects could not be found or accessed."
      )
    } else if (isUserRoleRef) {
      // Every role in the new set must be grantable by the session, including roles that were
      // already assigned.
      val userRoleNames = valueToSet.map(userRoleId => userRoleName(userRoleId))
      if (!context.getSession.getGrantableRoleNames.containsAll(userRoleNames.asJava)) {
        throw new SecurityRuntimeException("Write access denied for member 'System.UserRoles'.")
      }
    }
  }

  /**
   * Casts the counterpart member to this class and adds this object's id to it. The counterpart
   * must therefore be a DravivoObjectReferenceSetImpl.
   */
  private def setBothAddedValue(refSet: DravivoObjectReferenceSet): Unit = {
    refSet.asInstanceOf[DravivoObjectReferenceSetImpl].setBothAddedValue(getMxObject.getId)
  }

  private def setBothRemovedValue(refSet: DravivoObjectReferenceSet): Unit = {
    refSet
      .asInstanceOf[DravivoObjectReferenceSetImpl]
      .setBothRemovedValue(getMxObject.getId)
  }

  /**
   * Curried so that it can be passed to foreach. For each object found with the id, the function
   * is applied to that object's member with this member's name, and the context is told the object
   * changed.
   */
  private def setBothValue(
      context: Context,
      setBothValue: DravivoObjectReferenceSet => Unit
  )(
      mxObjectId: IDravivoIdentifier
  ): Unit = {
    ReferenceUtil.findObjectsWithId(context, mxObjectId).foreach { mxObject =>
      setBothValue(
        mxObject.getMember(context, getName).asInstanceOf[DravivoObjectReferenceSet]
      )
      context.internalState.onChange(mxObject)
    }
  }

  override def setState(state: IDravivoObjectMember.MemberState): Unit = {
    super.setState(state)
    // Clearing the deltas makes a NORMAL object report no changes until the next edit.
    if (state == IDravivoObjectMember.MemberState.UNCHANGED) {
      addedIds.clear()
      removedIds.clear()
    }
  }

  /**
   * Changes the counterpart's fields directly, with no checks, validation or connect, and
   * propagates no further, so a both-owned update does not echo back to this object.
   */
  private def setBothAddedValue(idToAdd: IDravivoIdentifier): Unit = {
    valueAsSet = valueAsSet + idToAdd
    value = valueAsSet.toBuffer.asJava
    removedIds -= idToAdd
    addedIds += idToAdd
    setMemberValueState(IDravivoObjectMember.MemberValueState.SET)
    setState(IDravivoObjectMember.MemberState.CHANGED)
  }

  private def setBothRemovedValue(idToRemove: IDravivoIdentifier): Unit = {
    valueAsSet = valueAsSet - idToRemove
    value = valueAsSet.toBuffer.asJava
    addedIds -= idToRemove
    removedIds += idToRemove
    setState(IDravivoObjectMember.MemberState.CHANGED)
  }

  /**
   * Looks at both the current set and the original list, so an id removed in this session still
   * counts. For example, originalValue [A] with valueAsSet {} returns true for {A}.
   */
  override def hasReferenceTo(
      sudoContext: IContext,
      ids: Set[IDravivoIdentifier]
  ): Boolean = {
    require(sudoContext.isSudo, "hasReferenceTo requires a sudo context")
    valueAsSet.intersect(ids).nonEmpty || originalValue.asScala.exists(
      ids.contains
    )
  }

  import java.util.stream.Collectors

  override def onDelete(
      sudoContext: IContext,
      ids: Set[IDravivoIdentifier]
  ): Unit = {
    require(sudoContext.isSudo, "onDelete requires a sudo context")
    // Only ids still in the current set are removed, and removal runs with validation on.
    val idsToRemove = valueAsSet intersect ids
    if (idsToRemove.nonEmpty) {
      removeValues(sudoContext, idsToRemove, performValidation = true)
    }
    val originalIdsToKeep = originalValue.stream
      .filter(!ids.contains(_))
      .collect(Collectors.toList[IDravivoIdentifier])
    // originalValue is replaced only when the flag is set and at least one original id referred to
    // a deleted object. The owning object is then marked as updated.
    if (updateOriginalValuesReferringToDeletedObjects && originalIdsToKeep.size != originalValue.size) {
      sudoContext.markAsUpdated(List(getMxObject.getId))
      originalValue = originalIdsToKeep
    }
  }

  /**
   * Unlike setValue, this path runs no type, security or write-access checks and does not connect
   * ids.
   */
  private def removeValues(
      context: IContext,
      valuesToRemove: Set[IDravivoIdentifier],
      performValidation: Boolean
  ): Unit = {
    val newlyRemovedIds = valuesToRemove
    this.addedIds --= newlyRemovedIds
    this.removedIds ++= newlyRemovedIds
    if (isBoth()) {
      val internalContext = context.asInstanceOf[Context]
      newlyRemovedIds.foreach(
        setBothValue(internalContext, this.setBothRemovedValue)
      )
    }
    valueAsSet = valueAsSet -- valuesToRemove
    super.setValue(context, valueAsSet.toBuffer.asJava, performValidation)
  }

  def isBoth(): java.lang.Boolean =
    modelReference.getOwner == AssociationOwner.BOTH

  def contains(id: IDravivoIdentifier): java.lang.Boolean = valueAsSet.contains(id)

  override def getValueFromString(s: String): ju.List[IDravivoIdentifier] = {
    new ju.ArrayList[IDravivoIdentifier](getValueFromStringSet(s))
  }

  def getValueFromStringSet(stringValue: String): ju.Set[IDravivoIdentifier] = {
    // A null string gives an empty set. Empty entries and literal "null" entries are skipped, so
    // "a,,null,b" yields two ids, and repeated ids collapse into one.
    val idSet = Option(stringValue).toSet
      .flatMap((guidsString: String) =>
        guidsString
          .split(",")
          .withFilter(guidString =>
            !guidString.isEmpty() && guidString != "null"
          ) // skip empty and "null" entries
          .map(guidString => DravivoIdentifier.of(guidString, getComponent.schemeManager): IDravivoIdentifier)
      )
    idSet.asJava
  }

  override def parseValueToString(context: IContext): String = {
    // Writes each id as its long value, joined by commas in the order of getValue's list.
    this.getValue(context).asScala.map(_.toLong).mkString(",")
  }

  override def clone(): DravivoObjectReferenceSetImpl = {
    createClone()
  }

  override def createClone(): DravivoObjectReferenceSetImpl = {
    withParent(getMxObject)
  }

  override protected def copyWithMemberInit(init: MemberInit[ju.List[IDravivoIdentifier]]): DravivoObjectReferenceSetImpl =
    withParent(init.mxObject)

  /**
   * The clone gets fresh, empty added and removed sets. Both lists are copied, and the immutable
   * set is shared.
   */
  override def withParent(newParent: DravivoObject) = {
    var clone = new DravivoObjectReferenceSetImpl(
      modelReference,
      referenceType,
      accessibilityChecker,
      updateOriginalValuesReferringToDeletedObjects
    )
    clone.setParentObject(newParent)
    clone.originalValue = new ju.ArrayList(originalValue)
    clone.value = new ju.ArrayList(value)
    clone.valueAsSet = valueAsSet
    clone
  }
}
