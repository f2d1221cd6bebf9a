/*
 * Commits and rolls back objects for the core that mixes in this trait. Every public commit
 * overload ends in doCommit, which starts a transaction on the context, builds commit actions (one
 * per object type in the old event order, otherwise a single action), and runs them one by one
 * through the action manager. It then deletes and creates auto-commit entries, marks the
 * explicitly committed objects on the context and ends the transaction. If an action returns null
 * or anything throws, the transaction is rolled back and the objects are restored through an
 * OriginalMapper built before the transaction started. Rollback wraps one object in a
 * RollbackAction, run synchronously or asynchronously.
 */
package com.dravivo.basis.component

import java.util
import java.util.concurrent.Future

import com.dravivo.basis.action.user.commithandling.AutoCommitUtil.{constructAutoCommitEntries, determineToBeAutoCommittedObjects}
import com.dravivo.basis.action.user.commithandling.EmptyAutoCommitAdministration
import com.dravivo.basis.action.user.{CommitAction, RollbackAction}
import com.dravivo.basis.action.Context
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.core.CoreRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState.{AUTOCOMMITTED, NORMAL}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.annotation.tailrec
import scala.jdk.CollectionConverters._
import scala.compat.java8.FutureConverters.FutureOps

trait TransactionCore {
  // The self-type supplies actionManager, cm, runtimeConfiguration, delete, getLogger and
  // doExecuteAsync used below.
  self: InternalCore =>
  override def commit(context: IContext, mxObject: IDravivoObject): IDravivoObject = {
    // The short overloads pass a query timeout of 0.
    this.commit(context, mxObject, 0)
  }

  override def commit(context: IContext, mxObjects: util.List[IDravivoObject]): util.List[IDravivoObject] = {
    commit(context, mxObjects, 0)
  }

  override def commit(context: IContext, mxObject: IDravivoObject, queryTimeout: Int): IDravivoObject = {
    val committedObjects: List[IDravivoObject] = commitWithEvents(context, List(mxObject), queryTimeout)
    // Yields null when nothing was committed, for example when an action returned null and the
    // transaction was rolled back.
    committedObjects.headOption.orNull
  }

  override def commitAsync(context: IContext, objects: util.List[IDravivoObject]): util.List[Future[util.List[IDravivoObject]]] = {
    require(context != null, "Context should not be null")

    val asyncAction = new CoreAction[util.List[IDravivoObject]](context) {
      // Runs the synchronous list commit under the action's own context, so the call goes through
      // the event-firing path.
      override def execute: util.List[IDravivoObject] = commit(getContext, objects)
    }
    val future = actionManager.executeAsync(asyncAction, true)
    // The whole batch is one action, so the returned list always holds exactly one future.
    util.Collections.singletonList(future.toJava.asInstanceOf[Future[util.List[IDravivoObject]]])
  }

  override def commit(context: IContext, objects: util.List[IDravivoObject], queryTimeout: Int): util.List[IDravivoObject] = {
    // Copies into a new ArrayList so the caller receives a mutable Java list.
    new util.ArrayList[IDravivoObject](commitWithEvents(context, objects.asScala.toList, queryTimeout).asJava)
  }

  override def commitWithoutEvents(context: IContext, mxObject: IDravivoObject): IDravivoObject = {
    commitWithoutEvents(context, mxObject, 0)
  }

  override def commitWithoutEvents(context: IContext, mxObject: IDravivoObject, queryTimeout: Int): IDravivoObject = {
    val committedObjects: List[IDravivoObject] = commitWithoutEvents(context, List(mxObject), queryTimeout)
    committedObjects.headOption.orNull
  }

  override def commitWithoutEvents(context: IContext, mxObjects: util.List[IDravivoObject]): util.List[IDravivoObject] = {
    commitWithoutEvents(context, mxObjects, 0)
  }

  override def commitWithoutEvents(context: IContext, mxObjects: util.List[IDravivoObject], queryTimeout: Int): util.List[IDravivoObject] = {
    new util.ArrayList[IDravivoObject](commitWithoutEvents(context, mxObjects.asScala.toList, queryTimeout).asJava)
  }

  private def commitWithoutEvents(context: IContext, mxObjects: List[IDravivoObject], queryTimeout: Int): List[IDravivoObject] = {
    // The cast throws ClassCastException for an IContext that is not a Context.
    commit(mxObjects, queryTimeout, withEvents = false)(context.asInstanceOf[Context])
  }

