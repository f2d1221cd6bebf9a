/*
 * Manages microflow debugging by holding breakpoints, keyed by microflow object id, and monitors
 * of paused flows, keyed by debug id, in two concurrent maps. Adding a breakpoint finds the object
 * in the named microflow structure, searching loop structures recursively, and sets a flag on the
 * structure that holds it. Removing a breakpoint clears that flag only when no remaining
 * breakpoint points at the same structure. handleMonitor decides whether a running flow pauses at
 * its current object; if it does, it registers the monitor and pushes a paused event. Stepping,
 * continuing and variable inspection all look up that monitor by debug id and throw
 * DebuggerException when it is absent.
 */
package com.dravivo.modules.microflowengine.debugger

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value._
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.logging.ILogNode
import com.dravivo.modules.debugger._
import com.dravivo.modules.debugger.internal.EventPusher
import com.dravivo.modules.microflowengine.actions.loops.LoopAction
import com.dravivo.modules.microflowengine.microflow.impl.{EndEvent, MicroflowImpl, MicroflowObject, StartEvent}
import com.dravivo.modules.microflowengine.microflow.Result
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.modules.microflowengine.{MicroflowEngineModule, MicroflowExecuter}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.json.{JSONArray, JSONObject}

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

class MicroflowDebuggerImpl(component: LocalComponent, engine: MicroflowEngineModule)
  extends FlowDebugger[PausedMicroflowImpl] {

  /**
   * Keyed by the id of the object the breakpoint sits on, so each object holds at most one
   * breakpoint and a later add for the same id replaces the earlier one.
   */
  private val breakpoints: scala.collection.concurrent.Map[UUID, Breakpoint] =
    new ConcurrentHashMap[UUID, Breakpoint]().asScala
  /**
   * Holds only paused flows: entries are added by handleMonitor and removed by deregisterMonitor
   * or stopSession, so its size is the paused-flow count.
   */
  private val monitors: scala.collection.concurrent.Map[UUID, MicroflowMonitor] =
    new ConcurrentHashMap[UUID, MicroflowMonitor]().asScala
  private val logger: ILogNode = component.core.getLogger("MicroflowDebugger")

  /**
   * Stays null until setEventPusher runs, and handleMonitor uses it whenever a flow pauses.
   */
  private var eventPusher: EventPusher = _

  override def setEventPusher(handler: EventPusher): Unit = {
    eventPusher = handler
  }

  /**
   * Replaces the breakpoint set rather than merging with it. A breakpoint that fails with
   * DebuggerException is logged and skipped so the rest still apply; other exceptions propagate.
   */
  override def startSession(newBreakpoints: Iterable[BreakpointInfo]): Iterable[PausedFlow] = {
    removeAllBreakpoints()
    newBreakpoints.foreach(bp => {
      try {
        addBreakpoint(bp)
      } catch {
        case de: DebuggerException => logger.warn("Error applying breakpoint: " + de.getMessage)
      }
    })
    pausedFlows
  }

  override def addBreakpoint(breakpointInfo: BreakpointInfo): Unit = {
    // Null or empty text gives None, an unconditional breakpoint. A parse error becomes a
    // DebuggerException carrying the parser's message.
    def createCondition(conditionText: String): Option[MxExpressionImpl] = {
      Option(conditionText).filter(_.nonEmpty).map {
        text => Try(LanguageParserUtil.parseMxExpression(component, text)) match {
          case Success(expression) => expression
          case Failure(e) => throw new DebuggerException("Failed to parse condition: " + e.getMessage)
        }
      }
    }

    // Breakpoint infos that are not microflow breakpoints are ignored without error.
    breakpointInfo match {
      case info: MicroflowBreakpointInfo =>
        // An unknown microflow name throws before the search starts. The search's null result is
        // turned into None by Option.
        Option(findMicroflowObject(info.objectId,
          Option(engine.getMicroflowStructure(info.microflowName))
            .getOrElse(throw new DebuggerException(s"Unknown microflow '${info.microflowName}'")))) match {
          // For an object inside a loop, the flag goes on the loop's own structure, not on the
          // outer microflow's structure.
          case Some((parentStructure: MicroflowStructure, _)) =>
            parentStructure.setHasBreakpoint(true)
            breakpoints.put(info.objectId, new Breakpoint(component.core, parentStructure, createCondition(info.conditionText)))
          case None =>
            throw new DebuggerException(s"Microflow object with object id '${info.objectId}' not found in microflow '${info.microflowName}'")
        }
      case _ =>
    }
  }

  override def removeBreakpoint(objectId: UUID): Unit = {
    breakpoints.remove(objectId) match {
      // The entry is removed before the check, so only the remaining breakpoints count. For
      // example, with two breakpoints on structure S, removing one leaves the flag true and
      // removing the second sets it false. An unknown id changes nothing.
      case Some(bp) => bp.microflowStructure.setHasBreakpoint(stillHasBreakpoints(bp.microflowStructure))
      case _ =>
    }

    def stillHasBreakpoints(structure: MicroflowStructure) = {
      breakpoints.values.exists(bp => bp.microflowStructure == structure)
    }
  }

  override def stopSession(): Unit = {
    if (component.configuration.isInDevelopment) {
      logger.debug("Disabled microflow debugger.")
    } else {
      logger.info("Disabled microflow debugger.")
    }
    removeAllBreakpoints()
    // Every registered monitor is told to continue before the map is emptied, so no paused flow
    // loses its entry while still waiting.
    monitors.values.foreach(_.continue())
    monitors.clear()
  }

  override def getNumberOfPausedFlows: Int = monitors.size

  override def stepOver(debugId: UUID): Unit = {
    getMonitor(debugId).stepOver()
  }

  override def stepInto(debugId: UUID): Unit = {
    getMonitor(debugId).stepInto()
  }

  override def stepOut(debugId: UUID): Unit = {
    getMonitor(debugId).stepOut()
  }

  override def continueFlow(debugId: UUID): Unit = {
    getMonitor(debugId).continue()
  }

  /**
   * Builds a new snapshot for each monitor on every call, from the microflow that monitor is
   * currently executing.
   */
  override def pausedFlows: Iterable[PausedMicroflowImpl] = {
    monitors.values.map(monitor =>
      new PausedMicroflowImpl(monitor.id, monitor.getCurrentMicroflow)
    )
  }

  override def createDravivoObject(debugId: UUID, variableName: String): Option[JSONObject] = {
    getVariable(debugId, variableName) match {
      case variable: ObjectValue => Some(PausedMicroflowImpl.createDravivoObject(
        variable.value,
        getDebugContext(debugId),
        createMembers = true,
        getFlowName(debugId)
      ))
      case _ => throw new DebuggerException(s"The variable '$variableName' is not a Dravivo object.")
    }
  }

  override def createMxObjectFromList(debugId: UUID, variableName: String, index: Integer): Option[JSONObject] = {
    // List.apply with an index outside the list throws IndexOutOfBoundsException, not
    // DebuggerException.
    val mxObject = getList(debugId, variableName)(index)
    Some(PausedMicroflowImpl.createDravivoObject(
      mxObject,
      getDebugContext(debugId),
      createMembers = true,
      getFlowName(debugId)
    ))
  }

  /**
   * List elements are rendered without members and without a context, unlike the single-object
   * views above.
   */
  override def createList(debugId: UUID, variableName: String): Option[JSONArray]  = {
    val objectArray = new JSONArray()
    val flowName = getFlowName(debugId)
    val objectList = getList(debugId, variableName)
    objectList.foreach(mxObject => {
      objectArray.put(PausedMicroflowImpl.createDravivoObject(mxObject, None, createMembers = false, flowName))
    })
    Some(objectArray)
  }

  private def getList(debugId: UUID, listName: String): List[IDravivoObject] = {
    getVariable(debugId, listName) match {
      case variable: ListValue => variable.value.asScala.toList
      case _ => throw new DebuggerException(s"The variable '$listName' is not a list of Dravivo objects.")
    }
  }

  private def getFlowName(debugId: UUID) = {
    getMonitor(debugId).getCurrentMicroflow.getName
  }

  private def getDebugContext(debugId: UUID): Option[IContext] = {
    Some(getMonitor(debugId).context)
  }

  /**
   * A missing variable and an EmptyValue both throw, so callers only ever receive a set value.
   */
  private def getVariable(debugId: UUID, variableName: String): DravivoValue = {
    val microflowScope = getMonitor(debugId).getCurrentMicroflow.getScope
    microflowScope.getVariable(variableName) match {
      case None => throw new DebuggerException(s"The variable '$variableName' does not exist.")
      case Some(EmptyValue) => throw new DebuggerException(s"The variable '$variableName' is empty.")
      case Some(value) => value
    }
  }

  /**
   * A null microflow throws straight away rather than returning a failed Future. Failures during
   * execution are recovered into a result marked unsuccessful that carries the throwable's text.
   */
  override def execute(context: IContext, flowName: String): Future[DebuggerExecutionResult] = {
    logger.debug(s"Executing microflow '$flowName'.")
    val microflow = engine.createMicroflow(context, flowName, true, Map.empty[String, DravivoValue])
    if (microflow == null) {
      throw new DebuggerException("invalid flow name")
    }
    MicroflowExecuter.execute(component, microflow) map {
      value => DebuggerExecutionResult(success = true, value)
    } recover {
      case t => DebuggerExecutionResult(success = false, new Result(StringValue.of(t.toString)))
    }
  }

  override def hasDebugSession(debugId: UUID): Boolean = {
    monitors.contains(debugId)
  }

  override def log(action: ILogNode => Unit): Unit = action(logger)

  override def getFlowType(): FlowType.Value = FlowType.Microflow

  /**
   * Returns None when the JSON has no microflow name, since it is then not a microflow breakpoint.
   * The object id and the condition must both be present, although the condition may be an empty
   * string; a missing property or a malformed UUID throws.
   */
  override def createBreakpointInfo(jsonObject: JSONObject): Option[BreakpointInfo] = {
    Option(jsonObject.optString(DebuggerConstants.MICROFLOW_NAME, null)) map { microflowName =>
      val objectIdStr = Option(jsonObject.optString(DebuggerConstants.OBJECT_ID, null))
        .getOrElse(throw new DebuggerException(s"Missing property: ${DebuggerConstants.OBJECT_ID}"))
      val objectId = Try {
        UUID.fromString(objectIdStr)
      } getOrElse {
        throw new DebuggerException("Invalid breakpoint")
      }
      val condition = Option(jsonObject.optString(DebuggerConstants.CONDITION, null))
        .getOrElse(throw new DebuggerException(s"Missing property: ${DebuggerConstants.CONDITION}"))
      MicroflowBreakpointInfo(microflowName, objectId, condition)
    }
  }

  /**
   * Flags are reset from the entries that are about to be removed, so clearing must come after.
   */
  private def removeAllBreakpoints(): Unit = {
    breakpoints.foreach {
      case (_, bp) => bp.microflowStructure.setHasBreakpoint(false)
    }
    breakpoints.clear()
  }

  // Searches the structure and, recursively, the structures of its loops; null when the object is not found
  private def findMicroflowObject(objectId: UUID, mainStructure: MicroflowStructure): (MicroflowStructure, MicroflowObject) = {
    // Depth-first search: each object is compared before its loop body is searched, and the first
    // match leaves the whole method through a non-local return from the foreach closure.
    mainStructure.microflowObjects.asScala.foreach { microflowObject =>
      if (objectId.equals(microflowObject.getId)) {
        return (mainStructure, microflowObject)
      }
      if (microflowObject.getMicroflowAction.isInstanceOf[LoopAction]) {
        // The name of the loop body's structure is read from the action's "microflowStructure"
        // input constant.
        val loopStructureName = microflowObject.getMicroflowAction.inputConstants.apply("microflowStructure")
          .asInstanceOf[String]
        val loopStructure = engine.getMicroflowStructure(loopStructureName)
        val objectInLoop = findMicroflowObject(objectId, loopStructure)
        if (objectInLoop != null) {
          return objectInLoop
        }
      }
    }
    null
  }

  /**
   * getOrElse takes its default by name, so the exception is thrown only when the id is missing.
   */
  private def getMonitor(debugId: UUID) = {
    monitors.getOrElse(debugId, {
      throw new DebuggerException("Could not find microflow in debug with id: " + debugId)
    })
  }

  /**
   * Returns true when the flow must pause here, after registering its monitor and announcing the
   * pause.
   */
  def handleMonitor(monitor: MicroflowMonitor): Boolean = {
    val microflow = monitor.getCurrentMicroflow
    val microflowObject = microflow.getCurrentlyExecutingMicroflowObject

    // A start event never ends a step, and an end event ends a step only outside a loop structure.
    def shouldBreakWhenStepping(microflow: MicroflowImpl, microflowObject: MicroflowObject): Boolean = {
      !microflowObject.isInstanceOf[StartEvent] &&
        (!microflowObject.isInstanceOf[EndEvent] || !microflow.isLoop)
    }

    // Locks on this debugger, so concurrent flows make the decision and register one at a time.
    synchronized {
      // The flow continues only when it is in Run mode or at an object where stepping does not
      // stop, and the breakpoint on the current object is absent or evaluates false. For example,
      // Run mode with no breakpoint gives false, and step mode at an ordinary action gives true.
      if ((microflow.getExecutionMode == ExecutionMode.Run || !shouldBreakWhenStepping(microflow, microflowObject)) &&
        !breakpoints.get(microflowObject.getId).exists(_.evaluateExpression(microflow))) {
        false
      } else {
        monitors.put(monitor.id, monitor)
        eventPusher.sendPausedFlowEvent(new PausedMicroflowImpl(monitor.id, microflow))
        true
      }
    }
  }

  /**
   * Removes by debug id, and an id that is not registered is a no-op.
   */
  def deregisterMonitor(monitor: MicroflowMonitor): Unit = {
    monitors.remove(monitor.id)
  }
}
