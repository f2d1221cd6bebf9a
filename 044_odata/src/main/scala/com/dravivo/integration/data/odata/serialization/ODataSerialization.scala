/*
 * Writes published OData results into a Writer: Atom XML for services modelled as OData 3 and JSON
 * for any other version. Both formats turn primitive values into text the same way. Both write
 * entries recursively, with an inline feed or entry nested under its link. Both flush the writer
 * after a top-level feed or entry, while error bodies are returned as strings. What the JSON form
 * writes as control information depends on the metadata level the client asked for.
 */
package com.dravivo.integration.data.odata.serialization

import java.io.{InputStream, Writer}
import java.util.{Base64, Date}

import akka.http.scaladsl.model.{ContentType, HttpCharsets, MediaType, MediaTypes}
import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.integration.data.odata._
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.data.odata.representation.{ControlInformation, ODataResponseContext}
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.logging.ILogNode
import org.apache.commons.io.IOUtils
import org.apache.commons.text.StringEscapeUtils
import spray.json._

/** Writes published OData feeds, entries and errors: JSON for OData 4, Atom XML for OData 3. */
trait ODataSerialization {
  def contentType(query: ODataQuery): ContentType
  def extraHeaders: Seq[(String, String)]
  def apply(feed: Feed, context: ODataResponseContext, writer: Writer): Unit
  def apply(entry: Entry, context: ODataResponseContext, writer: Writer): Unit
  def errorRepresentation(error: ErrorResponse): String
}

object ODataSerialization {
  def apply(service: PublishedODataService, oDataVersion: OData4Version, logger: ILogNode): ODataSerialization =
    service.model.oDataVersion match {
      case ModelPublishedODataVersion.ODATA3 => new AtomSerialization
      case _                                 => new JsonSerialization(oDataVersion)
    }

  /**
   * A new formatter is made on each call because SimpleDateFormat instances are not thread-safe.
   * Output is UTC with milliseconds, e.g. 2020-01-31T10:15:00.000Z.
   */
  private def date(d: Date): String = {
    val format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"))
    format.format(d)
  }

  /** The raw value as text; binary contents are Base64. */
  private def text(value: PrimitiveValue): String = value.get() match {
    case d: Date        => date(d)
    // The whole stream is read into memory before it is encoded.
    case s: InputStream => Base64.getEncoder.encodeToString(IOUtils.toByteArray(s))
    case v              => v.toString
  }

  class JsonSerialization(val oDataVersion: OData4Version) extends ODataSerialization with OData4Versioned {
    override def contentType(query: ODataQuery): ContentType =
      // The header always announces minimal metadata, whatever level the response context holds.
      ContentType(MediaTypes.`application/json`.withParams(Map("odata.metadata" -> "minimal")))

    override def extraHeaders: Seq[(String, String)] = Seq("OData-Version" -> oDataVersion.representation)

    /**
     * Only NoMetadata leaves out the context URL; minimal and full metadata both write it.
     */
    private def control(context: ODataResponseContext): Boolean = context.metadata != ControlInformation.NoMetadata

    /**
     * Int64, Decimal and Boolean become JSON numbers or booleans only when the Java value has the
     * matching class. Any other type, or a mismatch, is written as a JSON string of its text.
     */
    private def json(p: Property): JsValue = p.value.fold[JsValue](JsNull) { v =>
      (p.edmType, v.get()) match {
        case (EdmType.Int64, n: java.lang.Number)   => JsNumber(n.longValue)
        case (EdmType.Decimal, n: java.math.BigDecimal) => JsNumber(n)
        case (EdmType.Boolean, b: java.lang.Boolean) => JsBoolean(b)
        case _                                       => JsString(text(v))
      }
    }