  private def commitWithEvents(context: IContext, mxObjects: List[IDravivoObject], queryTimeout: Int): List[IDravivoObject] = {
    commit(mxObjects, queryTimeout, withEvents = true)(context.asInstanceOf[Context])
  }

  private[component] def commit(mxObjects: List[IDravivoObject], queryTimeout: Int, withEvents: Boolean)(implicit context: Context): List[IDravivoObject] = {
    require(context != null, "Context isn't set")
    require(mxObjects != null, "mxObjects isn't set")

    // An empty list returns before a transaction is started, so no actions or auto-commit entries
    // are touched.
    if (mxObjects.isEmpty) {
      return Nil
    }

    doCommit(mxObjects, queryTimeout, withEvents)
  }

  private def doCommit(mxObjects: List[IDravivoObject], queryTimeout: Int, withEvents: Boolean)(implicit context: Context): List[IDravivoObject] = {
    // True only if every object is already NORMAL; then the auto-commit entry deletion below is
    // skipped.
    val onlyExistingObjects = mxObjects.forall(_.getState == NORMAL)
    val objectsToAutoCommit = determineToBeAutoCommittedObjects(context, mxObjects)
    // Built before startTransaction so a failed commit can restore the objects.
    val originals = new OriginalMapper(mxObjects)

    // Failures during the revert are only logged, so the caller still sees the original commit
    // exception, or Nil.
    def rollbackTransaction(): Unit = {
      try {
        context.rollbackTransaction()
        TransactionCore.undoCommit(originals)(context)
      } catch {
        case rollbackException: Exception =>
          getLogger("Core").error("Error occurred during the revert of an unsuccessful commit", rollbackException)
      }
    }

    // The transaction is ended only on the success path; both failure paths roll it back instead.
    context.startTransaction()
    val commitActions = createCommitActions(context, mxObjects, queryTimeout, objectsToAutoCommit)

    try {
      storeObjectsAndAutoCommittedObjects(commitActions, withEvents) match {
        case Some(committedObjects) =>
          // For all explicitly committed objects, we should just delete the AutoCommitEntries, without the overhead of Committing them.
          if (!onlyExistingObjects) {
            deleteAutoCommitEntries(committedObjects)(context)
          }

          val committedEntries = createAndStoreAutoCommitEntries(queryTimeout, objectsToAutoCommit)(context)
          val committedObjectsAndEntries = committedObjects ::: committedEntries
          // Removes the auto-committed objects, so only explicit objects and new entries are
          // returned and marked. Example: committing A with new B auto-committed gives [A, B] plus
          // entry E; diff leaves [A, E].
          val explicitCommittedObjects = committedObjectsAndEntries diff objectsToAutoCommit.toList

          context.markAsCommitted(explicitCommittedObjects.map(x => x.getId))
          context.endTransaction()

          explicitCommittedObjects
        // An action returned null, which is treated as a failed commit.
        case None =>
          rollbackTransaction()
          Nil
      }
    } catch {
      case commitException: Exception =>
        rollbackTransaction()
        // Rollback runs before wrapping, so the transaction is closed when the exception reaches
        // the caller.
        throw new CoreRuntimeException("Failed to commit", commitException)
    }
  }

  def createCommitActions(context: Context, mxObjects: List[IDravivoObject], queryTimeout: Int, autoCommittingObjects: Set[IDravivoObject]): Iterable[CommitAction] = {
    // notify the context about the current object for which the commit is done
    val objectsToCommit = (mxObjects.toSet ++ autoCommittingObjects).toList

    if (objectsToCommit.nonEmpty) {
      context.setCurrentIdentifier(mxObjects.head.getId)
    }

    def createAction(objects: List[IDravivoObject]): CommitAction = {
      new CommitAction(cm, context, objects, queryTimeout, context.autoCommitAdministration, autoCommittingObjects.map(_.getId))
    }

    // Old order: one action per object type. A group made only of auto-committed objects gets no
    // event objects and so runs without events.
    if (runtimeConfiguration.oldStyleCommitEventsOrder) {
      objectsToCommit
        .groupBy(_.getType)
        .map { case (_, objects) =>
          val commitAction = createAction(objects)
          commitAction.setEventObjects((objects.toSet -- autoCommittingObjects).toList.asJava)
          commitAction
        }
    } else {
      // Otherwise at most one action, empty when there is nothing to commit, firing events for
      // exactly the passed objects.
      Option.when(objectsToCommit.nonEmpty) {
        val commitAction = createAction(objectsToCommit)
        commitAction.setEventObjects(mxObjects.asJava)
        commitAction
      }
    }

  }

