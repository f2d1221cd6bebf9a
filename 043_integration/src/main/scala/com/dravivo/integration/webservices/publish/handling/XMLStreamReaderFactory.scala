/*
 * Lets callers choose how a StAX reader over a stream is created.
 */
package com.dravivo.integration.webservices.publish.handling

import java.io.InputStream
import javax.xml.stream.XMLStreamReader

trait XMLStreamReaderFactory {
  def create(inputStream: InputStream): XMLStreamReader
}
