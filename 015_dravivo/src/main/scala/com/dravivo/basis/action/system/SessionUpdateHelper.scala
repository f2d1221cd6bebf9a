/*
 * Runs a caller-supplied update on a set of session objects and commits each one without events,
 * retrying in fresh system contexts when commits hit concurrent modification or update conflicts.
 * The sessions are sorted, optionally re-read, and filtered to drop INSTANTIATED ones. Then each
 * is updated and committed inside one transaction. Sessions whose commit asks for a retry are
 * re-fetched after a random pause and processed again, up to five retries. The companion holds the
 * retry limit, the pause and a retriever that reads objects by id.
 */
package com.dravivo.basis.action.system

import com.dravivo.basis.action.user.Retriever
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.action.system.ExceptionMatchers._
import com.dravivo.implicits.dravivoObjectByIdOrdering
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState
import com.dravivo.util.ContextUtil.RichContext

import scala.util.{Random, Try}

class SessionUpdateHelper(component: LocalComponent, logger: ILogNode, actionName: String) {
  import SessionUpdateHelper._

  private val core = component.core

  /**
    * Update the provided DravivoObject instances expected to be Session instances.
    *
    * Sessions are committed without events. When concurrency issues occur, the update is retried by fetching the
    * sessions again, after a random wait.
    *
    * @return a boolean indicating if the update was successfully executed. False, when an unexpected exception occurs.
    */
  private[system] def updateSessionsInDatabase(initialContext: IContext, initialSessions: Set[IDravivoObject],
                                               updateSession: (IContext, IDravivoObject) => Boolean, retrieveBeforeUpdate: Boolean = false): Boolean = {
    val retriever = getRetrieveFromDatabase
    // Sorts by id through the imported implicit ordering, so the first attempt handles sessions in
    // a fixed order.
    val sessionsToUpdate = initialSessions.toSeq.sorted
    val sessionsToUpdateRetrieved = if (retrieveBeforeUpdate)
      retriever.retrieveIds(initialContext, sessionsToUpdate.map(_.getId).toList) else sessionsToUpdate
    // Sessions still in the INSTANTIATED state are never updated or committed.
    val sessionsNotInstantiated = sessionsToUpdateRetrieved.filter(_.getState != ObjectState.INSTANTIATED)

    def updateSessions(sessions: Iterable[IDravivoObject], context: IContext, attempt: Int) = {
      // Keeps only sessions whose commit asked for a retry; if updateSession returns false, the &&
      // short-circuits and that session is neither committed nor retried.
      sessions.filter { session =>
        // On attempt 5 the flag is false, so a concurrent modification is rethrown instead of
        // being collected for retry.
        updateSession(context, session) && attemptCommit(context, session, attempt < TotalRetries)
      }
    }

    def doUpdate(context: IContext, attempt: Int)(sessions: Iterable[IDravivoObject]): Boolean = {

      def doRetry(cause: String)(sessions: Iterable[IDravivoObject]) = {
        waitBeforeRetry()
        logger.trace(s"Retrying (${attempt + 1}/$TotalRetries) $actionName after $cause.")
        val newContext = core.createSystemContext()
        // Reads the pending sessions again by id in the new context, so the next attempt works on
        // current versions.
        val sessions2 = retriever.retrieveIds(newContext, sessions.map(_.getId).toList)
        doUpdate(newContext, attempt + 1)(sessions2)
      }

      if (sessions.isEmpty) {
        true // Nothing to do.
      } else {
        try {
          // The Try lets withTransaction see a failure as a result; .get then rethrows it into the
          // catch below.
          val sessionsToRetry = context.withTransaction(Try { updateSessions(sessions, context, attempt) }).get
          if (sessionsToRetry.nonEmpty && attempt < TotalRetries) {
            doRetry("optimistic locking error")(sessionsToRetry)
          } else {
            true
          }
        } catch {
          // A conflict retries the whole batch, not only the sessions that failed.
          case UpdateConflictException() if attempt < TotalRetries => {
            doRetry("deadlock")(sessions)
          }
          // Also reached when a conflict happens on the last attempt, so exhausted retries report
          // false.
          case e: Exception => {
            logger.warn(s"Exception occurred during updating session in $actionName", e)
            e.printStackTrace()
            false
          }
        }
      }
    }

    doUpdate(initialContext, attempt = 0)(sessionsNotInstantiated)
  }

  /** Commits the session; returns true when the commit should be retried. */
  private def attemptCommit(context: IContext, session: IDravivoObject, retryOnConcurrentModificationException: Boolean): Boolean = {
    try {
      core.commitWithoutEvents(context, session)
      false
    } catch {
      // A session that was deleted meanwhile counts as done.
      case ObjectAlreadyDeletedException() => false // Session already removed.
      case ConcurrentModificationException() if retryOnConcurrentModificationException => true
      case e @ ConcurrentModificationException() => throw e
      case e @ UpdateConflictException() => throw e
      case e: Exception => {
        logger.warn(s"Exception occurred during updating session in $actionName", e)
        false
      }
    }
  }

  private[system] def getRetrieveFromDatabase: RetrieveFromDatabase = {
    new RetrieveFromDatabase(component)
  }
}

object SessionUpdateHelper {

  /**
   * Retries after the first attempt, so a batch gets at most six attempts.
   */
  private val TotalRetries = 5

  /**
   * Pauses between 500 and 1499 ms.
   */
  private def waitBeforeRetry(): Unit = Thread.sleep(500 + Random.nextLong(1000))

  class RetrieveFromDatabase(override val getComponent: LocalComponent) extends Retriever {
    def retrieveIds(context: IContext, ids: List[IDravivoIdentifier]): List[IDravivoObject] = {
      retrieveFromDatabase(context, ids)
    }
  }

}
