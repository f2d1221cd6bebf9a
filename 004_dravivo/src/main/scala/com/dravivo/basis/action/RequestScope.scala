package com.dravivo.basis.action

import com.dravivo.basis.action.user.commithandling.{AutoCommitAdministration, AutoCommitUtil}
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.session.{Session, UserSession}
import com.dravivo.basis.state.{EmptyRuntimeState, RequestState, RequestStateImpl, RuntimeState, RuntimeStateImpl}
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.shared.util.MiscUtils
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import java.util
import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, ConcurrentMap}
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

private object RequestScope {
  // See doc comment to [[RequestScope#transactionIdOption]].
  private val ROOT_ID = RandomUuid.weakUuid()

  case class SavePoint(id: UUID,
                       committedIds: mutable.Buffer[Long] = mutable.Buffer[Long](),
                       rollbackedIds: mutable.Buffer[Long] = mutable.Buffer[Long](),
                       deletedIds: mutable.Buffer[Long] = mutable.Buffer[Long]()) {

    def clearStateRegistration(): Unit = {
      committedIds.clear()
      rollbackedIds.clear()
      deletedIds.clear()
    }

    def pushStateRegistration(subSavePoint: SavePoint): Unit = {
      committedIds ++= subSavePoint.committedIds
      rollbackedIds ++= subSavePoint.rollbackedIds
      deletedIds ++= subSavePoint.deletedIds
    }

    def processState(state: RequestState): Unit = {
      state.markAsCommitted(committedIds.toList)
      state.markAsRollbacked(rollbackedIds.toList)
      state.markAsDeleted(deletedIds.toList)
    }

  }

}

/**
  * Represents the data changed or used within a certain request. Includes request state (changes overlay) and, transactional state.
  *
  * *Attention!!* Accesses to methods in this class must be synchronized for any access can start a transaction.
  */
