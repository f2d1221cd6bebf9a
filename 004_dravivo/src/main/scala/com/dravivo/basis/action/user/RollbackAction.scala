/*
 * Rolls back one object's changed members through a sudo clone of the action's context, or deletes
 * the object when it is a newly instantiated persistable non-remote object or an autocommitted
 * one. After a rollback, executeAction marks the id as rolled back, notifies internal state (with
 * a separate hook for System.Error subclasses) and returns the object; after a deletion it returns
 * null.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.core.internal.ICore
import com.dravivo.core.objectmanagement.member._
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.UserAction
import org.json.JSONObject

import scala.jdk.CollectionConverters.ListHasAsScala
import scala.jdk.CollectionConverters.SeqHasAsJava

class RollbackAction(creatingContext: IContext, mxObject: IDravivoObject, core: ICore) extends UserAction[IDravivoObject](creatingContext) {

  // A null object fails here, when the action is constructed, not later inside executeAction.
  require(mxObject != null, "MxObject should not be null.")

  val entityName = mxObject.getType()

  setMetaInfo(new JSONObject().put("type", "RollbackAction"))

  def executeAction(): IDravivoObject = {

    val entity = mxObject.getMetaObject
    val sudoContext = getContext.createSudoClone

    // new persistable objects and autocommitted objects are deleted instead of rolled back
    val state: IDravivoObject.ObjectState = mxObject.getState
    val instantiated: Boolean = entity.isPersistable && !entity.isRemote && state == IDravivoObject.ObjectState.INSTANTIATED
    if (!instantiated && state != IDravivoObject.ObjectState.AUTOCOMMITTED) {
      val it = mxObject.getChangedMembers(sudoContext).asScala.iterator
      while (it.hasNext) {
        val member = it.next
        // Hash strings and binary members are left as they are; every other member must be a
        // DravivoObjectMember, or the cast throws.
        if (!member.isInstanceOf[DravivoHashString] && !member.isInstanceOf[DravivoBinary])
          member.asInstanceOf[DravivoObjectMember[_]].rollback(sudoContext)
      }

      getContext.markAsRollbacked(List(mxObject.getId()))

      if (mxObject.getMetaObject.isSubClassOf("System.Error"))
        context.internalState.onRollbackError(mxObject.getId())
      else
        context.internalState.onRollback(mxObject.getId())
      mxObject

    }
    else {
      core.deleteWithoutEvents(sudoContext, List(mxObject).asJava, true)
      // Callers must expect null, because the object no longer exists.
      null
    }

  }
}
