/*
 * Runs one client action for a request that carries a session, and writes the action's status and
 * JSON result together with the serialized client state. `execute` resolves the session, profiles
 * the request, keeps the session alive, opens a client context and calls the wrapped `Action`
 * inside it. `Helpers` builds `Action` values from simpler functions. `usesState` and
 * `usesStateAsync` deserialize incoming objects and changes around the action and merge the
 * outgoing state into its result.
 */
package com.dravivo.webui.actions.client

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.jdk.CollectionConverters._
import scala.util.Try

import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.m2ee.api.IMxRuntimeResponse
import org.json.JSONObject
import com.dravivo.webui.JsonUtil
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.IncomingChange
import com.dravivo.webui.jsonserialization.IncomingObject
import com.dravivo.webui.jsonserialization.OutgoingState
import com.dravivo.webui.jsonserialization.ResultSerializer
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.requesthandling.helpers.ContextHandling
import com.dravivo.webui.requesthandling.helpers.ExceptionHandling
import com.dravivo.webui.requesthandling.helpers.ProfileHandling
import com.dravivo.webui.requesthandling.helpers.ResponseHandling
import com.dravivo.webui.requesthandling.helpers.SessionHandling
import com.dravivo.webui.requesthandling.helpers.StateHandling

import spray.json.JsObject

/**
  * Process a 'regular' clientaction: runs the action within a client context
  * and appends the serialized client state to its result.
  */
class RegularClientAction private (
    protected val webUI: WebUI,
    handleRequest:       RegularClientAction.Action,
    val skipAutoCommitCheckOnTransactionEnd: Boolean
) extends ClientAction2 with SessionHandling with ProfileHandling with ContextHandling with StateHandling with ResponseHandling {
  /**
   * Writes nothing to `resultWriter` when no session is found, so the client sees only the HTTP
   * status.
   */
  def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    // pre-execution
    getSessionFromRequestSafe(request) match {
      case None =>
        // A 460 status tells the client its session ended because of a newer login, while 401
        // covers any other request without a session.
        response setStatus (if (sessionKilledByNewLogin(request)) 460 else 401)
        return
      case Some(session) =>
        profileRequest(jsonRequest, request, session) {
          // Refreshes the session's activity before the action runs, so a long action cannot let
          // it expire mid-request.
          session.keepAlive()

          // execution
          inContext(session, request, response, session.isLongLived && skipAutoCommitCheckOnTransactionEnd) {
            // The auto-commit check at transaction end is skipped only if the session is
            // long-lived and the flag was set; otherwise the flag has no effect.
            context =>
              // Any `Exception` from the handler becomes an error status and body. Other
              // throwables stay a failure and are rethrown by `get`, so no status is set.
              val (status, jsonResponse) = Try(handleRequest(context, jsonRequest)).map {
                //append client state
                case (status, jsonResult) => status -> JsonUtil.mergeJsObjects(serializeResponse(context), jsonResult)
              }.recover {
                // Even on failure, the client state is merged into the error body, so the client
                // can resync after a partial change.
                case e: Exception =>
                //append client state
                  val (status, jsonError) = ExceptionHandling.processException(webUI, Some(context), e)
                  status -> JsonUtil.mergeJsObjects(serializeResponse(context), jsonError)
              }.get

              // write response
              response.setStatus(status)
              resultWriter.generateJsResult(jsonResponse)
          }
        }
    }
  }
}

object RegularClientAction {
  /**
   * A handler takes the context and request JSON and returns an HTTP status paired with a JSON
   * body.
   */
  type Action = (ClientContext, JSONObject) => (Int, JsObject)
  type AsyncAction = (ClientContext, JSONObject) => Future[(Int, JsObject)]

  /**
   * By default, the auto-commit check is kept.
   */
  def apply(webUI: WebUI, action: Action, skipAutoCommitCheckOnTransactionEnd: Boolean = false): RegularClientAction = {
    new RegularClientAction(webUI, action, skipAutoCommitCheckOnTransactionEnd)
  }

  object Helpers {

