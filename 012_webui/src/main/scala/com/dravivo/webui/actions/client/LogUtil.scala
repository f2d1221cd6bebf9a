/*
 * Turns retrieval queries and runtime operations into one RuntimeQueryAction record, serializes it
 * with spray-json and writes it at debug level to the web UI's "IDResolution" logger; both public
 * methods end in the same private logging path.
 */
package com.dravivo.webui.actions.client

import com.dravivo.logging.ILogNode
import com.dravivo.webui.internal
import com.dravivo.webui.internal.{RuntimeOperation, WebUI}
import spray.json._

case class RuntimeQueryAction(id: String, `type`: String, constants: Map[String, String], parameters: Map[String, List[String]])
object RuntimeQueryActionJsonProtocol extends DefaultJsonProtocol {
  /**
   * The JSON keys match the case-class field names, so the backticked field is written as "type".
   */
  implicit val runtimeQueryActionFormat = jsonFormat4(RuntimeQueryAction)
}

object LogUtil {
  import RuntimeQueryActionJsonProtocol._

  def logRetrievalQuery(webUI: WebUI, query: internal.RetrievalQuery) = {
    val constants: Seq[(String, Option[String])] = Seq(("EntityPath", query.entityPath), ("XPath", query.xPath), ("MicroflowName", query.microflow), ("WidgetName", Some(query.widgetName)), ("PageName", Some(query.pageName)))
    // Drops constants whose value is None; for example, a query without an XPath gives a map with
    // no "XPath" key.
    val constantsMap = constants.flatMap({ 
      case s if s._2.isDefined =>
        Some(s._1, s._2.get)
      case _ =>
        None
    }).toMap

    // A microflow wins over an entity path, and XPath is the fallback when neither is set.
    val queryType = if (query.microflow.nonEmpty) {
      "retrieveByMicroflow"
    } else {
      if (query.entityPath.nonEmpty) {
        "retrieveByPath"
      } else {
        "retrieveByXPath"
      }
    }

    logRuntimeQueryAction(
      webUI,
      RuntimeQueryAction(query.queryId, queryType, constantsMap, query.parameters)
    )
  }

  def logRuntimeOperation(webUI: WebUI, operation: RuntimeOperation): Unit = {
    logRuntimeQueryAction(webUI, RuntimeQueryAction(operation.operationId, operation.operationType, operation.constants, operation.parameters))
  }
  
  private def logRuntimeQueryAction(webUI: WebUI, action: RuntimeQueryAction): Unit = {
    val logNode = getIDResolutionLogNode(webUI)
    logNode.debug(action.toJson)
  }
  
  private def getIDResolutionLogNode(webUI: WebUI): ILogNode = {
    webUI.getLogger("IDResolution")
  }
}
