/*
 * Runs a core action synchronously between its before and after event actions. executeAction runs
 * each before action once per event object, or once with none if there are no event objects. Only
 * if every one returns true and the state is not ERROR does it run the action itself. It then runs
 * each after action per event object and returns the result. Otherwise it returns null cast to R.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.basis.objectmanagement.member.{BeforeActionViolation, UpdateFailureInfo, Violation}
import com.dravivo.core.{CoreException, CoreRuntimeException}
import com.dravivo.core.actionmanagement.{
  ActionListener,
  ActionState,
  EventActionInfo
}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{ICoreAction, IDravivoObject}

import scala.jdk.CollectionConverters._

final class SyncEventExtendedAction[
    T <: ICoreAction[R],
    R](actionManager: ActionManager, _action: T, listeners: java.util.List[ActionListener[T]], params: Array[AnyRef])
    extends EventExtendedAction[T, R](_action, listeners, params) {

  @throws[CoreException]
  override protected def executeAction(): R = {
    if (executeBeforeActionsSync()) {
      if (getState != ActionState.ERROR) {
        val result: R =
          try {
            replaceActionIfRequested()
            actionManager.executeSync(action, false)
          } catch {
            case e: CoreException => throw e
            case e: Exception     => throw new CoreException(e)
          }
        executeAfterActionsSync()
        result
      } else null.asInstanceOf[R]
    } else null.asInstanceOf[R]
  }

  private[actionmanagement] def executeBeforeActionsSync(): Boolean = {
    // forall stops at the first false, so the remaining before actions and event objects are
    // skipped.
    getBeforeActions.asScala.forall {
      beforeActionInfo: EventActionInfo[_] => {
        val eventObjects =
          // A single null entry makes each before action run once with no event objects, since
          // Option(null) becomes None.
          if (action.getEventObjects.isEmpty) java.util.Collections.singletonList(null.asInstanceOf[IDravivoObject])
          else action.getEventObjects
        eventObjects.asScala.forall {
          eventObject: IDravivoObject => {
            val beforeAction = actionManager.createEventAction(getContext, beforeActionInfo, Option(eventObject))
            (actionManager.executeSync(beforeAction, true): Any) match {
              case true =>
                true
              // With raiseExceptionOnFalse, a false result aborts with an exception carrying a
              // BeforeActionViolation for the object instead of returning false.
              case false if beforeActionInfo.raiseExceptionOnFalse =>
                throw new DravivoRuntimeException(
                  s"Before action '${beforeActionInfo.actionName}' returned false, aborting action execution.")
                  with UpdateFailureInfo {
                  override def violations: Seq[Violation] = List(BeforeActionViolation(eventObject))
                }
              case false =>
                false
              case other =>
                throw new CoreRuntimeException(
                  s"Return value of before action '${beforeActionInfo.actionName}' should be a boolean, got '$other'.")
                  with UpdateFailureInfo { override def violations: Seq[Violation] = List(BeforeActionViolation(eventObject)) }
            }
          }
        }
      }
    }
  }

  private[actionmanagement] def executeAfterActionsSync(): Unit = {
    getAfterActions.asScala.foreach {
      afterEventInfo: EventActionInfo[_] => {
        // The same run-once rule as the before actions applies, using None directly.
        val params = if (action.getEventObjects.isEmpty) List(None)
        else action.getEventObjects.asScala.map(Option(_))
        for (param <- params) {
          val afterEventAction = actionManager.createEventAction(action.getContext(), afterEventInfo, param)
          actionManager.executeSync(afterEventAction, true)
        }
      }
    }
  }

}
