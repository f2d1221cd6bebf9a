/*
 * Holds the execution state of one request: its own action stack, execution metadata, flags and
 * runtime request/response. Session, transaction, change-marking and validation calls are
 * forwarded to a RequestScope built once in the constructor. Cloning starts from a shallow
 * Object.clone copy, so a clone shares the original's RequestScope, context-object list and
 * contextId. The helper clones then change only their own copy: sudo, materializer, or an async
 * execution type with a fresh action stack. Two contexts are equal when their current identifier
 * matches and their request scopes report the same session.
 */
package com.dravivo.basis.action

import java.util
import java.util.{Optional, UUID}

import com.google.common.collect.Lists
import com.dravivo.basis.action.user.commithandling.AutoCommitAdministration
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.impl.MxRuntimeImpl
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.basis.session.Session
import com.dravivo.basis.state.{RequestState, RuntimeState}
import com.dravivo.core
import com.dravivo.core.conf.Configuration
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse, MxRuntimeRequest, MxRuntimeResponse}
import com.dravivo.modelstorage.time.CalendarFactory
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.systemwideinterfaces.core.{IContext, ICoreAction, IDravivoIdentifier, IDravivoObject}

import scala.jdk.OptionConverters._

/**
 * The sudo and executionType fields are vars so the clone helpers can change them on the copy
 * without affecting the original.
 */
