/*
 * Runs a microflow as a user action on a cloned context, walking from the start object through
 * each object's execute result until none is returned. Before each step, the debugger monitor is
 * consulted. Construction records meta info, puts the session object into the scope and publishes
 * a creation event. A nested microflow finds the nearest calling microflow on the action stack and
 * reuses its monitor, taking over step mode and loop details from it. Whether a transaction is
 * started or ended depends on the transaction flag and the final return value. A stored exception
 * is rethrown once cleanup has run.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import java.util

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.event
import com.dravivo.basis.event.EventConstants
import com.dravivo.basis.value
import com.dravivo.core.internal.ICore
import com.dravivo.logging.ILogNode
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.actions.loops.LoopAction
import com.dravivo.modules.microflowengine.debugger.{ExecutionMode, MicroflowMonitor}
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl._
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, _}
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.shared.util.StringUtils
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core._
import org.json.JSONObject
import com.dravivo.util.Exceptions

/**
 * The superclass receives a clone of the given context, sudo or plain depending on the structure,
 * so getContext returns that clone while the raw context parameter is used only for the session
 * lookup below.
 */
class MicroflowImpl(
  private[this] val component: LocalComponent,
  private[this] val context: IContext,
  private[this] val structure: MicroflowStructure,
  private[this] val executeInTransaction: Boolean,
  private[this] val allowsConcurrentExecution: Boolean)
  extends UserAction[AnyRef](cloneContext(structure, context))
    with Microflow {

  private val logger: ILogNode = component.core.getLogger("MicroflowEngine")

  private val name: String = structure.name
  private val startSource: MicroflowObject = structure.startMicroflowObject

  /**
   * Replaceable through setScope, so callers may swap in a different variable scope during
   * execution.
   */
  private var scope: Scope = new ScopeImpl(this)

  private var maybeMonitor: Option[MicroflowMonitor] = None
  private var exceptionToRethrow: Option[Throwable] = None
  private var currentlyExecutingMicroflowObject: Option[MicroflowObject] = None

  /**
   * Stays Result.empty until an activity calls setReturnValue.
   */
  private var returnValue: ReturnValue = Result.empty

  private var executionMode: ExecutionMode = ExecutionMode.Run
  private var doStepInto: Boolean = false
  private var whenLockedActionName: String = ""
  private var i18nWhenLockedMessageKey: String = ""
  private var loop: Boolean = false
  private var callingFlowName: String = ""

  setMetaInfo(getMetaInfo.put("type", "Microflow").put("name", name))
  // Drops any current_activity entry so the meta info only gains one once the first activity runs.
  getMetaInfo.remove("current_activity")
  Option(context.getSession).foreach(session =>
    scope.setVariable("currentSession", value.ObjectValue(session.getDravivoObject)))
  setAllowsConcurrentExecution(allowsConcurrentExecution)
  component.runtime.sendEvent(
    EventConstants.MicroflowCreatedTopic,
    event.EventConstants.Context -> getContext,
    event.EventConstants.Microflow -> this)

  override def getContext(): Context = super.getContext().asInstanceOf[Context]

  def getComponent: LocalComponent = component

  private def createMonitor(): MicroflowMonitor = {
    // We need the clone context here, so we cannot use the 'context' constructor parameter.
    val realContext: Context = getContext
    findCallingMicroflow(realContext) match {
      case Some(callingFlow) => {
        // Being called from a loop activity is recorded so the monitor can report the iteration's
        // calling flow by name.
        if (callingFlow.getCurrentlyExecutingMicroflowObject.getMicroflowAction.isInstanceOf[LoopAction]) {
          loop = true
          callingFlowName = callingFlow.getName
        }
        if (callingFlow.stepInto) {
          setExecutionMode(ExecutionMode.Step)
        }
        // Do not create a new monitor but reuse the one we found
        callingFlow.getMonitor
      }
      case _ => new MicroflowMonitor(component, realContext)
    }
  }

  /**
   * Scans the action stack from top to bottom and returns the nearest MicroflowImpl other than
   * this instance, or None when it runs outside any microflow.
   */
  private def findCallingMicroflow(context: Context): Option[MicroflowImpl] = {
    val stack: util.Stack[ICoreAction[_]] = context.getActionStack
    (stack.size() - 1).to(0, -1)
      .map(i => stack.get(i))
      .collectFirst { case ma: MicroflowImpl if ma ne this => ma }
  }

  @throws[Exception]
  override def executeAction(): AnyRef = {
    // The monitor is created first so getMonitor is set before any activity runs.
    val monitor = createMonitor()
    maybeMonitor = Some(monitor)

    if (executeInTransaction) {
      getContext.startTransaction()
    }
    if (logger.isDebugEnabled) {
      logger.debug(s"[${getContext.getExecutionId}] Starting execution of microflow '$name'")
    }
    try {
      currentlyExecutingMicroflowObject = Option(startSource)
      // Each pass runs one activity; the loop ends once an activity's execute returns no
      // successor.
      while (currentlyExecutingMicroflowObject.nonEmpty) {
        executeAfterBreakingIfNecessary(monitor)
      }
    } catch {
      case e: Exception =>
        // Only failures with no MicroflowException anywhere in their cause chain are logged here;
        // every exception is rethrown either way.
        if (Exceptions.findException(e, classOf[MicroflowException]) == null) {
          logger.error(s"Exception occurred between two microflow object executions, microflow '$name' is terminated.", e)
        }
        throw e
    } finally {
      // Error_CustomRollbacked always needs endTransaction, Error_Rollbacked never does, and any
      // other value ends one only if this flow started one.
      val endNeeded = returnValue match {
        case Error_CustomRollbacked => true
        case Error_Rollbacked => false
        case _ => executeInTransaction
      }
      if (endNeeded) {
        getContext.endTransaction()
      }
      if (logger.isDebugEnabled) {
        logger.debug(s"[${getContext.getExecutionId}] Finished execution of microflow '$name'")
      }
      // Thrown from finally, so a stored exception replaces both the normal result and any
      // exception already propagating.
      exceptionToRethrow.foreach(throw _)
    }

    returnValue match {
      // A Result is unwrapped to its inner value; other return value kinds are returned unchanged.
      case res: Result => res.value.get // unbox value
      case res => res
    }
  }

  @throws[com.dravivo.core.CoreException]
  @throws[UserException]
  override def handleConcurrentExecution(): Unit = {
    // The when-locked microflow takes precedence, then the translated message key, then a generic
    // message naming the action.
    if (!StringUtils.isEmpty(whenLockedActionName))
      try component.core.microflowCall(whenLockedActionName).execute(getContext)
      catch {
        case ex: Exception => throw new com.dravivo.core.CoreException(ex)
      }
    else if (!StringUtils.isEmpty(i18nWhenLockedMessageKey))
      throw new UserException(UserException.ExceptionCategory.Custom, component.core.getInternationalizedString(getContext, i18nWhenLockedMessageKey))
    else throw new UserException(UserException.ExceptionCategory.Custom, "Action '" + getActionName + "' has not been executed, as it does not allow concurrent execution")
  }

  def executeAfterBreakingIfNecessary(monitor: MicroflowMonitor): Unit = {
    // Meta info is rebuilt for every activity so current_activity always describes the object
    // about to run.
    val metaInfo: JSONObject = getMetaInfo.put("type", "Microflow").put("name", name)
    currentlyExecutingMicroflowObject.foreach(m => metaInfo.put("current_activity", m.getMetaInfo))
    setMetaInfo(metaInfo)
    if (logger.isTraceEnabled) {
      logger.trace(s"[${getContext.getExecutionId}] Executing activity: $getMetaInfo")
    }
    // Cleared before the monitor is consulted, so a step-into request applies to one activity
    // only.
    setStepInto(false)
    monitor.handleExecution()
    // The executed object returns its successor, which becomes the next activity, or None to
    // finish.
    this.currentlyExecutingMicroflowObject = currentlyExecutingMicroflowObject.flatMap(
      _.execute(this))
  }

  def setExceptionToRethrow(exception: Exception): Unit = {
    exceptionToRethrow = Some(exception)
  }

  override def getScope: Scope = {
    scope
  }

  def setScope(scope: Scope): Unit = {
    this.scope = scope
  }

  override def getName: String = {
    name
  }

  def getReturnValue: ReturnValue = {
    returnValue
  }

  def setReturnValue(returnValue: ReturnValue): Unit = {
    // The declared return type is resolved on each call; for example, a LongValue 5 with a Decimal
    // return type is stored as DecimalValue(5), and an enumeration value becomes a StringValue of
    // its identifier.
    val returnType = component.core.createDataType(structure.returnType)
    this.returnValue = returnValue match {
      // Enumeration values are returned as their identifier,
      // long values become decimals when the declared return type is Decimal
      case Result(e: value.EnumerationValue) => Result(value.StringValue.of(e.value.getIdentifier))
      case Result(l: value.LongValue) if returnType.getType == DataTypeEnum.Decimal => Result(value.DecimalValue(l.value))
      case _ => returnValue
    }
  }

  final def setI18NWhenLockedMessageKey(i18nWhenLockedMessageKey: String): Unit = {
    this.i18nWhenLockedMessageKey = i18nWhenLockedMessageKey
  }

  final def setWhenLockedActionName(whenLockedActionName: String): Unit = {
    this.whenLockedActionName = whenLockedActionName
  }

  def getCurrentlyExecutingMicroflowObject: MicroflowObject = {
    // Returns null once execution has finished or before it starts.
    currentlyExecutingMicroflowObject.orNull
  }

  def getStructure: MicroflowStructure = {
    structure
  }

  def getExecutionMode: ExecutionMode = {
    executionMode
  }

  def setExecutionMode(executionMode: ExecutionMode): Unit = {
    this.executionMode = executionMode
  }

  def stepInto: Boolean = {
    doStepInto
  }

  def setStepInto(stepInto: Boolean): Unit = {
    doStepInto = stepInto
  }

  def isLoop: Boolean = {
    loop
  }

  def getCallingFlowName: String = callingFlowName

  /**
   * Returns null until executeAction has created or borrowed a monitor.
   */
  def getMonitor: MicroflowMonitor = maybeMonitor.orNull

  def getCore: ICore = component.core
}

object MicroflowImpl {
  val ITERATION: String = "iteration"
  val ITERATIONS: String = "iterations"

  /**
   * Sudo mode in the structure selects a sudo clone; otherwise a plain clone is made.
   */
  private def cloneContext(structure: MicroflowStructure, context: IContext): IContext = structure match {
    case _ if structure.runInSudoMode => context.createSudoClone
    case _ => context.createClone
  }
}
