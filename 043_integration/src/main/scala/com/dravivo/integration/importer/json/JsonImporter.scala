/*
 * Reads JSON with a Jackson streaming parser and sends start and end events to a StreamingHandler,
 * one pair per path. A stack of paths follows the nesting. The handler can stop the read early,
 * after which finish and getResults give the imported objects. Any failure ends up as a failed
 * Try.
 */
package com.dravivo.integration.importer.json

import java.io.InputStream

import com.dravivo.basis.action.Context
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.importer.handlers.StreamingHandler
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.json.JsonPathName._
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.QName
import com.dravivo.integration.model.microflows.ModelContentType
import com.fasterxml.jackson.core.{JsonFactory, JsonToken}
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.util.{Try, Using}

/** Streams a JSON document through an import mapping; nameless objects, arrays and values get the JsonPathName steps. */
class JsonImporter(integration: InternalIntegration, context: Context) {
  private val logger = integration.core.getLogger(IntegrationConstants.JsonImportLogNodeName)

  def importStream(stream: InputStream, parameter: ImportParameter): Try[List[IDravivoObject]] = Try {
    val handler = new StreamingHandler(integration, context, logger, parameter, ModelContentType.JSON)
    Using.resource(new JsonFactory().createParser(stream)) { parser =>
      var paths = List(Path())
      var stop = false
      def step(nameless: String) =
        // Array items and the root have no current name, so they get the nameless step. An empty
        // key gets $(Empty). For example, the 1 in {"a":[1]} ends up at $(Object)/a/$(Value).
        Option(parser.getCurrentName).fold(QName(nameless))(n => QName(if (n.isEmpty) `$(Empty)` else n))
      var token = parser.nextToken()
      while (!stop && token != null) {
        token match {
          case JsonToken.START_OBJECT | JsonToken.START_ARRAY =>
            val path = paths.head.add(step(if (token == JsonToken.START_OBJECT) `$(Object)` else `$(Array)`))
            paths ::= path
            handler.startObject(path)
          case JsonToken.END_OBJECT | JsonToken.END_ARRAY =>
            // endObject returning true stops the loop, so the rest of the stream is not read.
            stop = handler.endObject(paths.head, None)
            paths = paths.tail
          // A field name produces no event; the next token picks it up through getCurrentName.
          case JsonToken.FIELD_NAME =>
          case _ =>
            // A scalar is an object that starts and ends at once. JSON null passes None, and any
            // other scalar passes its text.
            val path = paths.head.add(step(`$(Value)`))
            handler.startObject(path)
            stop = handler.endObject(path, if (token == JsonToken.VALUE_NULL) None else Some(parser.getText))
        }
        token = parser.nextToken()
      }
    }
    handler.finish()
    handler.getResults
  }
}