    /**
     * The object is left open so that link fields can follow. The context URL goes only on the top
     * entry, and id and type only with full metadata. JsString quotes and escapes names and
     * values.
     */
    private def writeEntry(entry: Entry, context: ODataResponseContext, writer: Writer, top: Boolean): Unit = {
      val fields = Seq.newBuilder[String]
      if (top && control(context)) fields += s"${JsString(controlInformationFieldName("context"))}:${JsString(context.context.value)}"
      if (context.metadata == ControlInformation.FullMetadata) {
        fields += s"${JsString(controlInformationFieldName("id"))}:${JsString(context.serviceUri + entry.path)}"
        fields += s"${JsString(controlInformationFieldName("type"))}:${JsString("#" + entry.typeName)}"
      }
      entry.properties.foreach(p => fields += s"${JsString(p.name)}:${json(p).compactPrint}")
      val written = fields.result()
      writer.write(written.mkString("{", ",", ""))
      // The separator starts empty when nothing follows '{', so the first link field gets no
      // leading comma; e.g. an entry with no properties and one inline feed writes
      // {"Orders":[...]}.
      var sep = if (written.isEmpty) "" else ","
      entry.links.foreach { link =>
        if (context.metadata == ControlInformation.FullMetadata) {
          // The field name is the link title followed by the navigationLink control name.
          writer.write(s"$sep${JsString(link.title.getOrElse("") + controlInformationFieldName("navigationLink"))}:${JsString(context.serviceUri + link.href)}")
          sep = ","
        }
        link.inline.foreach { inline =>
          writer.write(s"$sep${JsString(link.title.getOrElse(""))}:")
          sep = ","
          // Left is an inline feed, written as a bare array. Right is an inline entry, written as
          // a nested object without a context URL.
          inline.fold(f => writeValues(f, context, writer), e => writeEntry(e, context, writer, top = false))
        }
      }
      writer.write("}")
    }

    private def writeValues(feed: Feed, context: ODataResponseContext, writer: Writer): Unit = {
      writer.write("[")
      feed.entries.zipWithIndex.foreach { case (e, i) =>
        if (i > 0) writer.write(",")
        writeEntry(e, context, writer, top = false)
      }
      writer.write("]")
    }

    override def apply(feed: Feed, context: ODataResponseContext, writer: Writer): Unit = {
      writer.write("{")
      // Fields come in the order context, count, value, nextLink. Context and count carry their
      // own trailing comma, because value always follows them.
      if (control(context)) writer.write(s"${JsString(controlInformationFieldName("context"))}:${JsString(context.context.value)},")
      feed.inlineCount.foreach(c => writer.write(s"${JsString(controlInformationFieldName("count"))}:$c,"))
      writer.write("\"value\":")
      writeValues(feed, context, writer)
      // Only the link is written; the next $skip in nextPageInfo is not used here.
      feed.nextPageInfo.foreach { case (link, _) => writer.write(s",${JsString(controlInformationFieldName("nextLink"))}:${JsString(link)}") }
      writer.write("}")
      writer.flush()
    }

    override def apply(entry: Entry, context: ODataResponseContext, writer: Writer): Unit = {
      writeEntry(entry, context, writer, top = true)
      writer.flush()
    }

    /**
     * A detail without a target has no target field, rather than a null one.
     */
    override def errorRepresentation(error: ErrorResponse): String =
      JsObject("error" -> JsObject(
        "code" -> JsString(error.code),
        "message" -> JsString(error.message),
        "details" -> JsArray(error.details.map(d =>
          JsObject(d.target.map(t => "target" -> JsString(t)).toMap + ("message" -> JsString(d.message)))).toVector)
      )).compactPrint
  }

  class AtomSerialization extends ODataSerialization {
    private def xml(s: String): String = StringEscapeUtils.escapeXml10(s)

    /**
     * The type parameter is entry or feed, depending on whether the query reads a single entry.
     */
    override def contentType(query: ODataQuery): ContentType = ContentType(
      MediaType.applicationWithOpenCharset("atom+xml").withParams(Map("type" -> (if (query.isEntry) "entry" else "feed"))),
      HttpCharsets.`UTF-8`)

    override def extraHeaders: Seq[(String, String)] = Seq("DataServiceVersion" -> "3.0")

    private val namespaces = """ xmlns="http://www.w3.org/2005/Atom" xmlns:d="http://schemas.microsoft.com/ado/2007/08/dataservices"""" +
      """ xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata""""

