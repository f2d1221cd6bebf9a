/*
 * Commits Dravivo objects inside a transaction: every public overload funnels into the private
 * commit, which works on a Context. That method finds the auto-commit targets, snapshots the
 * originals, starts a transaction and runs one CommitAction per object type through actionManager.
 * It then deletes and creates auto-commit entries and marks the explicitly committed ids. A
 * cancelled action, or an Exception, rolls back the transaction and restores each object's state
 * and members from its snapshot.
 */
package com.dravivo.basis.component

import java.util.Collections
import java.util.concurrent.Future
import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.commithandling.AutoCommitUtil._
import com.dravivo.basis.action.user.commithandling._
import com.dravivo.basis.action.user.CommitAction
import com.dravivo.basis.objectmanagement._
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl
import com.dravivo.core.CoreRuntimeException
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.systemwideinterfaces.core._

import scala.compat.java8.FutureConverters._
import scala.jdk.CollectionConverters._

/**
 * The self type binds self to InternalCore, which supplies actionManager, cm, delete and
 * getLogger.
 */
trait CommitHandler {
  self: InternalCore =>

  override def commit(context: IContext, `object`: IDravivoObject): IDravivoObject =
    // Each overload without a timeout passes 0 as queryTimeout.
    commit(context, `object`, 0)

  override def commit(context: IContext, objects: java.util.List[IDravivoObject]): java.util.List[IDravivoObject] =
    commit(context, objects, 0)

  override def commit(context: IContext, `object`: IDravivoObject, queryTimeout: Int): IDravivoObject = {
    val committedObjects = commitWithEvents(context, List(`object`), queryTimeout)
    // Unwraps the single result, giving null when the list is empty, for example after a cancelled
    // commit.
    committedObjects.headOption.orNull
  }

  override def commitAsync(context: IContext, objects: java.util.List[IDravivoObject]): java.util.List[Future[java.util.List[IDravivoObject]]] = {
    require(context != null, "Context should not be null")
    // The action calls back into the synchronous list commit with its own context, so events are
    // raised.
    val asyncAction = new CoreAction[java.util.List[IDravivoObject]](context) {
      override def execute(): java.util.List[IDravivoObject] = self.commit(getContext, objects)
    }
    // Converts the Scala future from actionManager into a Java one; the caller gets exactly one
    // future for the whole list.
    val future = actionManager.execute(asyncAction).toJava.asInstanceOf[Future[java.util.List[IDravivoObject]]]
    // the interface returns a list of futures, so the single future is wrapped in a list
    Collections.singletonList(future)
  }

  override def commit(context: IContext, objects: java.util.List[IDravivoObject], queryTimeout: Int): java.util.List[IDravivoObject] = {
    // Copies into a new ArrayList, so the caller gets a mutable Java list.
    new java.util.ArrayList[IDravivoObject](commitWithEvents(context, objects.asScala.toList, queryTimeout).asJava)
  }

  override def commitWithoutEvents(context: IContext, `object`: IDravivoObject): IDravivoObject =
    commitWithoutEvents(context, `object`, 0)

  override def commitWithoutEvents(context: IContext, `object`: IDravivoObject, queryTimeout: Int): IDravivoObject = {
    val committedObjects = commitWithoutEvents(context, List(`object`), queryTimeout)
    committedObjects.headOption.orNull
  }

  override def commitWithoutEvents(context: IContext, objects: java.util.List[IDravivoObject]): java.util.List[IDravivoObject] =
    commitWithoutEvents(context, objects, 0)

  override def commitWithoutEvents(context: IContext, objects: java.util.List[IDravivoObject], queryTimeout: Int): java.util.List[IDravivoObject] =
    new java.util.ArrayList[IDravivoObject](commitWithoutEvents(context, objects.asScala.toList, queryTimeout).asJava)

  private def commitWithoutEvents(context: IContext, objects: List[IDravivoObject], queryTimeout: Int): List[IDravivoObject] =
    // The IContext must really be a Context, or the cast throws ClassCastException.
    commit(objects, queryTimeout, withEvents = false)(context.asInstanceOf[Context])

  private def commitWithEvents(context: IContext, objects: List[IDravivoObject], queryTimeout: Int): List[IDravivoObject] =
    commit(objects, queryTimeout, withEvents = true)(context.asInstanceOf[Context])

