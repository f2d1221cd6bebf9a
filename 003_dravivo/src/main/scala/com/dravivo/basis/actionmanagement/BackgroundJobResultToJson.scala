/*
 * Serializes a finished background job's context into one JSON string. toJson has nested helpers
 * that each write one section into a shared jsonObject: feedback instructions, data validation
 * errors, the user exception message when one is given, and the job's state. The private
 * toJson(Any) turns feedback argument values into types org.json can hold. toJsonArray does the
 * element-by-element conversion throughout, and the implicit conversion lets Java collections be
 * passed to it directly.
 */
package com.dravivo.basis
package actionmanagement

import scala.collection.JavaConverters._
import com.dravivo.basis.objectmanagement.MxObjectToJson
import com.dravivo.basis.state.InternalState
import com.dravivo.core.ICore
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.{IContext, IFeedback, IDravivoIdentifier, IDravivoObject, UserException}
import org.json.{JSONArray, JSONObject}

class BackgroundJobResultToJson(core: ICore) {

  /**
   * The nested helpers mutate jsonObject rather than combining their returns, so the four calls at
   * the end are what fill it.
   */
  def toJson(jobContext: IContext, ueo: Option[UserException]): String = {
    val jsonObject: JSONObject = new JSONObject()

    def feedbackToJson(fbl: Iterable[IFeedback]): JSONObject = {

      def fbToJson(fb: IFeedback): JSONObject = {
        val fbObj = new JSONObject()

        def argsToJson(): JSONArray = {
          val argsValue: JSONArray = new JSONArray()
          val args = fb.getParams.asScala
          // Each parameter becomes {name, simple runtime class name, converted value}; a null
          // value would throw at getClass.
          for ((k, v) <- args) {
            val argEntry = new JSONObject()
            argEntry.put(FeedbackJSONFields.ArgName, k)
            argEntry.put(FeedbackJSONFields.ArgType, v.getClass.getSimpleName)
            // With one argument this resolves to the private toJson(Any), not the enclosing
            // method.
            argEntry.put(FeedbackJSONFields.ArgValue, toJson(v))
            argsValue.put(argEntry)
          }

          argsValue
        }
        fbObj.put(FeedbackJSONFields.Target, fb.getTargetType.toString)
        fbObj.put(FeedbackJSONFields.FeedbackType, fb.getType.toString)
        // org.json put returns the receiver, so fbObj itself is the result.
        fbObj.put(FeedbackJSONFields.Args, argsToJson())
      }

      jsonObject.put(FeedbackJSONFields.Instructions, toJsonArray(fbl)(fb => fbToJson(fb)))
    }

    def dataValidationToJson(dvl: Iterable[DataValidationInfo]): JSONObject = {
      def dvInfoToJson(info: DataValidationInfo): JSONObject = {
        val infoJson = new JSONObject()
        infoJson.put(DataValidationInfoJSONFields.Guid, info.guid)

        def efToJson(entry: (String, String)): JSONObject = {
          val efObj = new JSONObject()
          efObj.put(DataValidationInfoJSONFields.Name, entry._1)
          efObj.put(DataValidationInfoJSONFields.Message, entry._2)
        }

        // Each errorFields pair (field name, message) becomes an object with those two keys.
        infoJson.put(DataValidationInfoJSONFields.ErrorFields, toJsonArray(info.errorFields.asScala)(entry => efToJson(entry)))
      }
      jsonObject.put(DataValidationInfoJSONFields.DataValidation, toJsonArray(dvl)(info => dvInfoToJson(info)))
    }

    def userExceptionToJson(ueo: Option[UserException]): Unit = {
      ueo match {
        case Some(ue) =>
          jsonObject.put(UserExceptionJSONFields.UserExc, ue.getMessage)
        // Without an exception the key is simply absent.
        case None =>
      }
    }

    def stateToJson(state: InternalState): JSONObject = {
      val json = new JSONObject()

      json.put(StateJSONFields.Objects, toJsonArray(state.retrieve)(x => MxObjectToJson.toJson(x, jobContext)))
      // Ids are stored as longs, as with committed, rolled-back and deleted lists alike.
      json.put(StateJSONFields.Commits, toJsonArray(state.getCommittedIds)(_.toLong))
      json.put(StateJSONFields.Rollbacks, toJsonArray(state.getRolledBackIds)(_.toLong))
      json.put(StateJSONFields.Deletes, toJsonArray(state.getDeletedIds)(_.toLong))
      jsonObject.put(StateJSONFields.State, json)
    }

    feedbackToJson(jobContext.getFeedbackList)
    dataValidationToJson(jobContext.getDataValidationList)
    userExceptionToJson(ueo)
    // Throws ClassCastException if the context's state is not an InternalState.
    stateToJson(jobContext.state.asInstanceOf[InternalState])

    jsonObject.toString
  }

  // Converts a value to something JSONObject/JSONArray can hold; objects and identifiers become their numeric id
  private def toJson(v: Any): Any = {
    // Cases are tried in order; for example a Date becomes epoch milliseconds and a BigDecimal its
    // string form.
    v match {
      case t: java.util.Date => t.getTime
      case b: java.math.BigDecimal => b.toString
      case i: IDravivoIdentifier => i.toLong
      // Erasure makes this match any Scala Iterable; elements are converted recursively.
      case i: Iterable[Any] => toJsonArray(i)(x => toJson(x))
      case mxo: IDravivoObject => mxo.getId.toLong
      // Anything else is handed to org.json unchanged.
      case v => v
    }
  }

  private def toJsonArray[A](i: Iterable[A])(f: A => Any): JSONArray = {
    val jsonArray = new JSONArray()
    // Elements keep the iteration order of the input.
    i.map(f).foreach(jsonArray.put(_))
    jsonArray
  }

  /**
   * Lets Java collections be passed where an Iterable is expected.
   */
  implicit private def toScalaIterable[A](c: java.util.Collection[A]): Iterable[A] = c.asScala
}