    /**
     * Wraps a function that cannot signal errors, always returning status 200.
     */
    def alwaysSuccess(action: (ClientContext, JSONObject) => JsObject): Action =
      (context, request) => (200, action(context, request))

    def liftEither(action: (ClientContext, JSONObject) => Either[Int, JsObject]): Action = {
      (context, jsonRequest) =>
        val result     = action(context, jsonRequest)
        // Maps `Left(404)` to `(404, {})` and `Right(js)` to `(200, js)`.
        val status     = result.left.getOrElse(200) //Default status = 200 OK
        val jsonResult = result.getOrElse(JsObject.empty)
        (status, jsonResult)
    }

    def usesState(webUI: WebUI, action: Action): Action = StateHandler(webUI, action)

    def usesStateAsync(webUI: WebUI, action: AsyncAction): AsyncAction = StateHandlerAsync(webUI, action)

    /**
     * For actions that return nothing, replies with 200 and an empty object.
     */
    def emptyResult(action: (ClientContext, JSONObject) => Unit): RegularClientAction.Action = { (context, jsonRequest) =>
      action(context, jsonRequest); (200, JsObject.empty)
    }

    /**
     * Wraps an `Action` so it runs within the state built from the request's objects and changes,
     * and passes the action only the params object.
     */
    private case class StateHandler(protected val webUI: WebUI, action: Action) extends Action with StateHandling {
      def apply(context: ClientContext, jsonRequest: JSONObject): (Int, JsObject) = {
        //Deserialize change lists etc to memory
        val incomingObjects = Option(jsonRequest.optJSONArray("objects")).toSeq
          .flatMap { _.asScala.map(_.asInstanceOf[JSONObject]) }.map(IncomingObject.parse)
        // A missing `objects` or `changes` key yields an empty sequence, not an error.
        val incomingChanges = Option(jsonRequest.optJSONObject("changes")).toSeq
          .flatMap(IncomingChange.parse)

        val ((status, jsonResult), state) = withState(incomingObjects, incomingChanges, context) {
          // `getJSONObject` throws if params are absent. That exception is thrown inside the
          // `withState` block.
          val jsonParams = jsonRequest.getJSONObject(ClientActionConstants.PARAMS)
          action(context, jsonParams)
        }

        // Change hashes are stored only after a successful action and when strict verification is
        // configured, so failed actions leave no hashes.
        if (status == 200 /* OK */ && webUI.getRuntime.getConfiguration.isStrictChangeHashVerificationEnabled) {
          storeChangeHashes(context, state.resets, state.changes)
        }

        val jsonState  = OutgoingState.getResponse(webUI.getDecimalMathContext, context, state)
        (status, JsonUtil.mergeJsObjects(jsonState, jsonResult))
      }
    }

    /**
     * Async twin of `StateHandler`, with the state bookkeeping done when the future completes.
     */
    private case class StateHandlerAsync(protected val webUI: WebUI, action: AsyncAction) extends AsyncAction with StateHandling {
      def apply(context: ClientContext, jsonRequest: JSONObject): Future[(Int, JsObject)] = {
        //Deserialize change lists etc to memory
        val incomingObjects = Option(jsonRequest.optJSONArray("objects")).toSeq
          .flatMap(_.asScala.map(_.asInstanceOf[JSONObject])).map(IncomingObject.parse)
        val incomingChanges = Option(jsonRequest.optJSONObject("changes")).toSeq
          .flatMap(IncomingChange.parse)

        // Params are read before `withStateAsync`, so a missing params object throws synchronously
        // rather than failing the future.
        val jsonParams = jsonRequest.getJSONObject(ClientActionConstants.PARAMS)
        withStateAsync(incomingObjects, incomingChanges, context)(action(context, jsonParams)).map {
          case ((status, jsonResult), state) =>
            if (status == 200 /* OK */ && webUI.getRuntime.getConfiguration.isStrictChangeHashVerificationEnabled) {
              storeChangeHashes(context, state.resets, state.changes)
            }
            val jsonState = OutgoingState.getResponse(webUI.getDecimalMathContext, context, state)
            (status, JsonUtil.mergeJsObjects(jsonState, jsonResult))
        }
      }
    }

  }
}