  private[component] def commit(objects: List[IDravivoObject], queryTimeout: Int, withEvents: Boolean)
                               (implicit context: Context): List[IDravivoObject] = {

    // An empty list returns before any snapshot or transaction is made.
    require(context != null, "Context isn't set")
    // return early for empty lists
    if (objects != null && objects.isEmpty) return List.empty

    // this is an optimization for a specific case: where there are no non-persistable objects or objects that are deleted already
    val onlyExistingObjects = objects.forall(_.getState == IDravivoObject.ObjectState.NORMAL)

    // determine the associations with autocommit=true, these targets then need to be committed too
    val objectsToAutoCommit = determineToBeAutoCommittedObjects(context, objects)

    // We use OriginalMapper to revert objects to their 'original' state iff the commit fails
    val originals = OriginalMapper(objects)

    // The transaction starts only after the originals are captured, so undoCommit can restore from
    // them.
    context.startTransaction()
    try {

      val commitResult = storeObjectsAndAutoCommittedObjects(objects, queryTimeout, withEvents, objectsToAutoCommit, originals)
      val committedObjects = commitResult match {
        case Some(result) => result
        // None means a commit action was cancelled; rollback and undo have already run, so this
        // returns without calling endTransaction.
        case None => return List.empty
      }

      // If every object was NORMAL before the commit, deleting the auto-commit entries is skipped.
      if (!onlyExistingObjects) {
        // delete the autocommit entries of the committed objects
        deleteAutoCommitEntries(committedObjects)
      }

      val committedEntries = createAndStoreAutoCommitEntries(queryTimeout, objectsToAutoCommit)

      val committedObjectsAndEntries = committedObjects ::: committedEntries
      // Example: objects A and B auto-commit C and produce entry E. Then A, B, C, E minus C leaves
      // A, B, E, whose ids are marked committed.
      val explicitCommittedObjects = committedObjectsAndEntries.diff(objectsToAutoCommit.toList)
      context.markAsCommitted(explicitCommittedObjects.map(_.getId))
      context.endTransaction()
      explicitCommittedObjects

    } catch {
      case commitException: Exception =>
        // Rollback and undo sit in their own try, so a failed revert is only logged and the
        // original exception is still wrapped and thrown.
        try {
          context.rollbackTransAction()
          undoCommit(objects, originals)
        } catch {
          case rollbackException: Exception =>
            // the revert itself failed, log its exception
            getLogger("Core").error("Error occurred during the revert of an unsuccessful commit", rollbackException)
        }
        throw new CoreRuntimeException("Failed to commit", commitException)
    }
  }

  def createCommitActions(context: Context, mxObjects: List[IDravivoObject],
                          queryTimeout: Int, autoCommittingObjects: Set[IDravivoObject]): Iterable[CommitAction] = {
    // The Set union drops duplicates, so an object that is both explicit and auto-committed is
    // stored once.
    val objectsToCommit = (mxObjects.toSet ++ autoCommittingObjects).toList
    // The current identifier is taken from the first explicit object.
    if (!objectsToCommit.isEmpty) context.setCurrentIdentifier(mxObjects.head.getId)
    // Groups by type, so each type gets its own CommitAction.
    objectsToCommit
      .groupBy(_.getType)
      .map { case (entityName, objects) =>
        // The administration is passed as a function, so it is only read when the action needs it.
        val commitAction = new CommitAction(self.cm, context, objects, queryTimeout, () => context.autoCommitAdministration, autoCommittingObjects.map { x => x.getId })

        // events are raised for the explicitly committed objects only, not for the auto-committed ones
        commitAction.setEventObjects((objects.toSet -- autoCommittingObjects).toList.asJava)
        commitAction
      }
  }

  private def storeObjectsAndAutoCommittedObjects(objects: List[IDravivoObject], queryTimeout: Int,
                                                  withEvents: Boolean, objectsToAutoCommit: Set[IDravivoObject], originals: OriginalMapper)
                                                 (implicit context: Context): Option[List[IDravivoObject]] = {
    val commitActions = this.createCommitActions(context, objects, queryTimeout, objectsToAutoCommit)
    val commitActionsResults = commitActions map { commitAction =>
      // A type group made only of auto-committed objects has no event objects, so it runs without
      // events even when withEvents is true.
      val runWithEvents = withEvents && !commitAction.getEventObjects.isEmpty
      val result = actionManager.executeInTransactionSync(commitAction, runWithEvents)
      // A null result means the action was cancelled.
      if (result == null) {
        // Commit has been cancelled. Rollback the changes made in the transaction and
        // restore the changed objects to the state from before the transaction.
        context.rollbackTransAction()
        undoCommit(objects, originals)
        // This return leaves the method from inside the map closure, so the remaining commit
        // actions never run.
        return None
      }
      result
    }
    // Joins each action's result list into one list.
    Some(commitActionsResults.flatten.toList)
  }

