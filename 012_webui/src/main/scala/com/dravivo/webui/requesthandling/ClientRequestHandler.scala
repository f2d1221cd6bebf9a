/*
 * Serves JSON requests from the web client by checking the content type, parsing the body and
 * dispatching on its action name. Names found in the core registry run directly and write their
 * own output. Any other name needs a valid session; its registered prototype action is cloned and
 * run inside a request context, with state changes and errors serialized afterwards. One
 * ResultSerializer per request receives all output and is closed after dispatch, and the returned
 * text feeds an optional per-request summary on the JSON logger.
 */
package com.dravivo.webui.requesthandling

import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.basis.session.Session
import com.dravivo.core.CoreRuntimeException
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}
import org.json.{JSONArray, JSONObject}
import com.dravivo.webui.actions.client._
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.{ErrorConverter, ResultSerializer, OutgoingState}
import com.dravivo.webui.requesthandling.helpers.{ContextHandling, ExceptionHandling, ProfileHandling, ResponseHandling, StateHandling}
import com.dravivo.webui.WebUIException
import org.apache.commons.io.IOUtils

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class ClientRequestHandler(mxRuntime : MxRuntime, component : LocalComponent, override protected val webUI : WebUI)
  extends RequestHandler with ResponseHandling with ProfileHandling with ContextHandling with StateHandling {

  // functions that can be executed in the context of a request
  private final val clientActions: ConcurrentHashMap[String, ClientAction] = new ConcurrentHashMap[String, ClientAction]

  /**
   * Used only for the per-request summary line, and its debug level is also handed to each
   * ResultSerializer.
   */
  private val jsonLogger = mxRuntime.getLogger("JSON")

  private val core = component.core

  // initialization
  val clientActions2 = new CoreClientActionsRegistry(webUI)

  // Registration runs in the constructor, so these actions exist before any request arrives; the
  // keys must match the client's action string.
  addAction(ClientActionNames.Export, new ExportAction(component, webUI))
  addAction(ClientActionNames.ExecuteAction, new ExecuteActionAction(core, component, webUI))

  override protected def processRequest(request: IMxRuntimeRequest,
                               response: IMxRuntimeResponse, path: String): Unit = {
    //validate client request
    val contentType = request.getHeader("Content-Type")
    // Option guards a missing header, and the prefix test also accepts values such as
    // "application/json; charset=UTF-8". Anything else gets status 401 and no body.
    if (Option(contentType).exists(_.startsWith("application/json"))) {
      val starttime = System.nanoTime
      response.setContentType("application/json")
      response.setCharacterEncoding("UTF-8")
      val resultSerializer = new ResultSerializer(response.getWriter, jsonLogger.isDebugEnabled)
      val requestString = IOUtils.toString(request.getInputStream, Charset.forName("UTF-8"))

      // A body that is not a JSON object gets a JSON error message, and the response status is
      // left as it is.
      Try(new JSONObject(requestString)) match {
        case Failure(ex) =>
          val message = "Invalid JSON request: " + ex.getMessage
          logger.error(message)
          resultSerializer.generateJsResult(ErrorConverter.convert(message))
          resultSerializer.close

        case Success(requestJson) =>
          // getString sits outside the Try, so a request without the action key throws from here
          // rather than producing a JSON error.
          val action = requestJson.getString(ClientActionConstants.ACTION)
          //print request content for debug purposes
          if (logger.isTraceEnabled && action != ClientActionNames.Login)
            logger.trace("Incoming client request: " + requestString)
          else if (logger.isDebugEnabled)
            logger.debug("Incoming client request for action: " + action)

          handleAction(request, response, resultSerializer, requestJson, action)
          // close returns the text that was written, which is needed for the summary log line.
          val responseText = resultSerializer.close
          if (jsonLogger.isDebugEnabled && action != ClientActionNames.Login) {
            val userName = Option(getSessionFromRequest(request))
              .map(session => session.getUser(component.createSystemContext()).getName)
              .getOrElse("undefined")
            // Integer division truncates, so 2,700,000 ns becomes 2 ms.
            val walltime = (System.nanoTime - starttime) / 1000000
            val status = response.getHttpServletResponse.getStatus()
            jsonLogger.debug(s"$userName\tREQUEST\t$requestString\tRESULT\t$responseText\t(${walltime}ms)\tRESPONSECODE\t$status")
          }
      }
    }
    else {
      logger.warn("Only content type 'application/json' is allowed (found '%s').".format(contentType))
      response.setStatus(401)
    }
  }

  private def handleAction(request: IMxRuntimeRequest,
    response: IMxRuntimeResponse,
    resultSerializer: ResultSerializer,
    jsonRequest: JSONObject,
    actionName: String): Unit = {

    // The core registry is checked first, so a name registered in both places runs the core
    // action.
    clientActions2.get(actionName) match {
      case Some(action) =>
        // core client actions write their result themselves
        try {
          action.execute(jsonRequest, resultSerializer, request, response)
        } catch {
          case ex: Exception =>
            // No client context exists on this path, so None is passed and the status and error
            // come from the exception alone.
            val (status, jsError) = ExceptionHandling.processException(webUI, None, ex)
            response.setStatus(status)
            resultSerializer.generateJsResult(jsError)
        }

      case None =>
        // client action registered in clientActions
        val session = getSessionFromRequest(request, true).asInstanceOf[Session]

        // A session counts as valid if it has an id or is a system session. A null session caused
        // by a newer login yields 460, and every other case yields 401.
        val responseMap = if (session != null && (session.getId != null || session.isSystemSession)) { //valid session
          profileRequest(jsonRequest, request, session) {
            handleRequest(session, request, response, jsonRequest, resultSerializer, actionName)
          }
        } else if (session == null && isSessionKilledByNewLogin(request)) {
          Map(ClientActionConstants.RESULT -> 460)
        } else {
          Map(ClientActionConstants.RESULT -> 401)
        }

        // A 401 can also come back from handleRequest when keepAlive fails. In either case the
        // client gets the message and any existing session is logged out.
        if (getHttpResponseCode(responseMap) == 401) {
          resultSerializer.generate(null, ClientActionConstants.RESULT, "Invalid session, please login")
          Option(session).foreach(session => core.logout(session))
        }
        response.setStatus(getHttpResponseCode(responseMap))
    }
  }

  /**
   * Returns the RESULT entry as the status, for example 551 for Map(RESULT -> 551), and returns
   * 200 when there is no RESULT entry.
   */
  private def getHttpResponseCode(clientActionResult: scala.collection.Map[String, _]): Int = {
    if (clientActionResult.contains(ClientActionConstants.RESULT)) {
      clientActionResult(ClientActionConstants.RESULT).asInstanceOf[Integer]
    }
    else {
      200
    }
  }

  private def handleRequest(session: Session, request: IMxRuntimeRequest,
    response: IMxRuntimeResponse, jsonRequest: JSONObject,
    resultSerializer: ResultSerializer, action: String): scala.collection.Map[String, Any] = {

    // Kept outside the closure so the outer catch can give the context to processException; it
    // stays null if failure happens before the context exists.
    var clientContext: ClientContext = null
    val responseMap = scala.collection.mutable.Map.empty[String, Any]
    // Default status, which the action's own result map may override through ++= below.
    responseMap += ClientActionConstants.RESULT -> 200
    try {
      // An unknown name throws WebUIException before any context is opened, and the outer catch
      // turns it into an error status.
      val cls = getAction(action, request)
      inContext(session, request, response, skipAutoCommitCheckOnTransactionEnd = false) { (context: ClientContext) =>
        clientContext = context
        // Context objects, the current identifier and the context on the action are all set before
        // the action executes, so the action sees them.
        setContextObjects(context, jsonRequest)
        setCurrentIdentifier(context, jsonRequest)
        cls.setContext(context)
        try {
          session.keepAlive()
        } catch {
          case e: CoreRuntimeException =>
            // This non-local return leaves handleRequest with only a 401. The inner try below is
            // never entered, so nothing is serialized for this request.
            return Map(ClientActionConstants.RESULT -> 401)
        }
        try {
          //Start action and serialize any changes to Context Objects:
          val (_, state) = withState(jsonRequest, context) {
            // Params are optional; the action receives null when the request has none.
            responseMap ++= cls.execute(Option(jsonRequest.optJSONObject(ClientActionConstants.PARAMS)).orNull)
          }

          resultSerializer.generateJsResult(OutgoingState.getResponse(webUI.getDecimalMathContext, context, state))
          convertClientActionResult(resultSerializer, responseMap, context)
        } catch {
          case e: Exception => {
            // Failures carrying validation info are recorded on the context and reported as 551.
            // All other exceptions are rethrown to the outer catch.
            RequestHandlingUtilImpl.findValidationInfo(e) match {
              case Some(dvInfo) =>
                context.addDataValidation(dvInfo)
                responseMap += ClientActionConstants.RESULT -> 551
              case None => throw e
            }
          }
        } finally {
          //Serialize any errors:
          val jsResponse = serializeResponse(context)
          // This runs on success, on validation failure and on rethrow, so the serialized context
          // comes before any error the outer catch writes.
          resultSerializer.generateJsResult(jsResponse)
        }
      }
    } catch {
      case ex: Exception =>
        val (status, jsError) = ExceptionHandling.processException(webUI, Option(clientContext), ex)
        responseMap += ClientActionConstants.RESULT -> status
        resultSerializer.generateJsResult(jsError)
    }
    responseMap
  }

  private def setContextObjects(context: IContext, request: JSONObject) {
    if (request.has(ClientActionConstants.CONTEXT)) {
      val contextObjects = request.getJSONArray(ClientActionConstants.CONTEXT)
      // Each element is cast to String, so a non-string entry throws and is handled by the outer
      // catch of handleRequest.
      val ids = for (contextObject <- contextObjects.asScala)
        yield this.core.createDravivoIdentifier(contextObject.asInstanceOf[String]): IDravivoIdentifier
      context.asInstanceOf[Context].setContextObjects(ids.toList.asJava)
    }
  }

  private def setCurrentIdentifier(context: IContext, request: JSONObject) {
    if (request.has(ClientActionConstants.PARAMS)) {
      val params = request.getJSONObject(ClientActionConstants.PARAMS)
      // "-1" means no identifier. GUID wins over GUIDS, and GUIDS ["a","b"] gives "a"; an empty
      // array leaves "-1", so the current identifier is not set.
      var guid = "-1"
      if (params.has(ClientActionConstants.GUID)) {
        guid = params.getString(ClientActionConstants.GUID)
      } else if (params.has(ClientActionConstants.GUIDS) && params.optJSONArray(ClientActionConstants.GUIDS) != null) {
        val guids: JSONArray = params.getJSONArray(ClientActionConstants.GUIDS)
        if (guids.length > 0) {
          guid = guids.getString(0)
        }
      }
      if (!("-1" == guid)) {
        context.asInstanceOf[Context].setCurrentIdentifier(this.core.createDravivoIdentifier(guid))
      }
    }
  }

  private def convertClientActionResult(resultSerializer: ResultSerializer, clientActionResult: scala.collection.Map[String, _], context: Context): Unit = {
    for ((paramName, paramValue) <- clientActionResult) {
      // RESULT carries the HTTP status, so it is not sent as a result parameter.
      if (!paramName.equals(ClientActionConstants.RESULT)) {
        resultSerializer.generate(context, paramName, paramValue)
      }
    }
  }

  /**
   *
   * @param name the name of the action
   * @param request the current request
   */
  private def getAction(name: String, request: IMxRuntimeRequest): ClientAction = {
    if (!this.clientActions.containsKey(name))
      throw new WebUIException("Unknown client action '" + name + "'")
    // Each request gets its own clone of the registered prototype, so setting the request and the
    // context does not touch the shared instance.
    val clientAction: ClientAction = this.clientActions.get(name).clone
    clientAction.setMxRuntimeRequest(request)
    clientAction
  }

  private def addAction(name: String, clientAction: ClientAction) {
    // put replaces any action already registered under the same name.
    this.clientActions.put(name, clientAction)
  }
}
