/*
 * Runs a core action on a cloned context, either through monitoring or directly, and records the
 * action's state and exception. The direct path takes a lock shared by the whole process and keyed
 * by action name, unless concurrent execution is allowed. It then pushes the action on the context
 * stack, executes it, and pops the stack and releases the lock in a finally step. Error handling
 * runs only after that cleanup, so an outermost failing action rolls back the transaction before
 * its exception is rethrown or wrapped.
 */
package com.dravivo.basis.actionmanagement

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util

import com.dravivo.basis.action.Context
import com.dravivo.core.actionmanagement.ActionState
import com.dravivo.core.actionmanagement.internal.{CoreActionHandler, InternalCoreAction}
import com.dravivo.core.{CoreRuntimeException, actionmanagement}
import com.dravivo.logging.ILogManager
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserException}
import org.json.JSONObject
import com.dravivo.util.Exceptions

private object CoreActionHandlerImpl {
  /**
   * Stored as the map value for each held lock; doAcquireLock only checks whether the key was
   * already present.
   */
  private[actionmanagement] val MAP_VALUE: CoreActionHandlerImpl.type = CoreActionHandlerImpl
  /**
   * Shared by every handler instance: a key present here means a handler with that action name
   * currently holds the lock.
   */
  private[actionmanagement] var lockedMicroflows = new ConcurrentHashMap[String, Any]()
  /**
   * Numbers the default names, so two unnamed handlers get distinct names such as Unnamed-Action-1
   * and Unnamed-Action-2 and do not block each other.
   */
  private[actionmanagement] var nameCounter = new AtomicLong(0)
}

