/*
 * Builds the JSON body returned to the web client from a ClientContext: data-validation errors and
 * feedback instructions, optionally merged with serialized outgoing state. Both entry points read
 * the context's validation list and compact its feedback before serializing, so refresh requests
 * are deduplicated and filtered by metadata access. Implementers supply webUI, which provides
 * configuration, logging and the runtime core.
 */
package com.dravivo.webui.requesthandling.helpers

import java.math.MathContext
import java.util.Locale

import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.IFeedback
import com.dravivo.systemwideinterfaces.core.IFeedback.Type.{REFRESH_CLASS, REFRESH_OBJECT, REFRESH_OBJECT_LIST}
import com.dravivo.webui.feedback.{FeedbackParamGetter, RefreshClassFeedback, RefreshObjectListFeedback}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.ValueConverter.convertFeedbackValue
import com.dravivo.webui.jsonserialization.OutgoingState
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.JsonUtil.mergeJsObjects
import spray.json._

import scala.jdk.CollectionConverters._

trait ResponseHandling {

  protected val webUI: WebUI

  import spray.json.DefaultJsonProtocol._

  protected def serializeResponseWithState(context: ClientContext,
                                           mathContext: MathContext,
                                           state: OutgoingState): JsObject = {
    mergeJsObjects(
      OutgoingState.getResponse(mathContext, context, state),
      serializeDataValidations(context.getDataValidationList.asScala.toSeq),
      serializeFeedback(getCompactedFeedback(context))
    )
  }

  protected def serializeResponse(context: ClientContext): JsObject = {
    mergeJsObjects(
      serializeDataValidations(context.getDataValidationList.asScala.toSeq),
      serializeFeedback(getCompactedFeedback(context))
    )
  }

  private def serializeFeedback(feedback: Seq[IFeedback]): JsObject = {
    // Exceeding the threshold only logs a warning; every feedback item is still serialized.
    val threshold = webUI.getConfiguration.feedbackSizeWarningThreshold
    if (feedback.size > threshold) {
      val logger = webUI.getLogger("WebUI")
      logger.warn(s"Feedback size of ${feedback.size} exceeds threshold of $threshold items which can result in severe performance problems.")
    }

    // Empty feedback yields an empty object, so merging adds no "instructions" key.
    if (feedback.nonEmpty) {
      serializeFeedbackAsInstructions(feedback)
    } else JsObject.empty
  }

  private def serializeDataValidations(dataValidationInfo: Seq[DataValidationInfo]): JsObject = {
    // As with feedback, no "datavalidation" key is produced when the context has no validation
    // entries.
    if (dataValidationInfo.nonEmpty) {
      val dataValidation = dataValidationInfo.map(serializeDataValidationInfo).toJson
      JsObject("datavalidation" -> dataValidation)
    } else JsObject.empty
  }

  private def serializeDataValidationInfo(dataValidationInfo: DataValidationInfo): JsObject = {
    // Each entry of the errorFields map becomes a {name, message} object, in the map's iteration
    // order.
    val errorFields = dataValidationInfo.errorFields.asScala.map {
      case (name, message) =>
        JsObject(
          "name" -> name.toJson,
          "message" -> message.toJson
        )
    }.toSeq
    JsObject(
      "guid" -> dataValidationInfo.guid.toString.toJson,
      "errorFields" -> JsArray(errorFields: _*)
    )
  }

  /**
   * Folds all refresh feedback into at most one class refresh and one object-list refresh.
   * Example, with access granted: [REFRESH_OBJECT g1, REFRESH_OBJECT_LIST [g1, g2], REFRESH_CLASS
   * [A], M] becomes [M, RefreshClass([A]), RefreshObjectList([g1, g2])].
   */
  private def getCompactedFeedback(context: ClientContext): Seq[IFeedback] = {
    val core = webUI.getRuntime.getMainComponent.core
    val feedbacks = context.feedbackList.toList
    val idsToRefresh = feedbacks
        .flatMap {
          case i if i.getType == REFRESH_OBJECT => List(FeedbackParamGetter.getObjectGuid(i.getParams))
          case j if j.getType == REFRESH_OBJECT_LIST => FeedbackParamGetter.getObjectGuids(j.getParams)

          case _ => Seq()
        }
        .distinct
        .map(core.createDravivoIdentifier)
        .filter(id => core.getMetaObject(id.getObjectType).hasMetaDataAccess(context))

    val classNamesToRefresh = feedbacks
      .flatMap {
        case i if i.getType == REFRESH_CLASS => FeedbackParamGetter.getObjectClasses(i.getParams)
        case _ => Seq()
      }
      .distinct
      .filter(metaName => core.getMetaObject(metaName).hasMetaDataAccess(context))

    // Non-refresh items keep their relative order and come first; each combined refresh item is
    // appended only if something survived filtering.
    feedbacks
      .filter(f => !List(REFRESH_OBJECT, REFRESH_OBJECT_LIST, REFRESH_CLASS).contains(f.getType))
      .++(if (classNamesToRefresh.nonEmpty) List(new RefreshClassFeedback(classNamesToRefresh)) else Seq.empty)
      .++(if (idsToRefresh.nonEmpty) List(new RefreshObjectListFeedback(idsToRefresh)) else Seq.empty)
  }

  private def serializeFeedbackAsInstructions(feedback: Seq[IFeedback]): JsObject = {
    val instructions = for (feedbackItem <- feedback) yield {

      // Parameter values pass through convertFeedbackValue before JSON conversion; the resulting
      // args object is keyed by parameter name.
      val argsPart = feedbackItem.getParams.asScala.view.mapValues(value => convertFeedbackValue(value)).toMap.toJson

      JsObject(
        "target" -> feedbackItem.getTargetType.toString.toLowerCase(Locale.ROOT).toJson,
        "type" -> feedbackItem.getType.toString.toLowerCase(Locale.ROOT).toJson,
        "args" -> argsPart
      )
    }
    // return instructions: [{target: type: args}, ...]
    JsObject(
      "instructions" -> instructions.toJson
    )
  }

}
