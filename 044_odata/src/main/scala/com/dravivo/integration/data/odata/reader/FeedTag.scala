package com.dravivo.integration.data.odata.reader

import java.io.InputStream
import java.nio.charset.StandardCharsets

import org.apache.commons.io.IOUtils
import spray.json._

/** What a consumed OData feed holds, in the order it was read. */
sealed trait FeedTag

case class FeedCount(count: Long) extends FeedTag

case class FeedEntry(values: Vector[EntryValue]) extends FeedTag

/** The link to the next page of a feed that the service pages. */
case class FeedNextLink(url: String) extends FeedTag

sealed trait EntryValue {
  def name: String
}

/** A property as the text of its JSON value; None for null. */
case class EntryValueProperty(name: String, value: Option[String]) extends EntryValue

/** An expanded navigation property with its entries. */
case class EntryValueNavigation(name: String, entries: Vector[FeedEntry]) extends EntryValue

/** Reads an OData 4 JSON feed: `{"@odata.count": n, "value": [...], "@odata.nextLink": "..."}`. */
object ReadFeed {
  private def control(root: Map[String, JsValue], name: String) = root.get(s"@odata.$name").orElse(root.get(s"@$name"))

  def apply(in: InputStream): Vector[FeedTag] = {
    val root = JsonParser(IOUtils.toString(in, StandardCharsets.UTF_8)).asJsObject.fields
    control(root, "count").collect { case JsNumber(n) => FeedCount(n.toLong) }.toVector ++
      root.get("value").collect { case JsArray(entries) => entries.map(entry) }.getOrElse(Vector.empty) ++
      control(root, "nextLink").collect { case JsString(url) => FeedNextLink(url) }
  }

  private def entry(value: JsValue): FeedEntry = FeedEntry(value.asJsObject.fields.toVector.filterNot(_._1.contains('@')).map {
    case (name, JsArray(entries))  => EntryValueNavigation(name, entries.map(entry))
    case (name, o: JsObject)       => EntryValueNavigation(name, Vector(entry(o)))
    case (name, JsNull)            => EntryValueProperty(name, None)
    case (name, JsString(s))       => EntryValueProperty(name, Some(s))
    case (name, other)             => EntryValueProperty(name, Some(other.toString))
  })
}
