/*
 * Turns the JSON parameters of offline requests into typed requests, reading ids through the core.
 * Each reader wraps its parsing in a Try, so any exception while reading, such as a missing key, a
 * wrong JSON type or a non-numeric guid, makes the whole request read as None rather than failing
 * part way. Deletes are checked against the model while reading: guids whose entity is known
 * become identifiers, and all others are kept apart as plain strings.
 */
package com.dravivo.webui.actions.client.offline.internal

import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import spray.json._

import scala.util.Try

/**
 * Maps each entity name in "entities" to the integer given for it.
 */
case class CreateGuidsRequest(entities: Map[String, Int])

/**
 * Built only by synchronizeObjectsRequestReader; every collection is empty when its key is absent,
 * but incompatibleChanges stays None in that case, telling an absent list apart from an empty one.
 */
case class SynchronizeObjectsRequest(changes: Seq[RuntimeObjectIncomingChange],
                                     failedChanges: Seq[OfflineObjectIncomingChange],
                                     incompatibleChanges: Option[Seq[OfflineObjectIncomingChange]],
                                     deletes: Map[IDravivoIdentifier, String],
                                     guidsToDeleteWithNonExistedEntities: Set[String],
                                     tempFileGuidMapping: Map[IDravivoIdentifier, String],
                                     returnObjects: Boolean,
                                     extraGuids: Seq[IDravivoIdentifier])

/**
 * Readers of the offline requests; a request that does not have the expected shape reads as None.
 * Changes carry their members as {"member": {"value": v}}, like the regular client changes; a list
 * value is joined with commas and null is no value.
 */
trait OfflineRequestParsers {
  /**
   * Used to build identifiers from guids and to check that an identifier's object type is known to
   * the model.
   */
  def core: InternalCore

  /**
   * The JSON must be an object; asJsObject throws otherwise, and Try turns that into None.
   */
  private def reader[T](read: JsObject => T): JsonReader[Option[T]] = (json: JsValue) => Try(read(json.asJsObject)).toOption

  /**
   * A non-string value keeps its JSON text, so the number 12 reads as "12"; a missing key throws
   * and fails the whole request.
   */
  private def string(o: JsObject, key: String) = o.fields(key) match {
    case JsString(s) => s
    case other => other.toString
  }

  private def members(o: JsObject): Map[String, Option[String]] =
    o.fields.get("changes").map(_.asJsObject.fields.map { case (member, change) =>
      // A member whose change has no "value" key counts as null and reads as None.
      member -> (change.asJsObject.fields.getOrElse("value", JsNull) match {
        case JsNull => None
        case JsString(s) => Some(s)
        case JsArray(values) => Some(values.map { case JsString(s) => s; case v => v.toString }.mkString(","))
        case v => Some(v.toString)
      })
    }).getOrElse(Map.empty)

  /**
   * Elements must be a JSON array of objects; anything else throws, which fails the whole request.
   */
  private def objects(o: JsObject, key: String): Seq[JsObject] =
    o.fields.get(key).map(_.asInstanceOf[JsArray].elements.map(_.asJsObject)).getOrElse(Vector.empty)

  private def offlineChange(o: JsObject) = OfflineObjectIncomingChange(string(o, "guid"), string(o, "syncId"), string(o, "objectType"), members(o))

  /** An id whose entity no longer exists gives None. */
  private def knownIdentifier(guid: String): Option[IDravivoIdentifier] =
    // A guid that is not a number also gives None, so it counts as an unknown entity.
    Try(core.createDravivoIdentifier(guid.toLong)).toOption.filter(id => Try(core.getMetaObject(id.getObjectType)).toOption.exists(_ != null))

  /**
   * Unlike the synchronize reader this one is not implicit. A count that is not a JSON number
   * fails the match, and one with a fraction or outside the Int range, e.g. 1.5 or 3000000000,
   * fails toIntExact; either way the request reads as None.
   */
  val CreateGuidsRequestReader: JsonReader[Option[CreateGuidsRequest]] = reader { o =>
    CreateGuidsRequest(o.fields("entities").asJsObject.fields.map { case (entity, JsNumber(n)) => entity -> n.toIntExact })
  }

  implicit val synchronizeObjectsRequestReader: JsonReader[Option[SynchronizeObjectsRequest]] = reader { o =>
    // Each delete is read once here and then split two ways below: a guid whose entity is known
    // goes into deletes with its syncId, any other into guidsToDeleteWithNonExistedEntities. With
    // duplicate guids, toMap keeps the last syncId.
    val deletes = objects(o, "deletes").map(d => string(d, "guid") -> string(d, "syncId"))
    SynchronizeObjectsRequest(
      changes = objects(o, "changes").map(c => RuntimeObjectIncomingChange(core.createDravivoIdentifier(string(c, "guid").toLong), string(c, "syncId"), members(c))),
      failedChanges = objects(o, "failedChanges").map(offlineChange),
      incompatibleChanges = o.fields.get("incompatibleChanges").map(_ => objects(o, "incompatibleChanges").map(offlineChange)),
      deletes = deletes.flatMap { case (guid, syncId) => knownIdentifier(guid).map(_ -> syncId) }.toMap,
      guidsToDeleteWithNonExistedEntities = deletes.map(_._1).filter(knownIdentifier(_).isEmpty).toSet,
      tempFileGuidMapping = o.fields.get("tempFileGuidMapping").map(_.asJsObject.fields.map { case (temp, finalGuid) =>
        (core.createDravivoIdentifier(temp.toLong): IDravivoIdentifier) -> (finalGuid match { case JsString(s) => s; case v => v.toString })
      }).getOrElse(Map.empty),
      returnObjects = o.fields.get("returnObjects").contains(JsTrue),
      extraGuids = o.fields.get("extraGuids").map(_.asInstanceOf[JsArray].elements.map {
        // Guids may come as strings or numbers; both are parsed as a Long.
        case JsString(s) => core.createDravivoIdentifier(s.toLong): IDravivoIdentifier
        case v => core.createDravivoIdentifier(v.toString.toLong): IDravivoIdentifier
      }).getOrElse(Vector.empty)
    )
  }
}
