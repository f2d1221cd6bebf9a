package com.dravivo.integration.data.odata

import com.dravivo.basis.value.PrimitiveValue

/** An EDM primitive type as written in OData payloads, e.g. Edm.Int64. */
sealed abstract class EdmType(val name: String) {
  override def toString: String = s"Edm.$name"
}

object EdmType {
  case object Int64 extends EdmType("Int64")
  case object Binary extends EdmType("Binary")
  case object Boolean extends EdmType("Boolean")
  case object DateTimeOffset extends EdmType("DateTimeOffset")
  case object Decimal extends EdmType("Decimal")
  case object String extends EdmType("String")
}

/** A published entity set read: its entries are produced while it is written. */
case class Feed(inlineCount: Option[Long], title: String, href: String, updated: String, entries: Iterator[Entry], nextPageInfo: Option[(String, Long)])

/** One published object: `path` is the entity set path with its key, e.g. "Orders(5)". */
case class Entry(path: String, typeName: String, updated: String, links: Iterator[Link], properties: Iterator[Property])

/** An association of an entry, with the associated feed or entry when it is expanded. */
case class Link(rel: String, contentType: Option[String], title: Option[String], href: String, inline: Option[Either[Feed, Entry]])

case class Property(edmType: EdmType, value: Option[PrimitiveValue], name: String)
