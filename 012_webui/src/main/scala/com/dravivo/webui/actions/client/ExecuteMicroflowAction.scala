/*
 * Handles a client request to run a named microflow, either at once or, when the params carry an
 * asyncid, in the background through a StoredAsyncActionRunner keyed by that id. After the
 * authorization check, both paths answer with status 551 if any validation guid sent by the client
 * is still in the context's data validation list. Otherwise they parse the parameters and execute
 * the microflow. The result is wrapped under "actionResult" with a value and an attribute type,
 * and any returned objects are registered in the client state.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.component.InternalCore
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.systemwideinterfaces.core.{IDataType, IDravivoObject}
import org.json.JSONObject
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.feedback.LoginFeedback
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.ValueConverter
import com.dravivo.webui.jsonserialization.XASJsonProtocol._
import com.dravivo.webui.requesthandling.ClientContext
import spray.json._

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class ExecuteMicroflowAction(private val webUI: WebUI, private val core: InternalCore) extends RegularClientAction.Action {
  private val storedAsyncActionRunner: StoredAsyncActionRunner = new StoredAsyncActionRunner(webUI)

  def apply(context: ClientContext, jsonRequest: JSONObject): (Int, JsObject) = {
    val jsonParams = jsonRequest.getJSONObject(ClientActionConstants.PARAMS)
    // Only the presence of asyncid chooses the async branch; its value becomes the key under which
    // the runner stores the action.
    val asyncId = if (jsonParams.has("asyncid")) Option(jsonParams.getLong("asyncid")) else None
    val microflowName = jsonParams.getString("name")
    // The .get throws NoSuchElementException when no microflow has this name.
    val microflow = webUI.getMicroflow(microflowName).get
    val mfParams = jsonParams.getJSONObject("params")
    // Guids arrive as strings; toLong throws NumberFormatException on any entry that is not
    // numeric.
    val requestValidationGuids = ActionUtil.parseStringArray(jsonParams, "validationGuids").map(_.toLong).toSet

    // An unauthorized call still answers 200 with an empty body; the LoginFeedback added to the
    // context carries the refusal.
    if (!ExecuteMicroflowUtil.isAuthorized(webUI, context, microflow)) {
      context.addFeedback(new LoginFeedback())
      (200, JsObject.empty)
    } else {
      asyncId match {
        case Some(id) =>
          val asyncAction = RegularClientAction.Helpers.usesStateAsync(webUI, (context, _) => runMicroflowAsync(context, id, microflow, mfParams, requestValidationGuids))(context, jsonRequest)
          // The reply goes back at once with an empty body, and the microflow keeps running under
          // the runner.
          storedAsyncActionRunner.runWithStore(id, context, asyncAction)
          (200, JsObject.empty)

        case None =>
          val action = RegularClientAction.Helpers.usesState(webUI, RegularClientAction.Helpers.liftEither((context, _) => runMicroflow(context, microflow, mfParams, requestValidationGuids)))
          action(context, jsonRequest)
      }
    }
  }

  private def runMicroflowAsync(context: ClientContext, asyncId: Long, microflow: ModelMicroflow, mfParams: JSONObject, requestValidationGuids: Set[Long]): Future[(Int, JsObject)] = {
    import scala.jdk.CollectionConverters._

    val contextValidationGuids = context.getDataValidationList.asScala.map(_.guid.toLong).toSet
    // Example: request guids {1, 2} and context guids {2, 3} intersect to {2}, which is not empty,
    // so the call is refused with 551.
    val invalidatedGuids = requestValidationGuids.intersect(contextValidationGuids)

    if (invalidatedGuids.isEmpty) {
      val parameterMap = ExecuteMicroflowUtil.parseParameters(core, context, microflow.qualifiedName, mfParams)
      // The Future is mapped on the global execution context imported above.
      core.executeMicroflowAsync[AnyRef](context, microflow.qualifiedName, true, parameterMap)
        .map(result => (200, toActionResult(context, microflow, result)))
    } else {
      Future.successful((551, JsObject.empty))
    }
  }

  private def runMicroflow(context: ClientContext, microflow: ModelMicroflow, mfParams: JSONObject, requestValidationGuids: Set[Long]): Either[Int, JsObject] = {
    import scala.jdk.CollectionConverters._

    val contextValidationGuids = context.getDataValidationList.asScala.map(_.guid.toLong).toSet
    val invalidatedGuids = requestValidationGuids.intersect(contextValidationGuids)

    if (invalidatedGuids.isEmpty) {
      val parameterMap = ExecuteMicroflowUtil.parseParameters(core, context, microflow.qualifiedName, mfParams)
      val microflowResult = core.microflowCall(microflow.qualifiedName)
        .withParamValues(parameterMap)
        .execute[AnyRef](context)
      Right(toActionResult(context, microflow, microflowResult))
    } else {
      Left(551)
    }
  }

  private def toActionResult(context: ClientContext, microflow: ModelMicroflow, microflowResult: AnyRef): JsObject = {
    val dataType = core.createDataType(microflow.microflowReturnType).getType
    // A microflow whose return type is Nothing gives a null actionResult, with no value or type.
    val actionResult: JsValue = if (dataType == IDataType.DataTypeEnum.Nothing) JsNull else {
      JsObject(
        "value" -> convertResult(context, microflowResult),
        "type" -> JsString(toAttributeType(microflow.microflowReturnType))
      )
    }
    JsObject("actionResult" -> actionResult)
  }

  private def convertResult(context: ClientContext, actionResult: Any): JsValue = actionResult match {
    case imxObj: IDravivoObject =>
      // The object is stored in the client state, and only its id goes back in the JSON.
      context.state.addResultObjects(List(imxObj))
      imxObj.getId.toJson

    case objList: java.lang.Iterable[_] =>
      import scala.jdk.CollectionConverters._
      // Every list element must be an IDravivoObject; any other element throws a MatchError.
      val itr = objList.asScala.map { case o: IDravivoObject => o }

      context.state.addResultObjects(itr.toSeq)
      itr.map(_.getId).toJson

    case v =>
      // Any other value, such as a number or string, is converted using the web UI's decimal math
      // context.
      ValueConverter.convertMicroflowResultValue(webUI.getDecimalMathContext, context, v)
  }

  private def toAttributeType(microflowReturnType: String): String = {
    val dataType = core.createDataType(microflowReturnType)
    dataType.getType match {
      case IDataType.DataTypeEnum.Object =>
        // A list return type maps to ObjectReferenceSet, and a single object maps to
        // ObjectReference.
        if (dataType.isList()) AttributeTypeConstants.ObjectReferenceSet else AttributeTypeConstants.ObjectReference
      case IDataType.DataTypeEnum.Datetime =>
        AttributeTypeConstants.DateTime
      case IDataType.DataTypeEnum.Enumeration =>
        AttributeTypeConstants.Enumeration
      // Any other data type is reported by its enum name as given by toString.
      case v => v.toString
    }
  }
}
