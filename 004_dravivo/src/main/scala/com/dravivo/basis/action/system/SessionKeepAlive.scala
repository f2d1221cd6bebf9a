/*
 * Writes in-memory LastActive timestamps for a batch of sessions back to their stored records. The
 * batch comes from the session manager, which clears its pending entries when asked. Each
 * session's LastActive is captured first. SessionUpdateHelper then applies the updateSession
 * callback, which only moves a timestamp forward. If the helper reports failure, every session is
 * handed to the session manager's keepAlive by its parsed SessionId instead.
 */
package com.dravivo.basis.action.system

import com.dravivo.basis.component.LocalComponent
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import java.util.{Date, UUID}

class SessionKeepAlive(component: LocalComponent, logger: ILogNode) {

  private[system] val sessionUpdateHelper=new SessionUpdateHelper(component, logger, "SessionKeepAlive")

  def keepAlive(): Unit = {
    keepAlive(component.createSystemContext())
  }

  private[system] def keepAlive(
                                 context: IContext,
                                 sessions: Set[IDravivoObject] = sessionsToKeepAlive,
                                 retrieveBeforeUpdate: Boolean = true
                               ): Unit = {

    // Snapshot of the in-memory values, keyed by id. It is taken before the helper may retrieve
    // fresh copies, which are then compared against it.
    val lastActiveByIdMap = sessions.map(s => s.getId -> lastActive(context, s)).toMap

    def updateSession(context: IContext, session: IDravivoObject): Boolean = {
      lastActiveByIdMap.get(session.getId) match {
        // Writes only when the stored value is earlier. Stored 10:00 with a snapshot of 10:05
        // becomes 10:05 and returns true; an equal or later stored value returns false.
        case Some(currentLastActive) if lastActive(context, session).before(currentLastActive) =>
          session.setValue(context, "LastActive", currentLastActive)
          true
        case _ => false
      }
    }

    if (!sessionUpdateHelper.updateSessionsInDatabase(context, sessions, updateSession(_, _), retrieveBeforeUpdate)) {
      val ctx = component.createSystemContext()
      sessions.foreach(session => {
        // UUID.fromString throws on a malformed SessionId, which ends the fallback loop.
        val sessionId =  UUID.fromString(session.getValue(ctx, "SessionId"))
        component.sessionManager.keepAlive(sessionId, session)
      } )
    }
  }

  /**
   * Evaluated on each call that uses the default, and it empties the manager's pending entries, so
   * each batch is handed out once.
   */
  private def sessionsToKeepAlive: Set[IDravivoObject] = component.sessionManager.getSessionsToBeKeptAliveAndClearCurrentEntries.toSet

  private def lastActive(context: IContext, obj: IDravivoObject): Date = obj.getValue(context, "LastActive").asInstanceOf[Date]

}
