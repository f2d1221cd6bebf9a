/*
 * Models the parsed forms of an OData request path: each path kind carries the service it targets,
 * and query and change paths add resource steps, query options or a change operation. Entity keys
 * are integer or string keys that convert to and from key property expressions and render in OData
 * key syntax through cats Show instances.
 */
package com.dravivo.integration.model.odata

import cats.Show
import cats.data.NonEmptyList
import cats.implicits._
import com.dravivo.datastorage.oqltree.types.DataTypes

/**
 * Not sealed: ODataPathParser (043) adds path kinds. Every path kind names the
 * service it targets.
 */
trait ODataPath {
  val service: PublishedODataService
}

case class ODataQuerySegmentPath(service: PublishedODataService, resourcePathStep: ResourcePathStep) extends ODataPath
case class ODataUnboundActionPath(service: PublishedODataService, name: String) extends ODataPath
case class ODataQueryPath(service: PublishedODataService, resourcePath: NonEmptyList[ResourcePathStep], count: Boolean, queryOperatorDef: QueryOperations) extends ODataPath
case class ODataChange(service: PublishedODataService, entitySetName: String, operation: ChangeOperation) extends ODataPath

case class ODataMetadataPath(service: PublishedODataService) extends ODataPath

case class ODataServicePath(service: PublishedODataService) extends ODataPath

/**
  * Delete operation.
  *
  * @param resourceKey entity key
  */
case class Delete(resourceKey: ResourceKey) extends ChangeOperation

sealed trait PreferReturn

object PreferReturn {

  case object Representation extends PreferReturn
  case object Minimal extends PreferReturn

}

sealed trait SimpleKey extends ResourceKey {

  def toExpression: KeyPropertyValue

}

object SimpleKey {

  case class IntegerKey(key: Long) extends SimpleKey {
    /**
     * The key goes in as its decimal text, tagged with the Long data type.
     */
    override def toExpression: KeyPropertyValue = Number(key.toString, DataTypes.Long)
  }

  case class StringKey(key: String) extends SimpleKey {
    override def toExpression: KeyPropertyValue = StringLiteral(key)
  }

  /**
   * Integers print bare and strings quoted, so IntegerKey(7) shows 7 and StringKey("a") shows 'a'.
   */
  implicit val show: Show[SimpleKey] = Show.show[SimpleKey] {
    case IntegerKey(key) => key.toString
    case StringKey(key)  => s"'$key'"
  }

  /**
   * Only Number and StringLiteral are matched; any other value throws a MatchError, and a
   * non-integral number text fails in toLong.
   */
  def apply(keyPropertyValue: KeyPropertyValue): SimpleKey = keyPropertyValue match {
    case value: Number        => IntegerKey(value.value.toLong)
    case value: StringLiteral => StringKey(value.unescapedValue)
  }

}

case class CompoundKeyPart(name: String, value: SimpleKey)

object CompoundKeyPart {

  /**
   * Joins the name and the shown key, so name "id" with IntegerKey(7) prints id=7.
   */
  implicit val show: Show[CompoundKeyPart] = Show.show[CompoundKeyPart](keyPart => s"${keyPart.name}=${keyPart.value.show}")

}
