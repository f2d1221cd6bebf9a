/*
 * Gathers the objects touched when a reference change is committed: the objects its current value
 * names, the objects its original value named, and the objects that each current target's
 * same-named member originally named. Every lookup goes through ReferenceUtil.findObjectsWithId,
 * so a null or unresolvable identifier adds nothing.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.core.objectmanagement.member.DravivoObjectReference
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

case class ObjectsAffectedByCommitOfReference(otherSideObjects: Seq[IDravivoObject], oldAssociatedObjects: Seq[IDravivoObject]) {
    def all = otherSideObjects ++ oldAssociatedObjects    
}

object ObjectsAffectedByCommitOfReference {
  private def getChangedMember(mobs: IDravivoObject, name: String, context: IContext): DravivoObjectReferenceImpl =
    // Throws ClassCastException if the member is not a DravivoObjectReferenceImpl.
    mobs.getMember(context, name).asInstanceOf[DravivoObjectReferenceImpl]

  def of(mxObjectMember: DravivoObjectReference, context: IContext): ObjectsAffectedByCommitOfReference = {
    val otherSideObjects = ReferenceUtil.findObjectsWithId(context, mxObjectMember.getValue(context))
    val oldOtherSideObjects =
      ReferenceUtil.findObjectsWithId(context, mxObjectMember.getOriginalValue(context))

    // Each current target is read through a member with the reference's own name; Option drops a
    // null original value, so such targets add no old objects.
    val otherSideOldOtherSideObjects = otherSideObjects
      .flatMap(mobs => Option(getChangedMember(mobs, mxObjectMember.getName, context).getOriginalValue(context)))
      .flatMap(oldRefId => ReferenceUtil.findObjectsWithId(context, oldRefId))
    
    new ObjectsAffectedByCommitOfReference(otherSideObjects, oldOtherSideObjects ++ otherSideOldOtherSideObjects)
  }
}
