/*
 * Runs a named microflow for a client request and turns its return value into a JSON action
 * result. apply finds the microflow named by the operation's constant and checks that the user may
 * run it, adding login feedback when it may not. When the request carries an async id, the run is
 * handed to a StoredAsyncActionRunner under that id and an empty object is returned at once.
 * Otherwise runMicroflow runs it inline and any status other than 200 becomes Left. Both paths
 * answer 551 instead of running when a validation guid sent by the request is still in the
 * context's data validation list.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.component.InternalCore
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IDataType, IDravivoObject}
import org.json.JSONObject
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.actions.client.QueryUtil.ParameterSpec
import com.dravivo.webui.actions.client.RegularClientAction.Helpers
import com.dravivo.webui.feedback.LoginFeedback
import com.dravivo.webui.internal.{RuntimeOperation, WebUI}
import com.dravivo.webui.jsonserialization.{ValueConverter, XASJsonProtocol}
import com.dravivo.webui.requesthandling.ClientContext
import spray.json.{JsNull, JsObject, JsString, JsValue, enrichAny}

import java.lang.Iterable
import scala.jdk.CollectionConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

/**
 * Left holds a status code with no body; Right holds the JSON body sent back on success.
 */
class MicroflowRuntimeOperationExecutor(private val webUI: WebUI, private val core: InternalCore) extends ((ClientContext, JSONObject, RuntimeOperation, Seq[ParameterSpec]) => Either[Int, JsObject]) {

  /**
   * A single runner serves every async call made through this executor.
   */
  private val storedAsyncActionRunner = new StoredAsyncActionRunner(webUI)

