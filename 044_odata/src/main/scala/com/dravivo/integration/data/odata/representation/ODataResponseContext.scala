package com.dravivo.integration.data.odata.representation

import com.dravivo.integration.data.odata.OData4Version
import com.dravivo.integration.data.odata.query.ODataQuery

/**
 * What a response needs besides its data: the OData base URI, the service path, the control information the client
 * asked for, and the context URL built from the service's metadata URL.
 */
case class ODataResponseContext(baseUri: String, servicePath: String, metadata: ControlInformation, contextUrl: String => ContextUrl) {
  def serviceUri: String = baseUri + servicePath.stripPrefix("/").stripSuffix("/") + "/"

  def context: ContextUrl = contextUrl(serviceUri + "$metadata")
}

/** The context URL of a response, e.g. "…/$metadata#Orders" for a feed and "…/$metadata#Orders/$entity" for an entry. */
case class ContextUrl(metadataUrl: String, query: ODataQuery, oDataVersion: OData4Version) {
  def value: String = {
    val selection = query.selection.filterNot(_.contains('/')).map(s =>
      query.entity.members.collectFirst { case m: com.dravivo.integration.model.odata.DataPrimitive if m.internalName == s => m.exposedName }.getOrElse(s))
    val select = if (selection.isEmpty) "" else selection.mkString("(", ",", ")")
    s"$metadataUrl#${query.entity.model.path}$select" + (if (query.isEntry) "/$entity" else "")
  }

  override def toString: String = value
}
