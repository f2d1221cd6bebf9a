/*
 * Serves a JSON debugging protocol over HTTP. Each request is checked against a password header,
 * parsed for an action name, checked against the current session token and dispatched to the
 * Debugger, and the reply is written as JSON. START_SESSION creates a random session token. Every
 * later action except START_SESSION must echo that token, and STOP_SESSION clears it, so a client
 * must start a session before doing anything else. Outcomes map to status 0 (success), 2
 * (DebuggerException) and 1 (any other exception), while failed authentication gives HTTP 401 with
 * an empty JSON body.
 */
package com.dravivo.modules.debugger.internal

import com.dravivo.basis.component.LocalComponent
import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.modules.debugger.{BreakpointInfo, Debugger, DebuggerConstants, DebuggerException, FlowType}
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.core.AuthenticationRuntimeException
import org.json.{JSONArray, JSONObject}
import com.dravivo.util.using.Using
import org.apache.commons.io.IOUtils

import java.util.{Base64, UUID}
import scala.jdk.CollectionConverters._

/**
 * One handler instance holds a single session token for all callers, so a new START_SESSION makes
 * any earlier client's token invalid.
 */
class DebuggerHandler(component: LocalComponent, debugger: Debugger, password: String) extends IRequestHandler {

  private val logger: ILogNode = component.core.getLogger("Connector")

  private val debuggerLogger: ILogNode = component.core.getLogger("MicroflowDebugger")

  /**
   * The password is encoded once, and the header is compared as Base64 text: a password of "abc"
   * must arrive as "YWJj".
   */
  private val base64Password = new String(Base64.getEncoder.encode(password.getBytes("UTF-8")), "UTF-8")

  /**
   * None until START_SESSION; written by the start and stop actions and read by
   * validateSessionToken.
   */
  private var sessionToken: Option[UUID] = None

  override def doProcessRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    response.setContentType("application/json")
    response.setCharacterEncoding("UTF-8")

    val responseObject = new JSONObject()
    // The body is read outside the try, so a read failure escapes this method instead of becoming
    // a status-1 reply.
    val jsonString = IOUtils.toString(request.getInputStream, java.nio.charset.StandardCharsets.UTF_8)
    // Keeps "(unknown)" for the final trace log if parsing fails before the action is read.
    var actionName = "(unknown)"
    try {
      // Authentication comes before parsing, so unauthenticated bodies are never interpreted.
      authenticate(request)

      val jsonRequest = new JSONObject(jsonString)

      actionName = jsonRequest.getString(DebuggerConstants.ACTION)
      // START_SESSION is exempt because no token exists until it runs.
      if (actionName != DebuggerConstants.START_SESSION) {
        validateSessionToken(jsonRequest)
      }

      if (debuggerLogger.isTraceEnabled) {
        debuggerLogger.trace("Incoming debugger request: " + jsonString)
      } else if (debuggerLogger.isDebugEnabled) {
        debuggerLogger.debug("Incoming debugger request for action: " + actionName)
      }

      // The result object is attached before dispatch and filled in place, so it stays in the
      // reply even if processing throws partway.
      val result = new JSONObject()
      responseObject.put(DebuggerConstants.RESULT, result)

      // A missing "params" object raises "Missing property" and yields status 2.
      processJsonRequest(request, getValue(DebuggerConstants.PARAMS, jsonRequest.optJSONObject), actionName, result)

      responseObject.put(DebuggerConstants.STATUS, 0)
      response.setStatus(200)
    } catch {
      // No status field is put, so the body written below is just "{}".
      case _: AuthenticationRuntimeException =>
        debuggerLogger.info("Unauthorized debugger request from [" + getSource(request) + "].")
        response.setStatus(401)

      // These two branches set no HTTP status, and the outcome is carried only in the JSON status
      // field.
      case de: DebuggerException =>
        responseObject.put(DebuggerConstants.STATUS, 2)
        responseObject.put(DebuggerConstants.MESSAGE, de.getMessage)

      case e: Exception =>
        debuggerLogger.error(e.getMessage, e)

        responseObject.put(DebuggerConstants.STATUS, 1)
        responseObject.put(DebuggerConstants.MESSAGE, e.getMessage)
    }