    private def writeEntry(entry: Entry, context: ODataResponseContext, writer: Writer, top: Boolean): Unit = {
      // The namespaces and xml:base are written only on the top element, so nested elements
      // inherit them and the relative hrefs resolve against the service URI.
      writer.write(s"<entry${if (top) s"""$namespaces xml:base="${xml(context.serviceUri)}"""" else ""}>")
      writer.write(s"<id>${xml(context.serviceUri + entry.path)}</id><title type=\"text\"/><updated>${entry.updated}</updated><author><name/></author>")
      writer.write(s"""<link rel="edit" title="${xml(entry.typeName)}" href="${xml(entry.path)}"/>""")
      entry.links.foreach { link =>
        // The type and title attributes are left out when the link has none.
        writer.write(s"""<link rel="${xml(link.rel)}"${link.contentType.fold("")(t => s""" type="${xml(t)}"""")}""" +
          s"""${link.title.fold("")(t => s""" title="${xml(t)}"""")} href="${xml(link.href)}"""")
        link.inline match {
          case None => writer.write("/>")
          case Some(inline) =>
            // An inline feed or entry is nested inside m:inline, and the link is closed after it.
            writer.write("><m:inline>")
            inline.fold(f => writeFeed(f, context, writer, top = false), e => writeEntry(e, context, writer, top = false))
            writer.write("</m:inline></link>")
        }
      }
      writer.write(s"""<category term="${xml(entry.typeName)}" scheme="http://schemas.microsoft.com/ado/2007/08/dataservices/scheme"/>""")
      writer.write("<content type=\"application/xml\"><m:properties>")
      entry.properties.foreach { p =>
        // DateTimeOffset is declared as Edm.DateTime, and strings get no m:type at all.
        val edmType = if (p.edmType == EdmType.DateTimeOffset) "Edm.DateTime" else p.edmType.toString
        val typeAttribute = if (p.edmType == EdmType.String) "" else s""" m:type="$edmType""""
        p.value match {
          case Some(v) =>
            val t = v.get() match {
              // The trailing Z is removed, e.g. 2020-01-31T10:15:00.000Z becomes
              // 2020-01-31T10:15:00.000.
              case _: Date => text(v).stripSuffix("Z")
              case _       => text(v)
            }
            writer.write(s"<d:${p.name}$typeAttribute>${xml(t)}</d:${p.name}>")
          // A missing value becomes an empty element marked m:null="true", keeping its type.
          case None    => writer.write(s"""<d:${p.name}$typeAttribute m:null="true"/>""")
        }
      }
      writer.write("</m:properties></content></entry>")
    }

    private def writeFeed(feed: Feed, context: ODataResponseContext, writer: Writer, top: Boolean): Unit = {
      writer.write(s"<feed${if (top) s"""$namespaces xml:base="${xml(context.serviceUri)}"""" else ""}>")
      writer.write(s"""<id>${xml(context.serviceUri + feed.href)}</id><title type="text">${xml(feed.title)}</title><updated>${feed.updated}</updated>""")
      writer.write(s"""<link rel="self" title="${xml(feed.title)}" href="${xml(feed.href)}"/>""")
      // The count comes before the entries and the next link after them.
      feed.inlineCount.foreach(c => writer.write(s"<m:count>$c</m:count>"))
      feed.entries.foreach(e => writeEntry(e, context, writer, top = false))
      feed.nextPageInfo.foreach { case (link, _) => writer.write(s"""<link rel="next" href="${xml(link)}"/>""") }
      writer.write("</feed>")
    }

    override def apply(feed: Feed, context: ODataResponseContext, writer: Writer): Unit = {
      writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
      writeFeed(feed, context, writer, top = true)
      writer.flush()
    }

    override def apply(entry: Entry, context: ODataResponseContext, writer: Writer): Unit = {
      writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
      writeEntry(entry, context, writer, top = true)
      writer.flush()
    }

    /**
     * Error details are not written in the Atom form, and the message language is fixed to en-US.
     */
    override def errorRepresentation(error: ErrorResponse): String =
      s"""<?xml version="1.0" encoding="utf-8"?><m:error xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata">""" +
        s"""<m:code>${xml(error.code)}</m:code><m:message xml:lang="en-US">${xml(error.message)}</m:message></m:error>"""
  }
}