private[actionmanagement] class CoreActionHandlerImpl(actionManager: ActionManager, logManager: ILogManager, _context: IContext) extends CoreActionHandler with Cloneable {
  require(_context != null, "Context should not be null")

  /**
   * Keeps a clone of the given context rather than the caller's instance; setContext and
   * createClone do the same.
   */
  private var context = _context.createClone()
  private var state: Option[ActionState] = None
  private var exception: Option[Exception] = None
  private var allowsConcurrentExecution: Boolean = false
  private var actionName: String = "Unnamed-Action-" + CoreActionHandlerImpl.nameCounter.incrementAndGet()
  private var metaInfo: JSONObject = new JSONObject()
  private var eventObjects: util.List[core.IDravivoObject] = new util.ArrayList[IDravivoObject]()

  def getContext(): core.IContext = context

  def setContext(_context: core.IContext): Unit = {
    context = _context.createClone()
  }

  /**
   * Monitored execution types go through ActionMonitoring with the meta info text and a fresh weak
   * UUID; all others go through doCall, which does the locking and state tracking.
   */
  def call[R](action: InternalCoreAction[R]): R =
    if (context.getExecutionType.shouldBeMonitored) {
      runMonitoredAction(action)
    } else {
      doCall(action)
    }

  private def runMonitoredAction[R](action: InternalCoreAction[R]): R =
    ActionMonitoring.monitor(
      actionManager,
      logManager,
      context,
      toString(),
      context.getExecutionType.destinationType,
      RandomUuid.weakUuid.toString
    )(action.call())

  /**
   * lockAcquired is set inside the try so the finally step knows whether to pop and unlock. A
   * refused lock calls handleConcurrentExecution and yields null. Any exception is stored as ERROR
   * with a null result, and processErrorState throws it only after cleanup.
   */
  private def doCall[R](action: InternalCoreAction[R]): R = {
    var lockAcquired = false
    val result = try {
      lockAcquired = doAcquireLock()
      val r =
        if (lockAcquired) {
          state = Some(actionmanagement.ActionState.RUNNING)
          context.asInstanceOf[Context].pushOnStack(action.asInstanceOf[core.ICoreAction[_]])
          action.execute()
        }
        else {
          action.handleConcurrentExecution()
          null.asInstanceOf[R]
        }
      // Reached only when nothing was thrown; an ERROR state that the action set itself is kept,
      // so processErrorState still throws.
      processCompletion()
      r
    }
    catch {
      case e: Exception =>
        processException(e)
        null.asInstanceOf[R]
    } finally {
      processFinally(lockAcquired)
    }
    processErrorState()
    result
  }

  private def processCompletion(): Unit = {
    if (!state.contains(ActionState.ERROR)) {
      state = Some(actionmanagement.ActionState.COMPLETED)
    }
  }

  private def processException(e: Exception): Unit = {
    exception = Option(e)
    state = Some(actionmanagement.ActionState.ERROR)
  }

  private def processFinally(lockAcquired: Boolean): Unit = {
    // With concurrent execution allowed, doAcquireLock always reports success and the action was
    // pushed, so only the pop is needed.
    if (allowsConcurrentExecution) {
      context.asInstanceOf[Context].popFromStack()
    }
    if (!allowsConcurrentExecution && lockAcquired) {
      releaseLock()
      context.asInstanceOf[Context].popFromStack()
    }
  }

  private def doAcquireLock(): Boolean = {
    if (allowsConcurrentExecution) {
      true
    } else {
      // putIfAbsent returns null only if no handler held this name. For example, a second handler
      // named A that starts while the first still holds A gets the stored value back and is
      // refused.
      val existingValue = CoreActionHandlerImpl.lockedMicroflows.putIfAbsent(actionName, CoreActionHandlerImpl.MAP_VALUE)
      existingValue == null
    }
  }

  private def releaseLock(): Any =
    CoreActionHandlerImpl.lockedMicroflows.remove(actionName)

  def getActionName(): String = actionName

  def setActionName(actionName: String): Unit = {
    this.actionName = actionName
  }

  def getMetaInfo(): JSONObject = metaInfo

  def setMetaInfo(metaInfo: JSONObject): Unit = {
    this.metaInfo = metaInfo
  }

  def getEventObjects(): util.List[core.IDravivoObject] = eventObjects

  def setEventObjects(eventObjects: util.List[core.IDravivoObject]): Unit = {
    this.eventObjects = eventObjects
  }

  def getState(): actionmanagement.ActionState = state.orNull

  def setState(state: actionmanagement.ActionState): Unit = {
    this.state = Option(state)
  }

  def setAllowsConcurrentExecution(enabled: java.lang.Boolean): Unit = {
    allowsConcurrentExecution = enabled
  }

  /**
   * Object.clone makes a shallow copy, so the clone shares the meta info, event objects and
   * exception references; only its context is cloned again.
   */
  def createClone(): actionmanagement.internal.CoreActionHandler = try {
    val clonedAction = super.clone().asInstanceOf[CoreActionHandlerImpl]
    clonedAction.setContext(context)
    clonedAction
  } catch {
    case e: CloneNotSupportedException =>
      throw new CoreRuntimeException("Cloning of action not supported")
  }

  def getException(): Exception = exception.orNull

  def setException(exception: Exception): Unit = {
    this.exception = Option(exception)
  }

  @throws[Exception]
  private def processErrorState(): Unit = {
    // The finally step has already popped this action, so an empty stack means it was the
    // outermost one.
    if (state.contains(actionmanagement.ActionState.ERROR)) {
      if (context.getActionStack.isEmpty) {
        // Only the outermost action rolls back. A MicroflowException is rethrown unchanged. Other
        // exceptions with no UserException in their chain are wrapped with a rollback message, and
        // a UserException chain falls through unchanged.
        context.rollbackTransaction()
        val cce = exception match {
          case Some(e: MicroflowException) => throw e
          case Some(e: Exception) => e
          case _ => null
        }
        if (cce != null) {
          if (Exceptions.findException(cce, classOf[UserException]) == null) {
            throw new CoreRuntimeException("Exception occurred in action '"
              + this + "', all database changes executed by this action were rolled back", cce)
          }
        }
      }
      // Nested actions skip the rollback and rethrow the stored exception; an ERROR state without
      // a stored exception gets a generic one.
      throw exception.getOrElse(new CoreRuntimeException("Action '" + this + "' ended in error state"))
    }
  }

  def getClonedContext(currentIdentifier: core.IDravivoIdentifier, constraints: util.List[core.IDravivoIdentifier]): core.IContext = {
    val clonedContext = context.createClone().asInstanceOf[Context]
    // Null arguments leave the values the clone already carries.
    if (currentIdentifier != null) {
      clonedContext.setCurrentIdentifier(currentIdentifier)
    }
    if (constraints != null) {
      clonedContext.setContextObjects(constraints)
    }
    clonedContext
  }

  /**
   * This JSON text names the action in monitoring and in error messages.
   */
  override def toString(): String = metaInfo.toString()
}
