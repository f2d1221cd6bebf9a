/*
 * Serves an OData read request for a published entity, answering with either a plain-text count or
 * a serialized feed. handleWithoutRequestContent picks the branch from query.isCount. The data
 * branch chooses the microflow or the database resolver from the entity's read mode. Both
 * resolvers hand a count and an iterator of Source to sendFeedResponse, which sets status and
 * headers and writes the body. With the database resolver, an inline count is taken by a separate
 * count query before streaming; otherwise -1 is passed as the count.
 */
package com.dravivo.integration.odata.publish.query

import java.io.Writer

import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.model._
import com.dravivo.basis.action.Context
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.data.odata.representation._
import com.dravivo.integration.data.odata.serialization.ODataSerialization
import com.dravivo.integration.data.odata.OData4Version
import com.dravivo.integration.http.MxRuntimeResponseUtil._
import com.dravivo.integration.http.LogContext
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelCallMicroflowToRead
import com.dravivo.integration.odata.publish._
import com.dravivo.integration.odata.publish.HttpRequest
import com.dravivo.integration.odata.publish.ODataAccept._
import com.dravivo.integration.odata.publish.representation.FeedSerialization
import com.dravivo.integration.odata.publish.uriparser.HttpRequestExtension._
import com.dravivo.integration.util.UriUtil
import com.dravivo.m2ee.api.IMxRuntimeResponse

class DataQueryHandler(
  val service: PublishedODataService,
  integration: InternalIntegration,
  logContext: LogContext,
  metrics: ODataPublishMetrics,
  oDataSerialization: ODataSerialization,
  val query: ODataQuery,
  oData4Version: OData4Version)
  extends NoContentRestQueryHandler {

  /**
   * Built once per handler and shared by every request it serves; the serialization and metrics
   * objects are passed straight through.
   */
  private val feedSerialization = new FeedSerialization(integration, logContext.logger, metrics, service, oDataSerialization)
  private val databaseResolver = new DatabaseResolver(integration)
  private val microflowResolver = new MicroflowResolver(integration)

  override def handleWithoutRequestContent(context: Context, request: HttpRequest, response: IMxRuntimeResponse): Unit = {
    val rootUrl = request.rootUrl(integration.core)
    // The base URI is only needed for the feed branch, where it prefixes context URLs and
    // next-page links; the count branch ignores it.
    val baseUri = UriUtil.concat(rootUrl, "odata/")

    if (query.isCount) {
      handleCountQuery(context, request, response)
    } else {
      handleDataQuery(context, baseUri, request, response)
    }
  }

  private def sendFeedResponse(context: Context, baseUri: String, request: HttpRequest, response: IMxRuntimeResponse)(count: Long, iterator: Iterator[Source]): Unit = {
    // A single-entry request with no matching row writes no body: 204 when the resource path
    // navigates through an association, 404 when it addresses the entity directly.
    if (query.isEntry && iterator.isEmpty) {
      val responseCode = if (query.resourcePathHasNavigation) {
        NoContent
      } else {
        NotFound
      }

      response.setStatus(responseCode.intValue)
    } else {
      // Headers and status 200 are set before the body writer opens, since they cannot change once
      // writing has started.
      setResponseHeaders(response, oDataSerialization.contentType(query))
      response.write(logContext) { writer: Writer =>
        val accept = Some(request.headers.accept(service.model.oDataVersion))
        val responseContext = ODataResponseContext(baseUri, service.model.path, accept.metadata, (context: String) => ContextUrl(context, query, oData4Version))

        // With paging, one item beyond the limit tells whether a next page exists
        val (requested, plusOne) = if (query.entity.model.usePaging) {
          // For example, with queryLimit 10 and a resolver that yields 11 rows, the first 10 are
          // serialized and plusOne holds 1, so nextPageInfo reports a next page; the original
          // iterator must not be read after splitAt.
          iterator.splitAt(query.queryLimit.toInt)
        } else {
          (iterator, Iterator.empty)
        }

        val nextPageInfo = query.nextPageInfo(request.uri, baseUri, plusOne.nonEmpty)

        feedSerialization.generate(context, responseContext, query, requested, writer, count, nextPageInfo)
      }
    }
  }

  private def handleDataQuery(context: Context, baseUri: String, request: HttpRequest, response: IMxRuntimeResponse): Unit = {
    query.entity.model.readMode match {
      case ModelCallMicroflowToRead(_, microflow, _) =>
        microflowResolver.query(context, microflow, request, query) { (count, iterator) =>
          sendFeedResponse(context, baseUri, request, response)(count, iterator)
        }
      case _ =>
        // Only an inline-count request pays for the extra count query; its result ignores $top and
        // $skip so it reflects the whole matching set.
        val dbCount = if (query.isInlineCount) {
          databaseResolver.countWithoutLimitAndOffset(context, query)
        } else {
          // -1 tells the feed serializer that no inline count was asked for.
          -1L
        }

        // queryWithStream returns a function, and applying it runs the query, so the response is
        // written while the database stream is still open.
        databaseResolver.queryWithStream[Unit](context, query)(iterator => sendFeedResponse(context, baseUri, request, response)(dbCount, iterator))
    }
  }

  private def handleCountQuery(context: Context, request: HttpRequest, response: IMxRuntimeResponse): Unit = {
    setResponseHeaders(response, ContentTypes.`text/plain(UTF-8)`)

    val count = query.entity.model.readMode match {
      case ModelCallMicroflowToRead(_, microflow, _) =>
        microflowResolver.count(context, microflow, request, query)
      case _ =>
        databaseResolver.count(context, query)
    }

    logContext.logger.trace(s"Returned count query result: '$count'")

    // Write failures are logged rather than rethrown, because status and headers have already been
    // sent; the writer is closed whether or not the write succeeds.
    response.write(logContext) { writer: Writer =>
      try {
        writer.write(count.toString)
        writer.flush()
      } catch {
        case e: Exception =>
          logContext.logger.error("Exception occurred while serializing OData response.", e)
      } finally {
        writer.close()
      }
    }
  }

  /**
   * Always sets 200; error statuses are set by the caller before this is reached, as in the
   * empty-entry case.
   */
  private def setResponseHeaders(response: IMxRuntimeResponse, contentType: ContentType): Unit = {
    response.setContentType(contentType)
    response.setStatus(200)
    oDataSerialization.extraHeaders.foreach { case (k, v) => response.addHeader(k, v) }
  }
}
