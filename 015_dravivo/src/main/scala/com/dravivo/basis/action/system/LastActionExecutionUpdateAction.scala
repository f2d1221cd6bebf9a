/*
 * Stamps the current time into the "LastActionExecution" value of each session object reached from
 * this runtime's running executions. It runs as a core action in a system context. The no-argument
 * execute makes a fresh system context and gathers the sessions. It then hands them, with
 * updateSession as the per-session step, to SessionUpdateHelper for the database update. With
 * trace logging on, it also logs the action stack of every execution on this node for each updated
 * session.
 */
package com.dravivo.basis.action.system

import java.lang.ref.WeakReference
import java.util.{Date, UUID}

import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.json.JSONObject
import com.dravivo.util.Exceptions.buildActionStacktrace

class LastActionExecutionUpdateAction(core: InternalCore, runtime: MxRuntime) extends CoreAction[Unit](core.createSystemContext()) {
  setMetaInfo(new JSONObject().put("type", "LastActionExecutionUpdateAction"))

  private[system] lazy val logger: ILogNode = core.getLogger("Core")

  private[system] lazy val sessionUpdateHelper: SessionUpdateHelper = new SessionUpdateHelper(runtime.getMainComponent, logger,
    "LastActionExecutionUpdate")

  override def execute(): Unit = {
    execute(core.createSystemContext())
  }

  private [system] def execute(context: IContext, sessions: Set[IDravivoObject] = sessionsInUse): Unit = {
    sessionUpdateHelper.updateSessionsInDatabase(context, sessions, updateSession _)
  }

  /**
   * Weak references already cleared, contexts without a session and sessions without an object are
   * dropped; being a Set, sessions shared by several executions appear once.
   */
  private def sessionsInUse: Set[IDravivoObject] = for {
    weakRefOfContext: WeakReference[IContext] <- runtime.getCurrentExecutions
    context: IContext <- Option(weakRefOfContext.get())
    session <- Option(context.getSession)
    dravivoObject <- Option(session.getDravivoObject)
  } yield dravivoObject

  private def updateSession(context: IContext, session: IDravivoObject): Boolean = {
    session.setValue(context, "LastActionExecution", new Date())

    if (logger.isTraceEnabled) {
      // UUID.fromString throws if the stored SessionId is not a valid UUID string.
      val sessionId = UUID.fromString(session.getValue(context, "SessionId"))
      val contexts = runtime.getCurrentExecutions(sessionId)
      // A null action stack is reported as a finished execution.
      val formatted = contexts.map(context => Option(context.getActionStack) match {
        case Some(actionStack) => context + System.lineSeparator() + buildActionStacktrace(actionStack)
        case None => context + " (finished executing)"
      }).mkString(s"On this node the action traces of executions are: [Session: $sessionId]" + System.lineSeparator + "[" +
        System.lineSeparator, "," +
        System.lineSeparator, "].")
      logger.trace(formatted)
    }
    true
  }
}