  private def deleteAutoCommitEntries(committedObjects: List[IDravivoObject])(implicit context: Context): Unit = {
    val committedObjectsWithStateNormal = committedObjects.filter(_.getState == IDravivoObject.ObjectState.NORMAL)
    // Only objects that are NORMAL after the commit lose their entries, and the removal runs
    // through delete with a sudo clone.
    context.autoCommitAdministration.deleteAutoCommitEntries(self, committedObjectsWithStateNormal, a => delete(context.createSudoClone, a.asJava))
  }

  private[component] def createAndStoreAutoCommitEntries(queryTimeout: Int, objectsToAutoCommit: Set[IDravivoObject])
                                                        (implicit context: Context): List[IDravivoObject] = {

    // Declared lazy, so the administration is not fetched when the method returns Nil early.
    lazy val autoCommitAdministration = context.autoCommitAdministration
    // System sessions and empty target sets create no entries.
    if (context.getSession.isSystemSession || objectsToAutoCommit.isEmpty) Nil
    else {
      // Keeps targets still marked AUTOCOMMITTED that have no registered entry yet, so an object
      // gets no second entry.
      val autoCommittedObjects = objectsToAutoCommit.filter {
        a => a.getState == IDravivoObject.ObjectState.AUTOCOMMITTED &&
          !autoCommitAdministration.isAutoCommitted(a.getId)
      }

      if (autoCommittedObjects.nonEmpty) {
        // An existing sudo context is reused rather than cloned.
        val sudoContext = if (context.isSudo) context else context.createSudoClone
        val autoCommitEntries = constructAutoCommitEntries(sudoContext, self.cm, autoCommittedObjects.toList)
        val entryCommitAction = new CommitAction(self.cm, sudoContext, autoCommitEntries, queryTimeout, () => EmptyAutoCommitAdministration, Set.empty)
        val result = actionManager.executeInTransactionSync(entryCommitAction, false)
        // Entries are registered only after their commit action has run.
        autoCommitEntries.foreach(a => autoCommitAdministration.register(a, sudoContext))
        // The stored entries are returned to commit, which appends them to the committed objects.
        result
      } else Nil
    }
  }

  private def undoCommit(objects: List[IDravivoObject], originals: OriginalMapper)(implicit context: Context): Unit = {
    // A sudo clone is used so every member can be read and written while restoring.
    val sudoContext = context.createSudoClone

    objects.foreach { obj =>
      // OriginalMapper was built from the same list in commit, so a snapshot is expected for each
      // object.
      val original = originals.getOriginal(obj).get
      val current = obj.asInstanceOf[DravivoObject]

      current.setState(original.getState)
      // Virtual members are skipped; only stored members are restored.
      current.getMembers(sudoContext).asScala.values.filterNot(_.isVirtual).foreach { member =>
        val originalMember = original.getMember(sudoContext, member.getName).asInstanceOf[DravivoObjectMember[Object]]

        def setHashStringToOriginal(member: DravivoHashStringImpl): Unit = {
          member.setInitialHash(originalMember.getOriginalValue(sudoContext).asInstanceOf[String])
          member.setMemberValueState(originalMember.getMemberValueState(sudoContext))
          member.setState(originalMember.getState)

          // The hash value is put back only when the original member was CHANGED; the stored
          // string is set as-is through setHashUnsafe.
          if (originalMember.getState == IDravivoObjectMember.MemberState.CHANGED) {
            member.setHashUnsafe(sudoContext, originalMember.getValue(sudoContext).asInstanceOf[String])
          }
        }

        def setMemberToOriginal(): Unit = {
          member.setInitialValue(originalMember.getOriginalValue(sudoContext))
          member.setMemberValueState(originalMember.getMemberValueState(sudoContext))
          member.setState(originalMember.getState)
          val stateChanged = originalMember.getState == IDravivoObjectMember.MemberState.CHANGED

          // autonumber members keep their new value
          if (stateChanged && !member.isInstanceOf[com.dravivo.core.objectmanagement.member.DravivoAutoNumber]) {
            // Changed values are put back with false as the last argument; autonumber members are
            // excluded and keep their new value.
            member.setValue(sudoContext, originalMember.getValue(sudoContext), false)
          }
        }

        // Hash string members need their own path because their initial value is set through
        // setInitialHash.
        member match {
          case member: DravivoHashStringImpl => setHashStringToOriginal(member)
          case _ => setMemberToOriginal()
        }
      }

      // Internal state is notified for each object once its members are restored.
      context.internalState.onUndoCommit(current)
    }
  }
}
