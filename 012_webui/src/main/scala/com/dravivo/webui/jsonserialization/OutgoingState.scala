/*
 * Turns an OutgoingState snapshot into the single JSON object sent to the client. getResponse
 * destructures the state, converts objects through DravivoObjectConverter and member changes
 * through convertObjectChanges, and writes every id as a string. The empty value serves as a
 * starting state with no entries.
 */
package com.dravivo.webui.jsonserialization

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import spray.json._
import XASJsonProtocol._
import java.math.MathContext

case class OutgoingState(
    objects: Seq[IDravivoObject],
    changes: Seq[OutgoingChange],
    newPersistableIds: Seq[Long],
    committedIds: Seq[Long],
    committedObjectsOmitted: Boolean,
    deletedIds: Seq[Long],
    resets: Map[Long, Set[String]]
)

object OutgoingState {
  val empty = OutgoingState(Seq.empty, Seq.empty, Seq.empty,
    Seq.empty, false, Seq.empty, Map.empty
  )

  def getResponse(mathContext: MathContext, context: Context,
      state: OutgoingState): JsObject = {
    // The pattern lists fields in constructor order, so adding a field to OutgoingState requires
    // updating this line.
    val OutgoingState(objects, objectChanges, newPersistableIds, committedIds, committedObjectsOmitted, deletedIds, resets) = state
    JsObject(
      "objects" -> objects.map(DravivoObjectConverter.convert(mathContext, context, _)).toJson,
      "changes" -> convertObjectChanges(objectChanges).toJson,
      "newpersistable" -> newPersistableIds.map(_.toString).toJson,
      "commits" -> committedIds.map(_.toString).toJson,
      "committedObjectsOmitted" -> committedObjectsOmitted.toJson,
      "deletes" -> deletedIds.map(_.toString).toJson,
      "resets" -> resets.map { case (key, value) => (key.toString, value)}.toJson
    )
  }

  /**
   * Gives each object id a map from member name to its JSON payload, then drops objects whose
   * payload map is empty; with duplicate ids or member names, the later entry wins.
   */
  private def convertObjectChanges(objectChanges: Seq[OutgoingChange]): Map[IDravivoIdentifier, Map[String, JsObject]] = {
    objectChanges.map(change => {
      val memberToValueMap = change.members.flatMap(memberChange => {
        memberChange match {
          // A present value is always sent, with the hash only when there is one.
          case valueChange: OutgoingValueUpdate if valueChange.value.nonEmpty =>
            val x = if (valueChange.hash.nonEmpty) {
              JsObject(
                "value" -> valueChange.value.get,
                "hash" -> valueChange.hash.get.toJson
              )
            } else {
              JsObject(
                "value" -> valueChange.value.get
              )
            }
            Some((valueChange.member.getName, x))
          // No value but a hash: value None, hash "h1" for member "name" yields "name" ->
          // {"hash":"h1"}.
          case valueChange: OutgoingValueUpdate if valueChange.hash.nonEmpty =>
            Some((valueChange.member.getName, JsObject(
              "hash" -> valueChange.hash.get.toJson
            )))
          case hashChange: OutgoingHashUpdate =>
            if (hashChange.hash.nonEmpty) {
              Some((hashChange.member.getName, JsObject(
                "hash" -> hashChange.hash.get.toJson
              )))
            } else None
          // Value updates with neither value nor hash produce no entry.
          case _ => None
        }
      }).toMap
      (change.id, memberToValueMap)
    }).toMap.filter(change => change._2.nonEmpty)
  }
}
