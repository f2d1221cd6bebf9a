package com.dravivo.integration.data.odata

import com.dravivo.integration.model.rest.{ModelConsumedODataService, ModelODataRemoteEntitySource}

/**
 * An entity read from a consumed OData service: its attributes by remote property name and its associations by
 * navigation property and associated entity, all keyed by local name.
 */
case class ODataEntity(entityName: String, service: ModelConsumedODataService, source: ModelODataRemoteEntitySource,
                       attributes: Map[String, String], associations: Map[String, (String, String)]) {
  def entitySet: String = source.entitySetName

  def keyProperties: Seq[String] = source.key.parts.map(_.name)

  /** The remote key of an entry from its key property values: the $filter condition that selects it, e.g. `ID eq 5`. */
  def keyFilter(values: Map[String, Option[String]]): String = source.key.parts.map { p =>
    s"${p.name} eq " + values.get(p.name).flatten.fold("null")(v => if (p.remoteType == "Edm.String") ODataLiteral.quote(v) else v)
  }.mkString(" and ")
}

object LogNodes {
  val ODataConsume = "ODataConsume"
}
