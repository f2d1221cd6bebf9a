/*
 * Wraps a core action with before, replace and after event actions supplied by listeners, and
 * leaves the actual running order to subclasses through executeAction. On execute, each listener
 * whose check accepts the wrapped action adds its before and after entries and at most one
 * replacement. The meta info is then rebuilt to show them, and the wrapper's execution type is
 * copied into the wrapped action's context.
 */
package com.dravivo.basis.actionmanagement

import java.util
import java.util.concurrent.ExecutionException

import com.dravivo.basis.action.ContextImpl
import com.dravivo.core.{CoreException, CoreRuntimeException}
import com.dravivo.core.actionmanagement.{ActionListener, CoreAction, EventActionInfo}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{ICoreAction, IDravivoObject}
import org.json.JSONObject
import scala.jdk.CollectionConverters._

abstract class EventExtendedAction[T <: ICoreAction[R], R](protected var action: T, listeners: util.List[ActionListener[T]], params: Array[java.lang.Object]) extends CoreAction[R](action.getContext()) {
  if (listeners == null) {
    throw new IllegalArgumentException("Actionlisteners should not be null")
  }
  private val before = new util.ArrayList[EventActionInfo[_]]
  private val after = new util.ArrayList[EventActionInfo[_]]
  private var replaceAction: T = null.asInstanceOf[T]

  // Built before any listener is checked, so the before, replace and after entries are still empty
  // here; execute rebuilds it.
  setMetaInfo(buildMetaInfo())

  /** The lists are copied when they are put, so the meta info shows them as they are now. */
  private def buildMetaInfo(): JSONObject = {
    val info = new JSONObject()
    info.put("type", "EventExtendedAction")
    if (action != null) {
      info.put("action", action.getMetaInfo)
    }
    info.put("before", before)
    info.put("replace", replaceAction)
    info.put("after", after)
    info
  }

  @throws[CoreException]
  override def execute(): R = {
    checkListeners()
    setMetaInfo(buildMetaInfo())
    val executionType = getContext.getExecutionType
    action.getContext.asInstanceOf[ContextImpl].setExecutionInfo(newExecutionType = executionType)
    executeAction()
  }

  private def checkListeners(): Unit = {
    // Listeners are applied in list order, so their before and after entries keep that order; a
    // listener whose check fails adds nothing.
    listeners.forEach(listener => {
      if (listener.check(action)) {
        before.ensureCapacity(before.size() + listener.getBefore.size())
        listener.getBefore.forEach(before.add(_))
        if (listener.getReplace != null) {
          // Only one listener may name a replacement; a second one throws, even if both give the
          // same name.
          if (replaceAction != null) {
            throw new CoreRuntimeException("Can't register two actions to replace an action")
          }
          val customActionFactory = getContext.asInstanceOf[com.dravivo.basis.action.Context].getSession.getComponent.customActionFactory
          // Created with the wrapper's context and constructor params; an unknown name throws
          // DravivoRuntimeException.
          replaceAction = customActionFactory.createJavaAction(getContext, listener.getReplace, params)
            .getOrElse(throw new DravivoRuntimeException("Cannot find replace action with name '" + listener.getReplace + "'"))
            .asInstanceOf[T]
        }
        after.ensureCapacity(after.size + listener.getAfter.size)
        listener.getAfter.forEach(after.add(_))
      }
    })
  }

  def replaceActionIfRequested(): Unit = {
    // Subclasses call this to switch to the replacement; without one, the original action stays in
    // place.
    if (replaceAction != null) {
      action = replaceAction
    }
  }

  @throws[ExecutionException]
  @throws[InterruptedException]
  @throws[CoreException]
  protected def executeAction(): R

  private[actionmanagement] def getBeforeActions: util.List[EventActionInfo[_]] = before

  private[actionmanagement] def getAfterActions: util.List[EventActionInfo[_]] = after

  private[actionmanagement] def getAction = action

  /** The objects an event action runs for: each event object of the action, or once with None. */
  private[actionmanagement] def getApplicableEventObjects(info: EventActionInfo[_]): List[Option[IDravivoObject]] =
    // Example: with no event objects this yields List(None), so the event action runs once; two
    // objects yield two Some entries, one run each.
    if (action.getEventObjects.isEmpty) List(None) else action.getEventObjects.asScala.toList.map(Option(_))
}