private[action] class RequestScope(val session: Session, connectionBus: ConnectionBus, skipAutoCommitCheckOnTransactionEnd: Boolean = false) {

  private val savepointQueue: mutable.Stack[RequestScope.SavePoint] = mutable.Stack(
    // Insert the first bottom element. There should be at least one element in the stack for tracking objects changed outside any savepoint.
    RequestScope.SavePoint(id = RequestScope.ROOT_ID)
  )

  /**
    * Set with the ID of the transaction represented by this scope or `None` if there is no active transaction.
    * Implementation uses transaction id to differentiate between transactions.
    * Due to the fact savepoints are represented by other UUIDs and not the transaction UUID we use the [[RequestScope.ROOT_ID]]
    * as the id of the "savepoint" for objects changed outside any savepoint = transaction itself.
    */
  private var transactionIdOption: Option[UUID] = None

  /**
    * Object store for the changes that are done in the current request.
    */
  private var stateOption: Option[RequestState] = None

  @volatile
  private var _runtimeState: RuntimeState = EmptyRuntimeState

  private var currentUserObjectOption: Option[IDravivoObject] = None
  private var autoCommitAdministration: Option[AutoCommitAdministration] = None
  /**
   * The map is keyed by identity. Registering the same instance twice keeps one entry, while two
   * distinct but equal listeners are both notified. Listeners are cleared after a full commit or
   * rollback, so they last one transaction.
   */
  private val transactionListeners: util.Map[TransactionListener, TransactionListener] = util.Collections.synchronizedMap(new util.IdentityHashMap[TransactionListener, TransactionListener])

  val requestStartTime: Long = System.currentTimeMillis
  val dataValidationInfo: ConcurrentHashMap[Long, DataValidationInfo] = new ConcurrentHashMap[Long, DataValidationInfo]
  val variablesMap: ConcurrentMap[String, Object] = new ConcurrentHashMap[String, Object]
  val data: util.Map[String, Object] = new ConcurrentHashMap[String, Object]

  /**
   * Loaded at most once per scope, and later calls ignore their context.
   */
  def autoCommitAdministration(context: Context): AutoCommitAdministration = synchronized {
    autoCommitAdministration.getOrElse({
      val aca = AutoCommitUtil.loadAutoCommitAdministration(context)
      autoCommitAdministration = Some(aca)
      aca
    })
  }

  /**
    * @param context A context used to retrieve the user in case it was changed in the current scope.
    * @return [[scala.None]] if the session is not a user session.
    */
  def getCurrentUserObject(context: IContext): Option[IDravivoObject] = synchronized {
    session match {
      case us: UserSession =>
        // A user object changed in this scope is retrieved again on every call, and the result
        // replaces the cached value. Otherwise the session's user is cached on first use.
        if (userIsChanged) {
          retrieveAndSetUser(context, us)
        } else {
          currentUserObjectOption.orElse {
            val sessionUser = us.getUser.map(_.getDravivoObject)
            currentUserObjectOption = sessionUser
            sessionUser
          }
        }
      case _ =>
        None
    }
  }

  /**
    * @return `true` is the current scope state [[com.dravivo.basis.state.RequestState]] is not empty, `false` otherwise.
    */
  def hasState: Boolean = synchronized {
    stateOption.nonEmpty
  }

  /**
   * The state is created lazily and wired to a fresh runtime state. The runtime state is volatile,
   * so runtimeState can be read without the lock.
   */
  def internalState(): RequestState = synchronized {
    stateOption match {
      case Some(s) => s
      case None    =>
        val state = new RequestStateImpl()
        stateOption = Some(state)
        val runtimeState = new RuntimeStateImpl()
        state.registerStateListener(runtimeState)
        _runtimeState = runtimeState
        state
    }
  }

  def runtimeState: RuntimeState = {
    _runtimeState
  }

  def getTransactionId: UUID = synchronized {
    transactionIdOption.orNull
  }

  def isInTransaction: Boolean = synchronized {
    transactionIdOption.nonEmpty
  }

  /**
   * Every call must be matched by one endTransaction or rollbackTransaction, because nested calls
   * each push a savepoint that those methods pop.
   */
  def startTransaction(): Unit = synchronized {
    transactionIdOption match {
      case Some(id) =>
        // Is there a transaction already in progress? If so add savepoint.
        pushSavePoint(id)
      case None =>
        // Start a new transaction
        transactionIdOption = Some(connectionBus.startTransaction())
    }
  }

  /**
    * Roll back to last savepoint or roll back entire transaction.
    */
  def rollbackTransaction(): Unit = synchronized {
    transactionIdOption.foreach(id => {
      if (!popSavepointForRollback(id)) { // Otherwise roll back the entire transaction
        try {
          connectionBus.rollbackTransaction(id)
          transactionIdOption = None
          // Each listener call is wrapped in Try, so a failing listener neither stops the others
          // nor prevents the clear and the reset.
          transactionListeners.asScala.keys.foreach(l => Try {
            l.afterTransactionRollback()
          })
          transactionListeners.clear()
        } finally {
          // A full rollback discards the root registrations without applying them to the request
          // state.
          savepointQueue.top.clearStateRegistration()
        }
      } else {
        transactionListeners.asScala.keys.foreach(l => Try { l.afterSavePointRollback() })
      }
    })
  }

  /**
    * Endpoint to end transaction or nested transaction.
    */
  def endTransaction(): Unit = synchronized {

    def verifyNoAutoCommitsExist(sessionType: String): Unit = {
      // The check runs only when a request state exists, because the runtime state is filled only
      // after internalState has created one.
      if (stateOption.nonEmpty && runtimeState.retrieve.exists(_.getState == IDravivoObject.ObjectState.AUTOCOMMITTED)) {
        throw new DravivoRuntimeException("Autocommitted objects detected at end of transaction for "
                                           + sessionType + " session for entities: " +
                                           runtimeState.retrieve
                                             .filter(_.getState == IDravivoObject.ObjectState.AUTOCOMMITTED)
                                             .groupBy(_.getType)
                                             .map { case (k, v) => "\n - " + k + ": " + v.toSeq.length + " instances" }
                                             .mkString(""))
      }
    }

    transactionIdOption.foreach(id => {

      // The following removes the top savepoint from the stack, if there is one above the root.
      if (!popSavepointForCommit(id)) { // Otherwise end the entire transaction
        try {
          if (!skipAutoCommitCheckOnTransactionEnd) {
            // Run an extra verification on autocommitted objects, only for system and long-lived sessions.
            if (session.isSystemSession) {
              verifyNoAutoCommitsExist("system")
            } else if (session.isLongLived) {
              verifyNoAutoCommitsExist("long-lived user")
            }
          }

          connectionBus.commitTransaction(id)
          transactionIdOption = None
          // Only the root savepoint is processed here. By this point every committed nested
          // savepoint has already been merged into it.
          stateOption.foreach(savepointQueue.top.processState(_))
          transactionListeners.asScala.keys.foreach(l => Try { l.afterTransactionCommit()})
          transactionListeners.clear()
        } finally {
          // Runs even if the commit or the auto-commit check throws, so the root registrations
          // from this transaction never leak into the next one.
          savepointQueue.top.clearStateRegistration()
        }
      } else {
        transactionListeners.asScala.keys.foreach(l => Try { l.afterSavePointCommit() })
      }
    })
  }

  /**
   * The ids are recorded on the current top savepoint, so they are kept or dropped together with
   * it.
   */
  def markAsCommitted(ids: Seq[IDravivoIdentifier]): Unit = {
    savepointQueue.top.committedIds ++= ids.map(_.toLong)
  }

  /**
   * Unlike commit and rollback marks, deletes are also applied to the request state immediately.
   */
  def markAsDeleted(ids: Seq[IDravivoIdentifier]): Unit = {
    stateOption.foreach(s => {
      ids.foreach(s.onDelete)
    })
    savepointQueue.top.deletedIds ++= ids.map(_.toLong)
  }

  def markAsRollbacked(ids: Seq[IDravivoIdentifier]): Unit = {
    savepointQueue.top.rollbackedIds ++= ids.map(_.toLong)
  }

  def markAsUpdated(ids: Seq[IDravivoIdentifier]): Unit = {
    stateOption.foreach(_.markAsUpdated(ids.toList))
  }

  /*
   ============
   Private APIs
   ============
   */

  private def pushSavePoint(transactionId: UUID) = {
    savepointQueue.push(RequestScope.SavePoint(
      id = connectionBus.addSavepoint(transactionId)
    ))
  }

  private def popSavepointForRollback(transactionId: UUID) = {
    // The root entry is a sentinel that is never popped. When it is on top there is no savepoint
    // left, and the caller ends the whole transaction instead.
    if (savepointQueue.top.id != RequestScope.ROOT_ID) {
      val savePoint = savepointQueue.pop()
      connectionBus.rollbackSavepoint(transactionId, savePoint.id)
      true
    } else {
      false
    }
  }

  /**
   * A committed savepoint's registrations are merged into the one below it, so they reach the
   * request state only when the whole transaction commits. A rolled-back savepoint's registrations
   * are simply dropped.
   */
  private def popSavepointForCommit(transactionId: UUID) = {
    if (savepointQueue.top.id != RequestScope.ROOT_ID) {
      val savePoint = savepointQueue.pop()
      connectionBus.removeSavepoint(transactionId, savePoint.id)
      savepointQueue.top.pushStateRegistration(savePoint)
      true
    } else {
      false
    }
  }

  def getDataValidationList: util.Collection[DataValidationInfo] = {
    dataValidationInfo.values()
  }

  /**
   * A second entry with the same guid is merged into the first one and not stored, so the first
   * instance stays in the map.
   */
  def addDataValidation(newDvInfo: DataValidationInfo): Unit = synchronized {
    Option(dataValidationInfo.get(newDvInfo.guid)) match {
      case Some(dvInfo) =>
        newDvInfo.errorFields.asScala.foreach {
          case (key, value) =>
            dvInfo.addErrorField(key, value)
        }
        newDvInfo.failedValidations.asScala.foreach {
          case (str, validations) =>
            dvInfo.addErrorField(str, validations)
        }
      case None => dataValidationInfo.put(newDvInfo.guid, newDvInfo)
    }
  }

  def isInSameSession(requestScope: RequestScope): Boolean = {
    session.getId == requestScope.session.getId
  }

  def registerTransactionListener(listener: TransactionListener): Unit = {
    MiscUtils.ignoreResult(transactionListeners.put(listener, listener))
  }

  private def retrieveAndSetUser(context: IContext, userSession: UserSession): Option[IDravivoObject] = {
    // A context is required only on this path, when the user was changed in this scope.
    require(context != null, "Context cannot be null")

    val core = session.getComponent.core
    val currentUser = core.retrieveId(context.createSudoClone, userSession.getUserId)
    currentUserObjectOption = Option(currentUser)
    currentUserObjectOption
  }

  private def userIsChanged: Boolean = session match {
    case us: UserSession =>
      val userObject = runtimeState.retrieve(us.getUserId)
      userObject.exists(_.isChanged)
    case _ =>
      false
  }

}
