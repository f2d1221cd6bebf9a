/*
 * Represents one node of a microflow graph: an optional action plus lists of incoming and outgoing
 * flows. The execute method runs the action, then combines the action's error-handling type with
 * the returned value or any thrown exception to choose the next node. Choosing a node means taking
 * the first outgoing flow whose error-handler flag matches and whose condition holds. A node with
 * no action returns empty from execute. The metaInfo JSON keeps the current type and caption in
 * step with setMicroflowAction.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import java.util.UUID

import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows.ModelErrorHandlingType
import com.dravivo.modules.microflowengine.actions.loops.LoopAction
import com.dravivo.modules.microflowengine.actions.other.GatewayAction
import com.dravivo.modules.microflowengine.{MicroflowUtil, actions}
import com.dravivo.modules.microflowengine.microflow._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.json.JSONObject

import scala.jdk.CollectionConverters._

class MicroflowObject(incomingFlows: java.util.List[Flow], outgoingFlows: java.util.List[Flow], id: UUID) {
  require(id != null, "id should not be null")

  private var incoming = incomingFlows
  private var outgoing = outgoingFlows

  private var microflowAction: Option[MicroflowAction] = Option.empty
  /**
   * toString is dispatched dynamically, so a subclass override supplies the initial type here, for
   * example "Start" in StartEvent; in this class it is "" because no action is set yet.
   */
  private val metaInfo = new JSONObject().put("type", toString())

  def execute(microflow: MicroflowImpl): Option[MicroflowObject] = {
    microflowAction.flatMap { microflowActionUnwrapped =>
      var nextMicroflowObject = Option.empty[MicroflowObject]
      try {
        val returnValue = microflowActionUnwrapped execute microflow
        // Thread.interrupted also clears the flag; the thrown InterruptedException is caught below
        // and goes through the same error handling as a failing action.
        if (Thread.interrupted) throw new InterruptedException("Interrupt by admin")

        nextMicroflowObject = processReturnValueAndFindNextMicroflowObject(microflow, microflowActionUnwrapped, returnValue)

      } catch {
        // ROLLBACK rolls back and leaves no next node; CUSTOM rolls back and takes the
        // error-handler flow; CUSTOMWITHOUTROLLBACK takes the error-handler flow without rollback;
        // any other type takes the normal flow.
        case e: Exception =>
          // "use_error_handling", i.e. next outgoing flow should be used
          val shouldRollback = microflowActionUnwrapped.errorHandlingType == ModelErrorHandlingType.ROLLBACK || microflowActionUnwrapped.errorHandlingType == ModelErrorHandlingType.CUSTOM

          if (shouldRollback) microflow.getContext().rollbackTransaction()

          if (microflowActionUnwrapped.errorHandlingType != ModelErrorHandlingType.ROLLBACK) {
            val useErrorHandling = microflowActionUnwrapped.errorHandlingType == ModelErrorHandlingType.CUSTOM || microflowActionUnwrapped.errorHandlingType == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK
            nextMicroflowObject = findNextMicroflowObject(microflow, useErrorHandling)
          }
          MicroflowUtil.processException(e, microflow, microflowActionUnwrapped)
      }

      nextMicroflowObject
    }
  }

  /**
    * Processes the [[MicroflowAction]] return value and defines behaviour on how to proceed based on that result
    * combined with the defined error handler on the activity
    *
    * @param microflow the current [[Microflow]] being executed
    * @param microflowAction the microflowAction which was just executed
    * @param returnValue the [[ReturnValue]] of the executed [[MicroflowAction]]
    * @return the next [[MicroflowObject]] to execute, if any
    */
  private def processReturnValueAndFindNextMicroflowObject(
    microflow: MicroflowImpl, microflowAction: MicroflowAction, returnValue: ReturnValue
  ): Option[MicroflowObject] =
    // Matches on the pair (errorHandlingType, returnValue), so case order matters. A pair listed
    // in no case, such as an Error_NotRollbacked under ROLLBACK, raises MatchError, which the
    // catch in execute handles.
    microflowAction.errorHandlingType -> returnValue match {

      //  Break event
      case (_, Break)
        | (_, Error_CustomRollbacked)
          => findNextMicroflowObject(microflow, useErrorHandler = false)

      // If there is no error but a value, process normally
      case (_, Result(value)) =>
        // A sub-microflow whose declared return type is nothing stores no output variable, even
        // when outputVariableName is set.
        if (!typeIsNothing(microflowAction)) microflowAction.outputVariableName.foreach { name =>
          microflow.getScope.setVariable(name, value)
        }
        findNextMicroflowObject(microflow, useErrorHandler = false)

      // Error is thrown, just continue regardless
      case (ModelErrorHandlingType.CONTINUE, Error_NotRollbacked) =>
        findNextMicroflowObject(microflow, useErrorHandler = false)

      // Error was thrown, look for the error handler flow
      case (ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK, Error_NotRollbacked) =>
        findNextMicroflowObject(microflow, useErrorHandler = true)

      case (ModelErrorHandlingType.CUSTOM, Error_Rollbacked) =>
        findNextMicroflowObject(microflow, useErrorHandler = true)

      // Otherwise just return the Error
      case (_, Error_Rollbacked) =>
        microflow.setReturnValue(Error_Rollbacked.instance)
        Option.empty[MicroflowObject]
    }

  /**
   * Only a SubMicroflowAction with a defined return type can yield true; an absent return type
   * counts as false.
   */
  private def typeIsNothing(action: MicroflowAction): Boolean = action match {
    case a: actions.SubMicroflowAction =>
      a.getReturnType.exists(_.isNothing)
    case _ => false
  }

  // useErrorHandler when true, finds the outgoing flow which is an error handler, when false, looks for the
  // normal outgoing flow.
  protected def findNextMicroflowObject(microflow: MicroflowImpl, useErrorHandler: Boolean): Option[MicroflowObject] = {
    // Flows are tried in list order and the first match wins. Conditions are evaluated against the
    // current component and scope until one matches.
    outgoing.asScala.find { f =>
      f.isErrorHandler == useErrorHandler && f.checkCondition(microflow.getComponent, microflow.getScope)
    } match {
      case Some(nextFlow) => nextFlow.destination
      // With hasNext true, no matching flow is an error rather than the end of the microflow; an
      // override returning false makes this node end the path quietly.
      case None if hasNext => throw new DravivoRuntimeException(getNoConnectingFlowExceptionMessage(microflow))
      case _ => Option.empty
    }
  }

  protected def hasNext: Boolean = true

  private def getNoConnectingFlowExceptionMessage(microflow: MicroflowImpl): String = {
    // For a gateway the message includes $gatewayOutput, for example "No connecting flow found
    // after processing activity 'Check' (gateway value: empty) in microflow 'M'" when the variable
    // is unset.
    val activity = microflowAction match {
      case Some(action: GatewayAction) =>
        val gatewayValue = microflow.getScope.getVariable("$gatewayOutput")
        s"activity '${action.caption}' (gateway value: ${gatewayValue.fold("empty")(_.stringValue)})"
      case Some(action) =>
        s"activity '${action.caption}'"
      case None =>
        getClass.getName
    }
    s"No connecting flow found after processing $activity in microflow '${microflow.getActionName}'"
  }

  def setIncomingFlows(incomingFlows: java.util.List[Flow]): Unit = incoming = incomingFlows

  def setOutgoingFlows(outgoingFlows: java.util.List[Flow]): Unit = outgoing = outgoingFlows

  def setMicroflowAction(action: MicroflowAction): Unit = {
    // A null action becomes None, which resets type to toString() and removes caption; the field
    // is assigned first so that toString sees the new state.
    microflowAction = Option(action)
    microflowAction match {
      case Some(a) =>
        metaInfo.put("type", a.name)
        metaInfo.put("caption", a.caption)
      case None =>
        metaInfo.put("type", toString())
        metaInfo.remove("caption")
    }
  }

  def getIncomingFlows: java.util.List[Flow] = incoming
  def getOutgoingFlows: java.util.List[Flow] = outgoing
  def getMicroflowAction: MicroflowAction = microflowAction.orNull
  def getMetaInfo: JSONObject = metaInfo

  def getObjectName: String = microflowAction.fold(toString())(_.name)
  def getId: UUID = id

  /**
   * LoopAction is checked before the caption, so a loop always shows "NestedLoop"; otherwise a
   * non-empty caption "Validate" gives "'Validate'", and a null or empty caption falls back to the
   * quoted name.
   */
  override def toString(): String = microflowAction match {
    case Some(_: LoopAction) => "NestedLoop"
    case Some(a: MicroflowAction) if Option(a.caption).exists(_.nonEmpty) => s"'${a.caption}'"
    case Some(a: MicroflowAction) => s"'${a.name}'"
    case None => ""
  }
}
