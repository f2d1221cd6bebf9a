/*
 * Turns an exception raised while handling a request into a status code and JSON error body,
 * logging some cases along with user details. processException picks the case: malformed JSON, a
 * UserException found in the exception by Exceptions.findException, or anything else, where a
 * ConcurrentModificationRuntimeException gets a friendlier message. logException writes to the
 * "Connector" logger and appends buildUserInfo, which masks most of the session id.
 */
package com.dravivo.webui.requesthandling.helpers

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.connectionbus.data.ConcurrentModificationRuntimeException
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory
import com.dravivo.systemwideinterfaces.core.{IContext, UserException}
import org.json.JSONException
import com.dravivo.util.Exceptions
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.ErrorConverter
import spray.json.JsObject

object ExceptionHandling {

  def processException(webUI: WebUI, context: Option[Context], e: Exception): (Int, JsObject) = {
    e match {
      case e: JSONException =>
        val msg = "Invalid JSONRequest " + e.getMessage
        logException(webUI, context, e, Some(msg))
        (560, ErrorConverter.convert(msg))
      case e: Exception =>
        // Option(...) turns a null result into None, so the null case falls through to the generic
        // branch.
        Option(Exceptions.findException(e, classOf[UserException])) match {
          // Data-validation failures are not logged: their feedback goes onto the context, if one
          // was given, and the body is empty.
          case Some(userException)
              if userException.getCategory == ExceptionCategory.DataValidation =>
            context.foreach(x => {
              x.addDataValidation(userException.getDataValidationFeedback)
            })
            (551, JsObject.empty)
          // Any other user exception returns its own message and is not logged.
          case Some(userException) =>
            (560, ErrorConverter.convert(userException.getMessage))
          case None =>
            // Some only when a ConcurrentModificationRuntimeException is found; with None,
            // logException falls back to its generic text.
            val msg: Option[String] = Option(
              Exceptions.findException(e,
                                       classOf[
                                         ConcurrentModificationRuntimeException])) map { _ =>
              "Someone else is already modifying the same data. Please try again later."
            }
            logException(webUI, context, e, msg)
            (560, ErrorConverter.convert(msg))
        }
    }
  }

  private def logException(webUI: WebUI,
                           context: Option[IContext],
                           e: Exception,
                           message: Option[String]): Unit = {
    val msg =
      message.getOrElse("An error has occurred while handling the request.")
    webUI
      .getLogger("Connector")
      .error(s"$msg ${buildUserInfo(context)}", e)
  }

  private[helpers] def obfuscatedSession(sessionId: String): String =
    // Keeps the first 8 and last 4 characters, e.g. "0123456789abcdef0123456789abcdef" becomes
    // "01234567-XXXX-XXXX-XXXX-XXXXXXXXcdef"; a shorter id shows whole in both parts.
    s"${sessionId.take(8)}-XXXX-XXXX-XXXX-XXXXXXXX${sessionId.takeRight(4)}"

  /**
   * Gives an empty string when there is no context or the session is a system session.
   */
  def buildUserInfo(context: Option[IContext]): String = {
    context
      .map(_.getSession)
      .filterNot(_.isSystemSession)
      .map(s => {
        import scala.jdk.CollectionConverters._
        val roles = s.getUserRolesNames.asScala.mkString(", ")
        s"[User '${s.getUserName}' with session id '${obfuscatedSession(s.getId.toString)}' and roles '$roles']"
      })
      .getOrElse("")
  }
}
