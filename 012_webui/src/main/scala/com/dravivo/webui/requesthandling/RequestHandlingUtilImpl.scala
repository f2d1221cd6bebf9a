/*
 * Helpers shared by the request handlers: messages naming the object id and type for rejected
 * objects or changes, the search for validation feedback in an exception's cause chain, and a
 * trace count of held objects.
 */
package com.dravivo.webui.requesthandling

import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, UserException}
import com.dravivo.webui.internal.WebUI

import scala.annotation.tailrec

private[webui] object RequestHandlingUtilImpl extends RequestHandlingUtil {

  /** The data validation info of the first UserException in the cause chain that carries one. */
  @tailrec
  override def findValidationInfo(e: Throwable): Option[DataValidationInfo] = e match {
    // A null cause ends the chain, so the search returns None.
    case null => None
    case u: UserException if u.getDataValidationFeedback != null => Some(u.getDataValidationFeedback)
    case _ => findValidationInfo(e.getCause)
  }

  override def logStateStatistics(webUI: WebUI, context: ClientContext): Unit = {
    val logger = webUI.getLogger
    // The trace level is checked first, so the copy made by allObjects is skipped when tracing is
    // off.
    if (logger.isTraceEnabled) logger.trace(s"State holds ${context.state.allObjects.size} objects")
  }

  override def wrongChangeMessage(obj: IDravivoObject, memberName: String, description: String): String =
    s"Invalid change of member '$memberName' of object '${obj.getId.toLong}' of type '${obj.getType}': $description"

  override def wrongObjectMessage(obj: IDravivoObject, description: String): String =
    s"Invalid object '${obj.getId.toLong}' of type '${obj.getType}': $description"
}
