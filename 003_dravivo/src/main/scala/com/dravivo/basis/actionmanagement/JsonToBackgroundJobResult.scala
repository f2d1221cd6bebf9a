/*
 * Rebuilds the stored result of a background job from its JSON text. fromJson parses the string
 * once and hands the same JSONObject to four private readers. They pull out the feedback
 * instructions, the data validation entries, an optional user exception and the saved state of
 * objects, commits, rollbacks and deletes. Feedback arguments are turned back into typed values by
 * their stored type name. JSONArrayExt lets the readers map and iterate org.json arrays as Scala
 * lists.
 */
package com.dravivo.basis.actionmanagement

import java.math.BigDecimal
import java.util.Date

import scala.collection.JavaConverters._

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.conf.JSONConverter
import com.dravivo.basis.objectmanagement.JsonToMxObject
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IFeedback
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.UserException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the objects rebuilt from the stored state and the identifiers listed for commit, rollback
 * and delete.
 */
case class StateInfo(objects: List[IDravivoObject],
                     commits: List[IDravivoIdentifier],
                     rollbacks: List[IDravivoIdentifier],
                     deletes: List[IDravivoIdentifier])

class JsonToBackgroundJobResult(component: LocalComponent) {
  val core = component.core
  val logger = core.getLogger("BackgroundJobInfo")
  
  /**
   * Only parsing is wrapped, so a required key that is missing later still surfaces as the
   * JSONException thrown by the org.json getters.
   */
  def fromJson(context: Context, asyncId: Long, jsonString: String): Tuple4[List[Feedback], List[DataValidationInfo], Option[UserException], StateInfo] = {
    val json = try {
      new JSONObject(jsonString)
    } catch {
      // The full stored string goes to the log, while the thrown message carries only the job id.
      case (jex: JSONException) => {
        logger.error("An error occurred while creating JSONObject from stored result: '" + jsonString + "'", jex)
        throw new DravivoRuntimeException("The stored result of the background job with id '" + asyncId + "' is not a valid json string.", jex)
      }
    }
    return (getFeedbackList(context, json), getDataValidationList(json), getUserException(json), getStateInfo(context, json))
  }
  
  private def getFeedbackList(context: Context, json: JSONObject): List[Feedback] = {
    // The instructions key is required, and each element is cast to JSONObject.
    val fbl = json.getJSONArray(FeedbackJSONFields.Instructions)
    return fbl.map((fb) => {
      toFeedback(fb.asInstanceOf[JSONObject], context)
    })
  }
  
  private def getDataValidationList(json: JSONObject): List[DataValidationInfo] = {
    val dvl = json.getJSONArray(DataValidationInfoJSONFields.DataValidation)
    return dvl.map((dv) => {
      toDataValidation(dv)
    })
  }
  
  private def getUserException(json: JSONObject): Option[UserException] = {
    // When the key is present, the stored text becomes the message of a Custom-category exception.
    if (json.has(UserExceptionJSONFields.UserExc))      
      Some(new UserException(UserException.ExceptionCategory.Custom, json.getString(UserExceptionJSONFields.UserExc)))
    else 
      None
  }
  
  private def getStateInfo(context: Context, json: JSONObject): StateInfo = {
    val state = json.getJSONObject(StateJSONFields.State)
    // Unlike the three identifier arrays below, the objects array is required.
    val objects = state.getJSONArray(StateJSONFields.Objects).asScala.map(_.asInstanceOf[JSONObject]).map {
      JsonToMxObject.toMxObject(_, context) 
    }.toList
    // optional arrays: a missing key yields an empty list
    val commits = Option(state.optJSONArray(StateJSONFields.Commits)).map(_.asScala.toList.map {
      // Each element is cast to Long before it becomes an identifier.
      id => core.createDravivoIdentifier(id.asInstanceOf[Long])
    }).getOrElse(Nil)
    val rollbacks = Option(state.optJSONArray(StateJSONFields.Rollbacks)).map(_.asScala.toList.map {
      id => core.createDravivoIdentifier(id.asInstanceOf[Long])
    }).getOrElse(Nil)
    val deletes = Option(state.optJSONArray(StateJSONFields.Deletes)).map(_.asScala.toList.map {
      id => core.createDravivoIdentifier(id.asInstanceOf[Long])
    }).getOrElse(Nil)
    StateInfo(objects, commits, rollbacks, deletes)
  }

  private def toFeedback(fbJson: JSONObject, context: Context): Feedback = {
    val feedback = new Feedback(context)
    // valueOf throws for a name that matches no enum constant.
    feedback.feedbackType = IFeedback.Type.valueOf(fbJson.getString(FeedbackJSONFields.FeedbackType))
    feedback.targetType = IFeedback.TargetType.valueOf(fbJson.getString(FeedbackJSONFields.Target))
    val params = new java.util.HashMap[String, Any]
    fbJson.getJSONArray(FeedbackJSONFields.Args).foreach( argValue => {
      val argJson = argValue.asInstanceOf[JSONObject]
      val key = argJson.getString(FeedbackJSONFields.ArgName)
      // The stored type tag picks the decoding: an object reference is resolved through
      // core.retrieveId, BigDecimal is rebuilt from its string so the digits are kept exactly, and
      // Date is read as epoch milliseconds, so 0 gives the start of 1970 UTC.
      val value: Any = argJson.getString(FeedbackJSONFields.ArgType) match {
        case "DravivoObjectImpl" => core.retrieveId(context, new DravivoIdentifier(component, argJson.getLong(FeedbackJSONFields.ArgValue)))
        case "BigDecimal" => new BigDecimal(argJson.getString(FeedbackJSONFields.ArgValue))
        case "Date" => new Date(argJson.getLong(FeedbackJSONFields.ArgValue))
        case _ => {
          // Any other type wraps the raw value in a one-entry object under its own key so
          // JSONConverter converts it the same way as a map value. The single entry's value is
          // then taken back out.
          val entry = new JSONObject
          entry.put(key, argJson.get(FeedbackJSONFields.ArgValue))
          JSONConverter.convertToMap(entry).asInstanceOf[java.util.Map[String, Any]].asScala.head._2
        }
      }
      // If two arguments share a name, the later one overwrites the earlier.
      params.put(key, value)
    })
    feedback.params = params
    return feedback  
  }

  private def toDataValidation(dv: Any): DataValidationInfo = {
    val dviJson = dv.asInstanceOf[JSONObject]
    val dvi = new DataValidationInfo(dviJson.getLong(DataValidationInfoJSONFields.Guid))
    val efs = dviJson.getJSONArray(DataValidationInfoJSONFields.ErrorFields)
    // Error fields are added to the validation info in array order.
    efs.map((ef) => {
      toErrorField(ef)
    }).foreach {
      case (n, m) => dvi.addErrorField(n, m)
    }
    return dvi
  }

  private def toErrorField(ef: Any): Tuple2[String, String] = {
    val efJson = ef.asInstanceOf[JSONObject]
    (efJson.getString(DataValidationInfoJSONFields.Name), efJson.getString(DataValidationInfoJSONFields.Message))
  }

  /**
   * Converts with asScala, so map returns an immutable List and foreach discards f's results.
   */
  implicit class JSONArrayExt(jsonArray: JSONArray) {

    def map[A](f: (Any) => A): List[A] = {
      jsonArray.asScala.map(f).toList
    }

    def foreach[A](f: (Any) => A): Unit = {
      jsonArray.asScala.foreach(f)
    }

  }

}