  override def apply(context: ClientContext, jsonRequest: JSONObject, operation: RuntimeOperation, parameterSpecs: Seq[QueryUtil.ParameterSpec]): Either[Int,JsObject] = {
    val microflowName = RuntimeOperationUtil.getConstant(operation, RuntimeOperationConstants.MICROFLOW_NAME)
    // An unknown name throws instead of producing a status code.
    val microflow = webUI.getMicroflow(microflowName).getOrElse(throw new DravivoRuntimeException(s"""Couldn't find microflow with name "${microflowName}""""))

    val asyncId =
      if (jsonRequest.has(ClientActionConstants.ASYNC_ID)) Some(jsonRequest.getLong((ClientActionConstants.ASYNC_ID)))
      else None

    // Guids arrive as strings and are parsed with toLong, so a non-numeric entry throws.
    val requestValidationGuids: Set[Long] = ActionUtil.parseStringArray(jsonRequest, ClientActionConstants.VALIDATION_GUIDS).map(_.toLong).toSet

    if (!ExecuteMicroflowUtil.isAuthorized(webUI, context, microflow)) {
      // User not allowed to run this microflow, ask for authentication
      context.addFeedback(new LoginFeedback)
      // Refusal is still a Right with an empty body; the login feedback in the context tells the
      // client to authenticate.
      return Right(JsObject.empty)
    }
    asyncId match {
      case Some(id) =>
        // The outcome of the async run is delivered through the runner's store keyed by id, not
        // through this method's return value.
        val asyncAction = Helpers.usesStateAsync(webUI, runMicroflowAsync(_, microflow, _, parameterSpecs, requestValidationGuids))(context, jsonRequest)
        storedAsyncActionRunner.runWithStore(id, context, asyncAction)
        Right(JsObject.empty)
      case None =>
        val action = Helpers.usesState(webUI, Helpers.liftEither(runMicroflow(_, microflow, _, parameterSpecs, requestValidationGuids)))
        val (status, jsonResult) = action(context, jsonRequest)
        if (status == 200) Right(jsonResult) else Left(status)
    }
  }

  private def runMicroflowAsync(context: ClientContext, microflow: ModelMicroflow, jsonParams: JSONObject, parameterSpecs: Seq[ParameterSpec], requestValidationGuids: Set[Long]): Future[(Int, JsObject)] = {
    val parameterMap = QueryUtil.parseParameters(core, context, parameterSpecs, jsonParams)
    val contextValidationGuids = context.getDataValidationList.asScala.map(_.guid.toLong).toSet
    // For example, request guids {1, 2} and context guids {2, 3} intersect to {2}, which is not
    // empty, so the call returns 551 and the microflow does not run.
    val invalidatedGuids = requestValidationGuids.intersect(contextValidationGuids)
    if (invalidatedGuids.isEmpty) {
      core.executeMicroflowAsync[AnyRef](context, microflow.qualifiedName, true, parameterMap).map(result => (200, toActionResult(context, microflow, result)))
    } else {
      Future.successful((551, JsObject.empty))
    }
  }

  private def runMicroflow(context: ClientContext, microflow: ModelMicroflow, jsonParams: JSONObject, parameterSpecs: Seq[ParameterSpec], requestValidationGuids: Set[Long]): Either[Int, JsObject] = {
      val parameterMap = QueryUtil.parseParameters(core, context, parameterSpecs, jsonParams)
      val contextValidationGuids = context.getDataValidationList.asScala.map(_.guid.toLong).toSet
      val invalidatedGuids = requestValidationGuids.intersect(contextValidationGuids)

      if (invalidatedGuids.isEmpty) {
        val microflowResult = core.microflowCall(microflow.qualifiedName).withParamValues(parameterMap).execute[AnyRef](context)
        Right(toActionResult(context, microflow, microflowResult))
      } else {
        Left(551)
      }
  }

  private def toActionResult(context: ClientContext, microflow: ModelMicroflow, microflowResult: AnyRef): JsObject = {
    val actionResult: JsValue = {
      // A microflow whose return type is Nothing yields {"actionResult": null}, with no value or
      // type fields.
      if (core.createDataType(microflow.microflowReturnType).getType() == IDataType.DataTypeEnum.Nothing) {
        JsNull
      } else {
        JsObject(
          "value" -> convertResult(context, microflowResult),
          "type" -> JsString(toAttributeType(microflow.microflowReturnType))
        )
      }
    }
    JsObject("actionResult" -> actionResult)
  }

  private def convertResult(context: ClientContext, actionResult: Any): JsValue = {
    import XASJsonProtocol.{dravivoIdentifierFormat, iterableFormat}
    // Returned objects are added to the client state's result objects, and only their ids are
    // serialised into the result.
    if (actionResult.isInstanceOf[IDravivoObject]) {
      val imxObject = actionResult.asInstanceOf[IDravivoObject]
      context.state.addResultObjects(List(imxObject))
      imxObject.getId.toJson
    } else if (actionResult.isInstanceOf[Iterable[_]]) {
      // Every list element must be an IDravivoObject; any other element makes this partial match
      // throw a MatchError.
      val itr = actionResult.asInstanceOf[Iterable[_]].asScala.map { case mxObject: IDravivoObject => mxObject }
      context.state.addResultObjects(itr.toSeq)
      itr.map(_.getId).toJson
    } else {
      // Values that are neither objects nor lists are converted using the web UI's decimal math
      // context.
      ValueConverter.convertMicroflowResultValue(webUI.getDecimalMathContext, context, actionResult)
    }
  }

  private def toAttributeType(microflowReturnType: String) = {
    val dataType = core.createDataType(microflowReturnType)
    dataType.getType match {
      case IDataType.DataTypeEnum.Object =>
        // A list of objects maps to ObjectReferenceSet and a single object to ObjectReference.
        if (dataType.isList) AttributeTypeConstants.ObjectReferenceSet
        else AttributeTypeConstants.ObjectReference
      case IDataType.DataTypeEnum.Datetime => AttributeTypeConstants.DateTime
      case IDataType.DataTypeEnum.Enumeration => AttributeTypeConstants.Enumeration
      // Every other kind falls back to the enum value's own name.
      case dataTypeEnum => dataTypeEnum.toString
    }
  }
}