  private def storeObjectsAndAutoCommittedObjects(actions: Iterable[CommitAction], withEvents: Boolean): Option[List[IDravivoObject]] = {
    // Runs the actions in order and stops at the first null result, returning None; otherwise
    // returns all results concatenated in action order.
    @tailrec
    def doStore(remainingActions: Iterable[CommitAction], results: Seq[List[IDravivoObject]]): Option[List[IDravivoObject]] = {
      remainingActions.headOption match {
        case Some(commitAction) =>
          // Events run only when requested and the action has event objects.
          val runWithEvents = withEvents && !commitAction.getEventObjects.isEmpty
          Option(actionManager.executeInTransactionSync(commitAction, runWithEvents)) match {
            case Some(result) => doStore(remainingActions.tail, results :+ result)
            case None =>
              None
          }
        case None => Some(results.flatten.toList)
      }
    }
    doStore(actions, results = Nil)
  }

  private def deleteAutoCommitEntries(committedObjects: List[IDravivoObject])(implicit context: Context): Unit = {
    // Only NORMAL objects have their entries removed; the deletion callback runs under a sudo
    // clone.
    val committedObjectsWithStateNormal = committedObjects.filter(_.getState == NORMAL)
    context.autoCommitAdministration.deleteAutoCommitEntries(this, committedObjectsWithStateNormal, { entriesToDelete: List[IDravivoObject] =>
      delete(context.createSudoClone, entriesToDelete.asJava)
    })
  }

  private[component] def createAndStoreAutoCommitEntries(queryTimeout: Int, objectsToAutoCommit: Set[IDravivoObject])(implicit context: Context) = {
    // Lazy so the administration is read only when auto-commit objects exist.
    lazy val autoCommitAdministration = context.autoCommitAdministration
    if (!context.getSession.isSystemSession && objectsToAutoCommit.nonEmpty) {
      // AUTOCOMMITTED but not yet registered, so an object that already has an entry does not get
      // a second one.
      def isJustAutoCommitted(a: IDravivoObject) = a.getState == AUTOCOMMITTED && !autoCommitAdministration.isAutoCommitted(a.getId)

      val autoCommittedObjects = objectsToAutoCommit.filter(isJustAutoCommitted)
      if (autoCommittedObjects.nonEmpty) {
        // A sudo context is reused as is; otherwise a sudo clone is made.
        val sudoContext = if (context.isSudo) context else context.createSudoClone
        val autoCommitEntries = constructAutoCommitEntries(sudoContext, cm, autoCommittedObjects.toList)

        // Entries are committed without events, with an empty administration and no auto-commit
        // ids.
        val entryCommitAction = new CommitAction(cm, sudoContext, autoCommitEntries, queryTimeout, EmptyAutoCommitAdministration, Set.empty)
        val result = actionManager.executeInTransactionSync(entryCommitAction, withEvents = false)

        // Entries are registered only after their commit action returned.
        autoCommitEntries.foreach {
          autoCommitAdministration.register(_)(sudoContext)
        }

        result
      } else {
        Nil
      }
    } else {
      Nil
    }
  }

  override def rollback(context: IContext, mxObject: IDravivoObject): IDravivoObject = {
    // Rollback runs synchronously with events enabled.
    actionManager.executeInTransactionSync(createRollbackAction(context.asInstanceOf[Context], mxObject), withEvents = true)
  }

  override def rollbackAsync(context: IContext, mxObject: IDravivoObject): Future[IDravivoObject] = {
    doExecuteAsync(createRollbackAction(context.asInstanceOf[Context], mxObject))
  }

  private def createRollbackAction(context: Context, mxObject: IDravivoObject): RollbackAction = {
    require(context != null, "Context should not be null")
    require(mxObject != null, "Object should not be null")

    // The event objects are exactly the one object being rolled back.
    context.setCurrentIdentifier(mxObject.getId)
    val action = new RollbackAction(context, mxObject, this)
    action.setEventObjects(List(mxObject).asJava)
    action
  }
}

object TransactionCore {

  private def undoCommit(originals: OriginalMapper)(implicit context: Context): Unit = {
    // Restores each object under a sudo clone and tells the internal state of the undo.
    val sudoContext = context.createSudoClone
    originals.currentObjects.asScala.foreach { mxObject =>
      originals.restore(sudoContext, mxObject)
      context.internalState.onUndoCommit(mxObject)
    }
  }
}
