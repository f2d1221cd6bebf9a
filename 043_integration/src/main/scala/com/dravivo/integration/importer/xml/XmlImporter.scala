/*
 * Reads XML with a StAX stream reader and drives a StreamingHandler. Each element starts an object
 * at its path, its attributes are passed as values under that path, and its text is handed over
 * when it ends. Three parallel stacks hold the path, the collected text and the xsi:nil flag of
 * each open element. They are pushed together on start and popped together on end. The handler may
 * stop the read early, and the reader is closed in finally before finish and getResults.
 */
package com.dravivo.integration.importer.xml

import java.io.InputStream
import javax.xml.stream.{XMLInputFactory, XMLStreamConstants}

import com.dravivo.basis.action.Context
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.importer.handlers.StreamingHandler
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.QName
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.xml.XmlNamespaces
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.util.Try

/** Streams an XML document through an import mapping; element and attribute paths use the document's prefixes. */
class XmlImporter(integration: InternalIntegration, context: Context) {
  private val logger = integration.core.getLogger(IntegrationConstants.XmlImportLogNodeName)

  def importStream(stream: InputStream, parameter: ImportParameter): Try[List[IDravivoObject]] = Try {
    val handler = new StreamingHandler(integration, context, logger, parameter, ModelContentType.XML)
    val factory = XMLInputFactory.newFactory()
    // External entities are switched off, so the document cannot pull in content from outside the
    // stream.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE)
    val reader = factory.createXMLStreamReader(stream)
    def qName(prefix: String, local: String) = QName(local, Option(prefix).filter(_.nonEmpty))
    var paths = List(Path())
    var texts = List(new StringBuilder)
    var nils = List(false)
    var stop = false
    try {
      while (!stop && reader.hasNext) reader.next() match {
        case XMLStreamConstants.START_ELEMENT =>
          val xsiType = Option(reader.getAttributeValue(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "type")).map { t =>
            // An xsi:type of "p:Car" becomes the QName Car with prefix p; a value without a colon
            // gets no prefix.
            t.split(":", 2) match { case Array(p, l) => QName(l, Some(p)); case _ => QName(t) }
          }
          val path = paths.head.add(qName(reader.getPrefix, reader.getLocalName), xsiType)
          val nil = reader.getAttributeValue(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "nil") == "true"
          paths ::= path; texts ::= new StringBuilder; nils ::= nil
          handler.startObject(path)
          (0 until reader.getAttributeCount).filterNot(i => reader.getAttributeNamespace(i) == XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE).foreach { i =>
            val attributePath = path.add(qName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)))
            handler.addElementValue(attributePath, Some(reader.getAttributeValue(i)))
          }
        case XMLStreamConstants.CHARACTERS | XMLStreamConstants.CDATA =>
          // Text can arrive in several events, so it is appended to the buffer of the innermost
          // open element only.
          texts.head.append(reader.getText)
        case XMLStreamConstants.END_ELEMENT =>
          // xsi:nil="true" passes no content. Otherwise the collected text is passed, even when it
          // is empty.
          val content = if (nils.head) None else Some(texts.head.toString)
          stop = handler.endObject(paths.head, content, nils.head)
          paths = paths.tail; texts = texts.tail; nils = nils.tail
        case _ =>
      }
    } finally reader.close()
    handler.finish()
    handler.getResults
  }
}
