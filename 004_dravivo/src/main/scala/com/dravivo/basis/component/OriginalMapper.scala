/*
 * Snapshots a group of objects by cloning each one at construction, and can later put a modified
 * object back to its snapshot's state, member states and values. Snapshots are keyed by object
 * identity, so only the exact instances passed in can be looked up or restored. restore works as a
 * sudo context reads every member of the clone and writes it into the live object.
 */
package com.dravivo.basis.component

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.{DravivoObject, DravivoObjectImpl, DravivoObjectMember}
import com.dravivo.basis.objectmanagement.member._
import com.dravivo.core.objectmanagement.member.DravivoAutoNumber
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, IDravivoObjectMember}

import scala.jdk.CollectionConverters._

class OriginalMapper(objects: Iterable[IDravivoObject]) {

  /**
   * IdentityHashMap compares keys by reference, so an equal but distinct instance is not found.
   */
  private val mapping = new java.util.IdentityHashMap[DravivoObject, DravivoObject]

  objects.foreach { obj =>
    // Every object must be a DravivoObjectImpl, or the cast throws.
    mapping.put(obj.asInstanceOf[DravivoObject], obj.asInstanceOf[DravivoObjectImpl].createClone())

  }

  def getOriginal(current: IDravivoObject): Option[DravivoObject] =
    // Option turns the map's null for an unknown object into None.
    Option(mapping.get(current))

  def restore(sudoContext: Context, modifiedObj: IDravivoObject): Unit = {
    val modified = modifiedObj.asInstanceOf[DravivoObject]
    // The .get throws NoSuchElementException for an object that was not given to the constructor.
    val original = getOriginal(modified).get
    modified.setState(original.getState())

    def restoreHashString(member: DravivoHashStringImpl, originalMember: DravivoObjectMember[_]): Unit = {
      // Hash members take the original value as their initial hash. The stored hash is re-applied
      // through setHashUnsafe only if the clone's member was CHANGED.
      val originalHash = originalMember.getOriginalValue(sudoContext).asInstanceOf[String]
      member.setInitialHash(originalHash)
      member.setMemberValueState(originalMember.getMemberValueState(sudoContext))
      member.setState(originalMember.getState())
      originalMember.getState() match {
        case IDravivoObjectMember.MemberState.CHANGED => member.setHashUnsafe(sudoContext, originalMember.getValue(sudoContext).asInstanceOf[String])
        case _ =>
      }
    }

    def restoreOther(member: DravivoObjectMember[_], originalMember: DravivoObjectMember[_]): Unit = {
      val anyMember = member.asInstanceOf[DravivoObjectMember[Any]]
      anyMember.setInitialValue(originalMember.getOriginalValue(sudoContext))
      member.setMemberValueState(originalMember.getMemberValueState(sudoContext))
      member.setState(originalMember.getState())
      // Auto-number members get their initial value and state back, but their current value is
      // never set.
      if ((originalMember.getState() == IDravivoObjectMember.MemberState.CHANGED) && !(member.isInstanceOf[DravivoAutoNumber]))
        anyMember.setValue(sudoContext, originalMember.getValue(sudoContext), false)
    }

    // Virtual members are skipped. Every other member is looked up by name on the clone.
    modified.getMembers(sudoContext).asScala.values.filterNot(_.isVirtual).foreach { member =>
      val originalMember = original.getMember(sudoContext, member.getName())
      member match {
        case hashMember: DravivoHashStringImpl => restoreHashString(hashMember, originalMember)
        case _ => restoreOther(member, originalMember)
      }
    }

  }

  /**
   * Returns the map's live key view, so it reflects the map rather than a copy.
   */
  def currentObjects: java.util.Set[DravivoObject] = mapping.keySet()

}
