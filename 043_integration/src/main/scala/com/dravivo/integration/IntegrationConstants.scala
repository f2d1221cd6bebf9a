/*
 * Shared names of the integration log nodes, and the handler paths of OData, web services and
 * their documentation, each path ending with a slash.
 */
package com.dravivo.integration

object IntegrationConstants {
  val WebServicesLogNodeName = "WebServices"
  val ODataLogNodeName = "OData"
  val RestConsumeLogNodeName = "REST Consume"
  val RestPublishLogNodeName = "REST Publish"
  val XmlImportLogNodeName = "XML Import"
  val XmlExportLogNodeName = "XML Export"
  val JsonImportLogNodeName = "JSON Import"
  val JsonExportLogNodeName = "JSON Export"
  val ODataHandler = "odata/"
  val WebServicesHandler = "ws/"
  val ODataDocHandler = "odata-doc/"
  val RestDocHandler = "rest-doc/"
}
