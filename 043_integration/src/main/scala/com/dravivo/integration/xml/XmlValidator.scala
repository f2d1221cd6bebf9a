/*
 * Validates an XML string against XML Schema documents held as strings. All sources are compiled
 * into one Schema, and imports and includes are answered from the given entries by location. Any
 * parse, schema or validation error comes back as a Failure.
 */
package com.dravivo.integration.xml

import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory

import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaEntry
import org.w3c.dom.ls.{LSInput, LSResourceResolver}

import scala.util.Try

object XmlValidator {
  /** Validates the XML against the given schema documents. */
  def validate(xml: String, schemas: Seq[String]): Try[Unit] =
    // Plain schemas get an empty system id and no location table, so their imports are left to the
    // factory's default resolution.
    validate(xml, schemas.map(s => ("", s)), Map.empty[String, String])

  /** Validates against a schema's entries; entries import each other by location. */
  def validate(xml: String, entries: IndexedSeq[ModelXmlSchemaEntry]): Try[Unit] =
    // Each entry's location becomes both its system id and its key for import lookups.
    validate(xml, entries.map(e => (e.location, e.contents)), entries.map(e => e.location -> e.contents).toMap)

  private def validate(xml: String, sources: Seq[(String, String)], byLocation: Map[String, String]): Try[Unit] = Try {
    val factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
    factory.setResourceResolver(new LSResourceResolver {
      override def resolveResource(`type`: String, ns: String, publicId: String, systemId: String, baseURI: String): LSInput =
        // An exact location match is tried first, then any entry whose location ends the requested
        // id. For example, entry "types.xsd" answers "file:/dir/types.xsd". Empty locations never
        // match by suffix, and returning null falls back to default resolution.
        Option(systemId).flatMap(id => byLocation.get(id).orElse(byLocation.collectFirst { case (l, c) if id.endsWith(l) && l.nonEmpty => c }))
          .map(contents => input(systemId, contents)).orNull
    })
    // Each source's location becomes its system id, the base against which relative imports inside
    // it resolve.
    val schema = factory.newSchema(sources.map { case (location, contents) =>
      val source = new StreamSource(new StringReader(contents)); source.setSystemId(location); source: javax.xml.transform.Source
    }.toArray)
    schema.newValidator().validate(new StreamSource(new StringReader(xml)))
  }

  /**
   * Creates the LSInput through the DOM Load-and-Save implementation and gives it the schema text
   * as string data.
   */
  private def input(id: String, contents: String): LSInput = {
    val i = org.w3c.dom.bootstrap.DOMImplementationRegistry.newInstance().getDOMImplementation("LS")
      .asInstanceOf[org.w3c.dom.ls.DOMImplementationLS].createLSInput()
    i.setSystemId(id); i.setStringData(contents); i
  }
}