class ContextImpl(private[this] val session: Session,
                  private[this] val connectionBus: ConnectionBus,
                  override val getSystemConfiguration: Configuration,
                  private var sudo: Boolean,
                  private var executionType: ExecutionType,
                  private val skipAutoCommitCheckOnTransactionEnd: Boolean
                 ) extends Context with Cloneable {


    /**
     * Takes the connection bus from the session's component and starts with execution type
     * UNKNOWN.
     */
    def this(session: Session, configuration: Configuration, sudo: Boolean, skipAutoCommitCheckOnTransactionEnd: Boolean = false) {
      this(session, session.getComponent.connectionBus(), configuration, sudo, ExecutionType.UNKNOWN, skipAutoCommitCheckOnTransactionEnd)
    }

    /**
     * Builds a non-sudo context that keeps the auto-commit check when a transaction ends.
     */
    def this(session: Session, configuration: Configuration) {
      this(session, configuration, false, false)
    }

    /**
     * Created once per constructed context; clone copies this reference, so a context and all its
     * clones use the same transaction, data and variables.
     */
    private val requestScope = new RequestScope(session, connectionBus, skipAutoCommitCheckOnTransactionEnd)
    /**
     * A var so createAsyncActionClone can give the async copy its own empty stack.
     */
    private var actionStack = new util.Stack[ICoreAction[_]]()
    private var contextObjects: util.List[IDravivoIdentifier] = Lists.newArrayList()
    private var currentIdentifier: Option[IDravivoIdentifier] = None
    private var executionId: Option[String] = None
    private var executionThread: Option[Thread] = None
    private var materializer: Boolean = false
    private var _runtimeResponse: Option[MxRuntimeResponse] = None
    private var _runtimeRequest: Option[MxRuntimeRequest] = None

    override val contextId: UUID = RandomUuid.weakUuid()

    override def getExecutionType(): ExecutionType = executionType

    override def setExecutionType(executionType: ExecutionType): Unit = {
      // Only a change back to UNKNOWN is refused, and only after the request scope holds state;
      // e.g. CLIENT_ASYNC to UNKNOWN with state throws, while UNKNOWN to CLIENT_ASYNC or resetting
      // the same value passes.
      if (executionType == ExecutionType.UNKNOWN && this.executionType != executionType && requestScope.hasState) {
        throw new IllegalStateException("Execution type cannot be changed after state has been initialized.")
      }

      this.executionType = executionType
    }

    override def internalState(): RequestState = requestScope.internalState

    override def runtimeState: RuntimeState = requestScope.runtimeState

    /**
     * Passes this context along so the request scope can build its administration for it.
     */
    override def autoCommitAdministration(): AutoCommitAdministration = requestScope.autoCommitAdministration(this)

    override def getSession(): Session = requestScope.session
    override def getRequestStartTime(): Long = requestScope.requestStartTime

    override def getData(): util.Map[String, AnyRef] = requestScope.data

    override def getCurrentUserObjectOpt: Option[IDravivoObject] = requestScope.getCurrentUserObject(this)

    override def getVariables(): util.Map[String, AnyRef] = requestScope.variablesMap
    override def registerTransactionListener(listener: TransactionListener): Unit = requestScope.registerTransactionListener(listener)

    final override def getTransactionId(): UUID = requestScope.getTransactionId
    override def isInTransaction(): Boolean = requestScope.isInTransaction
    override def startTransaction(): Unit = requestScope.startTransaction()
    override def rollbackTransaction(): Unit = requestScope.rollbackTransaction()
    override def endTransaction(): Unit = requestScope.endTransaction()

    override def markAsCommitted(ids: Seq[IDravivoIdentifier]): Unit = requestScope.markAsCommitted(ids)
    override def markAsDeleted(ids: Seq[IDravivoIdentifier]): Unit = requestScope.markAsDeleted(ids)
    override def markAsUpdated(ids: Seq[IDravivoIdentifier]): Unit = requestScope.markAsUpdated(ids)
    override def markAsRollbacked(ids: Seq[IDravivoIdentifier]): Unit = requestScope.markAsRollbacked(ids)

    override def addDataValidation(newDvInfo: DataValidationInfo): Unit = requestScope.addDataValidation(newDvInfo)
    override def getDataValidationList(): java.util.Collection[DataValidationInfo] = requestScope.getDataValidationList

    /**
     * Returns a copy of the stack, so callers cannot push or pop through it; the actions
     * themselves are the same objects.
     */
    final override def getActionStack(): util.Stack[ICoreAction[_]] = this.actionStack.clone().asInstanceOf[util.Stack[ICoreAction[_]]]
    final override def pushOnStack(action: ICoreAction[_]): Unit = this.actionStack.push(action)
    final override def popFromStack(): Unit = this.actionStack.pop()

    /**
     * Each default is the current field value, so named arguments change only what is given; the
     * type still goes through setExecutionType and its check.
     */
    def setExecutionInfo(newExecutionId: Option[String] = executionId, newExecutionType: ExecutionType = executionType, newExecutionThread: Option[Thread] = executionThread): Unit = {
      this.executionId = newExecutionId
      this.setExecutionType(newExecutionType)
      this.executionThread = newExecutionThread
    }

    /**
     * Returns null while no execution id has been set; a null argument to the setter clears it.
     */
    override def getExecutionId(): String = executionId.orNull
    override def setExecutionId(executionId: String): Unit = {
      this.executionId = Option(executionId)
    }

    override def getCurrentIdentifier(): IDravivoIdentifier = currentIdentifier.orNull
    final override def setCurrentIdentifier(currentIdentifier: IDravivoIdentifier): Unit = {
      this.currentIdentifier = Option(currentIdentifier)
    }

    override def isSudo(): Boolean = sudo
    override def isMaterializer: Boolean = materializer

    final override def getContextObjects(): util.List[IDravivoIdentifier] = this.contextObjects
    /**
     * Rejects a null list or any null element; the accepted list is stored as-is, so the caller's
     * later changes to it are seen here.
     */
    final override def setContextObjects(contextObjects: util.List[IDravivoIdentifier]): Unit = {
      if (contextObjects == null) {
        throw new IllegalArgumentException("Context objects should not be null")
      } else if (contextObjects.contains(null)) {
        throw new IllegalArgumentException("The list with context objects you try to add must not contain NULL values")
      }
      this.contextObjects = contextObjects
    }
    override def getExecutionThread(): Thread = executionThread.orNull
    override def setExecutionThread(executionThread: Thread): Unit = this.executionThread = Option(executionThread)

    /**
     * Option(...) turns a null argument into None, which clears the stored value.
     */
    override def runtimeRequest_=(request: MxRuntimeRequest): Unit = _runtimeRequest = Option(request)
    override def runtimeResponse_=(response: MxRuntimeResponse): Unit = _runtimeResponse = Option(response)
    /**
     * Casts to the concrete runtime type, so another IMxRuntimeRequest implementation fails with a
     * ClassCastException.
     */
    override def setRuntimeRequest(request: IMxRuntimeRequest): Unit = runtimeRequest = request.asInstanceOf[MxRuntimeRequest]
    override def setRuntimeResponse(response: IMxRuntimeResponse): Unit = runtimeResponse = response.asInstanceOf[MxRuntimeResponse]
    /**
     * Widens the stored value to the interface type and converts it to a Java Optional for Java
     * callers.
     */
    override def getRuntimeRequest(): Optional[IMxRuntimeRequest] = runtimeRequest.map(r => r: IMxRuntimeRequest).toJava
    override def getRuntimeResponse(): Optional[IMxRuntimeResponse] = runtimeResponse.map(r => r: IMxRuntimeResponse).toJava
    override def runtimeResponse: Option[MxRuntimeResponse] = _runtimeResponse
    override def runtimeRequest: Option[MxRuntimeRequest] = _runtimeRequest

    override def clone(): ContextImpl = {
      try {
        // Shallow field copy: every field refers to the same object as in the original until it is
        // replaced below.
        val clone = super.clone().asInstanceOf[ContextImpl]
        if (currentIdentifier.nonEmpty) {
          // Gives the clone its own identifier instance by copying it with its object type, so
          // both contexts do not hold the same identifier object.
          clone.currentIdentifier = currentIdentifier.map{ id =>
            id.asInstanceOf[DravivoIdentifier].copy(objectType = id.getObjectType)
          }
        }
        clone
      } catch {
        // Wraps the checked exception in the core runtime exception so callers need not handle it.
        case e: CloneNotSupportedException =>
          throw new core.CoreRuntimeException("Failed to clone Context and/or the Context actionList", e)
      }
    }
    override def createClone(): IContext = this.clone()
    override def createSudoClone(): Context = {
      val ctx = clone()
      // The flag is set on the clone only; the original keeps its own sudo value.
      ctx.sudo = true
      ctx
    }
    override def createMaterializerClone: Context = {
      val ctx = clone()
      ctx.materializer = true
      ctx
    }
    /**
     * Looks up the calendar factory from the session's runtime, which must be an MxRuntimeImpl or
     * the cast fails.
     */
    override def calendarFactory: CalendarFactory = session.getComponent.runtime.asInstanceOf[MxRuntimeImpl].calendarFactory
    private def resetActionStackForAsyncAction(): Unit = {
      actionStack = new util.Stack[ICoreAction[_]]()
    }
    override def createAsyncActionClone: Context = {
      val ctx = clone()
      // Assigned directly, bypassing the UNKNOWN check in setExecutionType; the fresh stack keeps
      // async pushes and pops off the caller's stack.
      ctx.executionType = ExecutionType.CLIENT_ASYNC
      ctx.resetActionStackForAsyncAction()
      ctx
    }

    override def hashCode(): Int = {
      val prime = 31
      var result = 1
      // Uses 0 when there is no identifier or session id; with neither, the result is 31 * (31 * 1
      // + 0) + 0 = 961.
      result = prime * result + currentIdentifier.fold(0)(_.hashCode())
      result = prime * result + (if (getSession().getId == null) 0
      else getSession().getId.hashCode)
      result
    }

    override def equals(obj: Any): Boolean = {
      obj match {
        case _: ContextImpl =>
          val other = obj.asInstanceOf[ContextImpl]
          if (this eq other) {
            return true
          }
          // Option comparison, so two contexts with no current identifier count as matching here.
          if (this.currentIdentifier != other.currentIdentifier) return false
          // The session comparison is left to the request scope instead of comparing the sessions
          // here.
          requestScope.isInSameSession(other.requestScope)
        case _ => false

      }
    }

    /**
     * Shows only the session, so contexts with different identifiers can print the same text.
     */
    override def toString(): String = {
      "Context::[" + getSession() + "]"
    }

}