    // The writer is closed after the single write.
    Using.using(response.getWriter)((writer) => {
      val responseText = responseObject.toString()
      debuggerLogger.trace("Sending response for '" + actionName + "' action: " + responseText)
      writer.write(responseText)
    })
  }

  /**
   * Every failure here, including a mismatch, is re-wrapped, so a wrong token reports "Could not
   * read session token: Invalid session token.".
   */
  private def validateSessionToken(jsonRequest: JSONObject): Unit = {
    try {
      if (!UUID.fromString(jsonRequest.getString(DebuggerConstants.SESSION_TOKEN))
        .equals(sessionToken.getOrElse(throw new DebuggerException("Session token is empty. This could mean the debugging session wasn't started.")))) {
        throw new DebuggerException("Invalid session token.")
      }
    } catch {
      case e: Exception => throw new DebuggerException("Could not read session token: " + e.getMessage)
    }

  }

  /**
   * Yields text like "Source-IP: addr, X-Forwarded-For: list, User-Agent: agent", where the
   * forwarded part is omitted when that header is absent and a missing User-Agent appends "null".
   */
  private def getSource(request: IMxRuntimeRequest) = {
    val sb = new StringBuilder("Source-IP: ")
      .append(request.getRemoteAddr)

    if (request.getHeader("X-Forwarded-For") != null) {
      sb.append(", X-Forwarded-For: " + request.getHeader("X-Forwarded-For"))
    }

    sb.append(", User-Agent: ")
      .append(request.getHeader("User-Agent"))
      .toString
  }

  private def processJsonRequest(request: IMxRuntimeRequest, params: JSONObject, action: String, result: JSONObject): Unit = {
    action match {
      case DebuggerConstants.START_SESSION =>
        val message = "Debugging session started from [" + getSource(request) + "]."
        // In development mode session start and stop log at debug level, and elsewhere at info.
        if (component.configuration.isInDevelopment()) {
          logger.debug(message)
        } else {
          logger.info(message)
        }

        // A fresh strong UUID replaces any previous token.
        sessionToken = Some(RandomUuid.strongUuid)
        sessionToken.foreach(id => result.put(DebuggerConstants.SESSION_TOKEN, id))

        // A missing breakpoints array fails, an empty one is allowed, and entries that are not
        // objects are skipped silently.
        val breakpoints = getValue(DebuggerConstants.BREAKPOINTS, params.optJSONArray)
          .asScala
          .collect { case jo: JSONObject => getBreakpointInfo(jo) }

        val pausedFlows = debugger.startSession(breakpoints)

        result.put(DebuggerConstants.RUNTIME_VERSION, component.runtime.about("version"))
        result.put(DebuggerConstants.PROJECT_ID, component.runtime.getModelProjectStore.getProject.id)
        result.put(DebuggerConstants.PAUSED_MICROFLOWS, new JSONArray(pausedFlows.map(f => f.createPausedFlowObject).asJavaCollection))

      case DebuggerConstants.STOP_SESSION =>
        val message = "Debugging session stopped from [" + getSource(request) + "]."
        if (component.configuration.isInDevelopment()) {
          logger.debug(message)
        } else {
          logger.info(message)
        }

        sessionToken = None
        debugger.stopSession()

      case DebuggerConstants.GET_PAUSED_MICROFLOWS =>
        // Fails with status 2 if no microflow debugger is registered.
        result.put(DebuggerConstants.PAUSED_MICROFLOWS, new JSONArray(debugger.getFlowDebugger(FlowType.Microflow)
          .map(fd => fd.pausedFlows.map(f => f.createPausedFlowObject).asJavaCollection)
          .getOrElse(throw new DebuggerException("Microflow debugger is not found"))))

      case DebuggerConstants.ADD_BREAKPOINT => debugger.addBreakpoint(getBreakpointInfo(params))

      case DebuggerConstants.REMOVE_BREAKPOINT => debugger.removeBreakpoint(getId(params, DebuggerConstants.OBJECT_ID))

      case DebuggerConstants.EXECUTE =>
        val microflowName = getValue(DebuggerConstants.MICROFLOW_NAME, params.optString)
        val context = component.core.createSystemContext()

        // With no microflow debugger this does nothing and still reports success.
        debugger.getFlowDebugger(FlowType.Microflow).foreach(fd => fd.execute(context, microflowName))

      case DebuggerConstants.POLL_EVENTS =>
        val events = debugger.getEventPusher.pollEvents
        val eventsJsonList = events.asScala.map(Event.createEventObject)

        result.put("events", eventsJsonList.asJavaCollection)

      case DebuggerConstants.GET_LIST =>
        val debugId = getId(params, DebuggerConstants.DEBUG_ID)
        val variableName = getValue(DebuggerConstants.VARIABLE_NAME, params.optString)
        val flowDebugger = debugger.getFlowDebugger(debugId)

        // An absent list becomes an empty array rather than an error.
        result.put(DebuggerConstants.OBJECTS, flowDebugger.createList(debugId, variableName).getOrElse(new JSONArray))

      case DebuggerConstants.GET_OBJECT_FROM_LIST =>
        val debugId = getId(params, DebuggerConstants.DEBUG_ID)
        val variableName = getValue(DebuggerConstants.VARIABLE_NAME, params.optString)
        // Null is returned for a missing key so getValue rejects it, while a non-numeric value
        // passes through optInt as 0.
        val index = getValue[Integer](DebuggerConstants.INDEX, k => if (params.has(k)) Integer.valueOf(params.optInt(k)) else null)
        val flowDebugger = debugger.getFlowDebugger(debugId)

        // An absent object is sent as JSON null.
        result.put(DebuggerConstants.OBJECT, flowDebugger.createMxObjectFromList(debugId, variableName, index).getOrElse(JSONObject.NULL))

      case DebuggerConstants.GET_OBJECT =>
        val debugId = getId(params, DebuggerConstants.DEBUG_ID)
        val variableName = getValue(DebuggerConstants.VARIABLE_NAME, params.optString)
        val flowDebugger = debugger.getFlowDebugger(debugId)

        val obj = flowDebugger.createDravivoObject(debugId, variableName)
        result.put(DebuggerConstants.OBJECT, obj.getOrElse(JSONObject.NULL))

      case DebuggerConstants.STEP_OVER => debugger.stepOver(getId(params, DebuggerConstants.DEBUG_ID))

      case DebuggerConstants.STEP_INTO => debugger.stepInto(getId(params, DebuggerConstants.DEBUG_ID))

      case DebuggerConstants.STEP_OUT => debugger.stepOut(getId(params, DebuggerConstants.DEBUG_ID))

      case DebuggerConstants.CONTINUE => debugger.continueFlow(getId(params, DebuggerConstants.DEBUG_ID))

      // An unknown action returns status 2 with the action name in the message.
      case unknown => throw new DebuggerException("Unknown action: " + unknown)
    }
  }

  /**
   * An empty or missing id gives "Missing property", and text that is not a UUID gives "Invalid
   * id: …".
   */
  private def getId(params: JSONObject, idName: String): UUID = {
    val id = getValue(idName, params.optString)

    try {
      UUID.fromString(id)
    } catch {
      case ia: IllegalArgumentException =>
        throw new DebuggerException("Invalid id: " + id)
    }
  }

  private def authenticate(request: IMxRuntimeRequest): Unit = {
    val base64RequestPassword = request.getHeader("X-Debugger-Authentication")

    // A missing header is null and never equals the stored text, so it fails like a wrong
    // password.
    if (!(base64Password.equals(base64RequestPassword))) {
      throw new AuthenticationRuntimeException("Authentication failed")
    }
  }

  /**
   * Turns a null or empty text from the given getter into a DebuggerException naming the property.
   */
  private def getValue[T](property: String, optgetT: String => T): T = {
    // Only a String can equal "", so non-text values fail only when null; optString returns "" for
    // a missing key, so missing and empty both fail.
    Option(optgetT(property)).filter(v => v != "")
      .getOrElse(throw new DebuggerException("Missing property: " + property))
  }

  /**
   * A None from the debugger becomes "Invalid breakpoint", which is reported as status 2.
   */
  private def getBreakpointInfo(jsonObject: JSONObject): BreakpointInfo = {
    debugger.createBreakpointInfo(jsonObject)
      .getOrElse(throw new DebuggerException("Invalid breakpoint"))
  }
}
