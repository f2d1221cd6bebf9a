package com.dravivo.integration.xml

import java.io.Writer
import javax.xml.stream.{XMLOutputFactory, XMLStreamWriter}

import com.dravivo.logging.ILogNode

/**
 * A StAX writer over the response writer whose calls chain. writeCharacters writes its text as given (callers pass
 * plain values or ready CDATA markup); writeCData escapes nothing.
 */
class XMLStreamWriterWrapper(logger: ILogNode, operationName: String, out: Writer) {
  private val writer: XMLStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out)

  def writeStartDocument(): XMLStreamWriterWrapper = { writer.writeStartDocument(); this }
  def writeEndDocument(): XMLStreamWriterWrapper = { writer.writeEndDocument(); this }
  def writeStartElement(name: String): XMLStreamWriterWrapper = { writer.writeStartElement(name); this }
  def writeEndElement(): XMLStreamWriterWrapper = { writer.writeEndElement(); this }
  def writeNamespace(prefix: String, namespace: String): XMLStreamWriterWrapper = { writer.writeNamespace(prefix, namespace); this }
  def writeAttribute(namespace: String, localName: String, value: String): XMLStreamWriterWrapper = { writer.writeAttribute(namespace, localName, value); this }
  def writeCData(value: String): XMLStreamWriterWrapper = { writer.writeCData(value); this }

  def writeCharacters(value: String): XMLStreamWriterWrapper = {
    writer.writeCharacters("") // closes a pending start tag
    writer.flush()
    out.write(value)
    this
  }

  def close(): Unit = {
    writer.flush()
    writer.close()
    if (logger.isTraceEnabled) logger.trace(s"Wrote the response of operation '$operationName'")
  }
}
