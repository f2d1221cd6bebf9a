/*
 * A reference member that holds the identifier of another object and checks the target's type and
 * the caller's access before storing it. When isBoth is set, it also keeps the same-named member
 * on the referred object pointing back at the owning object. To do that it clears stale links on
 * the previous partner and on any other object that already pointed at the new target. Those side
 * updates run in a sudo clone of the context and go through setValueSingleSide, which writes only
 * one member and so does not cascade again. hasReferenceTo and onDelete let deletion of other
 * objects break links to them.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.basis.objectmanagement.{DravivoIdentifier, DravivoObjectMemberImpl}
import com.dravivo.basis.util.ReferenceUtil
import com.dravivo.basis.value.EmptyValue
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.core.objectmanagement.member.DravivoObjectReference
import com.dravivo.implicits._
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberState
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

/**
 * The constructor is private; the secondary constructor builds the MemberInit from a name, and
 * copyWithMemberInit reuses this constructor with the same settings.
 */
class DravivoObjectReferenceImpl private(memberInit: MemberInit[IDravivoIdentifier],
                                        val referenceType: String,
                                        val isBoth: Boolean,
                                        owner: MetaObject,
                                        accessibilityChecker: AccessibilityChecker,
                                        updateOriginalValuesReferringToDeletedObjects: Boolean)
  extends DravivoObjectMemberImpl[IDravivoIdentifier](memberInit)
    with DravivoObjectReference with DravivoObjectReferencingMember {

  def this(name: String,
           referenceType: String,
           isBoth: Boolean,
           owner: MetaObject,
           accessibilityChecker: AccessibilityChecker,
           updateOriginalValuesReferringToDeletedObjects: Boolean) = {
    this(new MemberInit[IDravivoIdentifier](name), referenceType, isBoth, owner, accessibilityChecker, updateOriginalValuesReferringToDeletedObjects)
  }
  // Any construction with a null referenceType fails here, including copies made by
  // copyWithMemberInit.
  require(null != referenceType, "Reference type should not be null.")

  /**
   * The type and access checks run before super.setValue, so a rejected id leaves the member
   * unchanged. A null value skips both checks.
   */
  def setValue(context: IContext, valueToSet: IDravivoIdentifier, performValidation: Boolean, assumeAccessForNonExistingObjects: Boolean, forceStrict: Boolean): Unit = {

    if (valueToSet != null) {
      require(getComponent.core.isSubClassOf(referenceType, valueToSet.getObjectType()),
        "Reference '" + getName() + "' only accepts ids of type '" + referenceType + "' (Id '" + valueToSet + "' is not allowed).")
      // A sudo context skips the access check; any other caller must be able to reach the target
      // id.
      if (!context.isSudo() && !accessibilityChecker.isAccessible(Set(valueToSet), assumeAccessForNonExistingObjects)(context))
        throw new SecurityRuntimeException("Setting the value " + valueToSet + " for reference " + referenceType + " failed, because the object for " + valueToSet + " could not be found or accessed.")
    }
    // Captured before the write, because super.setValue replaces value and the old partner is
    // still needed to unlink it.
    val oldValue = value
    super.setValue(context, valueToSet, performValidation)
    if (valueToSet != null)
      context.internalState().connect(valueToSet, getMxObject.getId)
    if (!isBoth)
      return
    // The cast fails at runtime if the context is not a Context.
    val sudoContext = context.asInstanceOf[Context].createSudoClone()
    // Example: A.partner moves from C to B while D.partner already equals B. C.partner is cleared
    // if it pointed at A, D.partner is emptied, and then B.partner is set to A.
    if (oldValue != null)
      handleAssociatedObject(sudoContext, oldValue, valueToSet)
    if (valueToSet != null) {
      setReferenceOfOldParentToNull(sudoContext, valueToSet)
      setBothValue(sudoContext, valueToSet, getMxObject.getId)
    }
  }

  /**
   * Calls the parent setter directly, with validation on, so it skips the type and access checks
   * and does no back-linking.
   */
  private[member] def setValueSingleSide(sudoContext: IContext, value: IDravivoIdentifier): Unit = super.setValue(sudoContext, value, true)

  override def setValue(context: IContext, valueToSet: IDravivoIdentifier, performValidation: Boolean): Unit = {
    setValue(context, valueToSet, performValidation, assumeAccessForNonExistingObjects = false, forceStrict = false)
  }

  /**
   * Every object found for mxId gets its same-named member set to refId and is reported as
   * changed.
   */
  def setBothValue(sudoContext: Context, mxId: IDravivoIdentifier, refId: IDravivoIdentifier): Unit = {
    ReferenceUtil.findObjectsWithId(sudoContext, mxId) foreach { mxObject =>
      getSameReferenceFromObject(sudoContext, mxObject).setValueSingleSide(sudoContext, refId)
      sudoContext.internalState().onChange(mxObject)
    }
  }

  private def handleAssociatedObject(sudoContext: Context, associatedId: IDravivoIdentifier, newAssociatedId: IDravivoIdentifier): Unit = {
    findAssociatedObject(sudoContext, associatedId, idAlongValue(sudoContext, _)) foreach { mxObject =>
      // Reassigning the same partner keeps the link and only marks the partner's member CHANGED; a
      // different partner has its back-link nulled.
      if (associatedId == newAssociatedId)
        getSameReferenceFromObject(sudoContext, mxObject).setState(MemberState.CHANGED)
      else
        getSameReferenceFromObject(sudoContext, mxObject).setValueSingleSide(sudoContext, null)
      sudoContext.internalState().onChange(mxObject)
    }
  }

  private def setReferenceOfOldParentToNull(sudoContext: Context, valueToSet: IDravivoIdentifier): Unit = {
      findReferringExceptMxObject(sudoContext, valueToSet) foreach { mxObject =>
      mxObject.set(getName, EmptyValue)(sudoContext)
    }
  }

  /**
   * A null or empty string yields null; any other string is parsed through the component's scheme
   * manager.
   */
  override def getValueFromString(stringValue: String): DravivoIdentifier = {
    (Option(stringValue) collect { case s if s.nonEmpty => DravivoIdentifier.of(s, getComponent.schemeManager) }).orNull
  }

  override def parseValueToString(context: IContext): String = {
    // A null reference renders as an empty string, otherwise as the id's numeric long form.
    Option(getValue(context)) match {
      case None => ""
      case Some(id) => String.valueOf(id.toLong)
    }
  }

  override def hasReferenceTo(sudoContext: IContext, ids: Set[IDravivoIdentifier]): Boolean = {
    require(sudoContext.isSudo, "hasReferenceTo requires a sudo context")
    // Checking originalValue too means a link that was changed in this transaction still counts as
    // referring to the id.
    ids.contains(value) || ids.contains(originalValue)
  }

  /**
   * When referenced objects get deleted, the reference to them is broken.
   */
  override def onDelete(sudoContext: IContext, ids: Set[IDravivoIdentifier]): Unit = {
    require(sudoContext.isSudo, "onDelete requires a sudo context")
    if (ids.contains(value)) {
      setValue(sudoContext, null, performValidation = true)
    }
    // the other side of the relation deleted; break the other side manually since there is no impact on our current state
    if (updateOriginalValuesReferringToDeletedObjects && ids.contains(originalValue)) {
      // Marks the owning object updated before clearing originalValue, so the change is recorded
      // even though the current value may already differ.
      sudoContext.markAsUpdated(this.getMxObject.getId :: Nil)
      originalValue = null
    }
  }

  /**
   * If the referred object is loaded, its own member gives one candidate, which is kept only if it
   * points straight back at referredId. Otherwise every loaded object of the owner's type is
   * scanned for one whose member equals referredId. The owning object is excluded in both cases.
   */
  private def findReferringExceptMxObject(sudoContext: Context, referredId: IDravivoIdentifier): Seq[IDravivoObject] = {
    def retrieve(id: IDravivoIdentifier) = sudoContext.runtimeState.retrieve(id)

    val allReferencing =
      retrieve(referredId) match {
        case Some(referredObject) =>
          // Retrieve the other end of the reference to this object
          // Check if this is an canonical 1:n relationship by checking if it points back to the object in this getter
          val possiblyReferringObject =
            idAlongValue(sudoContext, referredObject) flatMap retrieve
          if (possiblyReferringObject flatMap (idAlongValue(sudoContext, _)) contains referredId)
            possiblyReferringObject.toSeq
          else
            Seq.empty
        case None =>
          // Old possibly has been see earlier in the transaction so we do a scan of all objects.
          // TODO: it would be better to scan the meta data memory model for objects for this
          (objectsInStateWithType(sudoContext, owner.getName) filter { obj =>
            idAlongValue(sudoContext, obj) contains referredId }).toSeq
      }

    allReferencing filter { _.getId != this.getMxObject.getId }
  }

  /**
   * Keeps only those objects with the given id whose member, read by getReferenceFrom, equals this
   * object's id.
   */
  private def findAssociatedObject(context: Context, associatedObjectId: IDravivoIdentifier, getReferenceFrom: (IDravivoObject) => Option[IDravivoIdentifier]) = {
    ReferenceUtil.findObjectsWithId(context, associatedObjectId) filter {
      mxObject => getReferenceFrom(mxObject).orNull == this.getMxObject.getId
    }
  }
  
  private def getSameReferenceFromObject(sudoContext: Context, obj: IDravivoObject): DravivoObjectReferenceImpl =
    obj.getMember(sudoContext, getName).asInstanceOf[DravivoObjectReferenceImpl]

  /**
   * Matches on subclass, so objects of derived types of objectType are included.
   */
  private def objectsInStateWithType(context: Context, objectType: String): Iterable[IDravivoObject] =
    context.runtimeState.retrieve filter { o =>
      getComponent.core.isSubClassOf(objectType, o.getId.getObjectType)
    }

  /**
   * Reads the member with this member's name on another object, as an optional identifier.
   */
  private def idAlongValue(context: Context, obj: IDravivoObject): Option[IDravivoIdentifier] =
    obj.getTyped[IDravivoIdentifier](context, getName)

  override protected def copyWithMemberInit(init: MemberInit[IDravivoIdentifier]) =
    new DravivoObjectReferenceImpl(init, referenceType, isBoth, owner, accessibilityChecker, updateOriginalValuesReferringToDeletedObjects)
}
