/*
 * Writes the OData response body for a query: it builds a Representation for the context and
 * serializes either one entry or a feed of the sources into the writer. Any exception during this
 * is logged and replaced by a serialized error body.
 */
package com.dravivo.integration.odata.publish.representation

import java.io.Writer

import akka.http.scaladsl.model.StatusCodes.InternalServerError
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.data.odata.representation.ODataResponseContext
import com.dravivo.integration.data.odata.serialization.ODataSerialization
import com.dravivo.integration.data.odata.ErrorResponse
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.odata.publish.ODataPublishMetrics
import com.dravivo.integration.odata.publish.query.Source
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

class FeedSerialization(
    integration: InternalIntegration,
    logger: ILogNode,
    metrics: ODataPublishMetrics,
    service: PublishedODataService,
    oDataSerialization: ODataSerialization
) {

  def generate(
      context: IContext,
      responseContext: ODataResponseContext,
      dataQuery: ODataQuery,
      iterator: Iterator[Source],
      writer: Writer,
      inlineCount: Long,
      nextPageInfo: Option[(String, Long)] = None
  ): Unit = {
    try {
      val representation: Representation = new Representation(integration, service, context, metrics, dataQuery)

      // For an entry query only the first source is used; an empty iterator writes nothing.
      if (dataQuery.isEntry) {
        if (iterator.hasNext) {
          val entry = representation.entry(dataQuery.entity, iterator.next())
          oDataSerialization(entry, responseContext, writer)
        }
      } else {
        // The count is passed only when the query asks for an inline count, otherwise None,
        // whatever inlineCount holds.
        val count = Option.when(dataQuery.isInlineCount)(inlineCount)
        val title = dataQuery.entity.model.path
        val feed = representation.feed(dataQuery.entity, title, iterator, count, nextPageInfo)
        oDataSerialization(feed, responseContext, writer)
      }
    } catch {
      // The error code is InternalServerError's status as text, "500", and the message is generic,
      // so the exception's details go only to the log.
      case e: Exception =>
        logger.error("Exception occurred while serializing OData response.", e)
        val content = oDataSerialization.errorRepresentation(
          ErrorResponse(
            InternalServerError.intValue.toString,
            "Exception occurred while processing OData request."
          )
        )
        writer.write(content)
    }
  }

}
