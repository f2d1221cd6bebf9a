/*
 * Contract for request helpers: extracting validation info from an error, logging state
 * statistics, and building error messages about a wrong object or member change.
 */
package com.dravivo.webui.requesthandling

import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.webui.internal.WebUI

private[webui] trait RequestHandlingUtil {

  def findValidationInfo(e: Throwable): Option[DataValidationInfo]

  def logStateStatistics(webUI: WebUI, context: ClientContext): Unit

  def wrongChangeMessage(obj: IDravivoObject, memberName: String, description: String): String
  def wrongObjectMessage(obj: IDravivoObject, description: String): String

}
