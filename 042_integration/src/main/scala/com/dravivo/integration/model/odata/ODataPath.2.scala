package com.dravivo.integration.model.odata

import cats.data.NonEmptyList

/**
 * Sealed so that matches on a path are checked for missing cases; every path kind names the
 * service it targets.
 */
sealed trait ODataPath {
  val service: PublishedODataService
}

case class ODataQuerySegmentPath(service: PublishedODataService, resourcePathStep: ResourcePathStep) extends ODataPath
case class ODataUnboundActionPath(service: PublishedODataService, name: String) extends ODataPath
/**
 * The resource path always holds at least one step.
 */
case class ODataQueryPath(service: PublishedODataService, resourcePath: NonEmptyList[ResourcePathStep], count: Boolean, queryOperatorDef: QueryOperations) extends ODataPath
case class ODataChange(service: PublishedODataService, entitySetName: String, operation: ChangeOperation) extends ODataPath
