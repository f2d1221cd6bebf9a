/*
 * Fetches one page of a consumed OData service over HTTP and hands the body to ReadFeed, which
 * returns the page as FeedTag values. serviceUrl evaluates the service's location template. apply
 * evaluates the timeout expression, builds a GET with the configured headers, then forces JSON and
 * OData 4.0. It maps 5xx and 4xx answers to different exceptions and parses any other answer. The
 * client is closed only after the body has been read.
 */
package com.dravivo.integration.data.odata

import java.io.IOException
import java.nio.charset.StandardCharsets

import com.dravivo.basis.action.Context
import com.dravivo.http.{HttpClientBuilder, HttpHeaders, HttpLocation}
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.integration.data.odata.reader.{FeedTag, ReadFeed}
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.rest.ModelConsumedODataService
import org.apache.commons.io.IOUtils
import org.apache.http.client.methods.HttpGet

import scala.util.Try

/** Reads one page of a feed over HTTP with the service's location, headers and timeout (seconds, 300 when not set). */
class HttpServiceProvidesFeed(integrationData: InternalIntegrationData) {
  /**
   * One parser serves the location template, the headers and the timeout expression.
   */
  private val parser = new ExpressionParser(integrationData.component)
  private lazy val logger = integrationData.core.getLogger(LogNodes.ODataConsume)

  def serviceUrl(service: ModelConsumedODataService): String =
    // Surrounding whitespace from the template's result is trimmed.
    HttpLocation.fromStringTemplate(service.httpConfiguration.customLocationTemplate, parser, None).location.trim

  def apply(context: Context, service: ModelConsumedODataService, url: String): Vector[FeedTag] = {
    val timeout = Try(MicroflowExpression(service.timeoutExpression, parser).evaluateToLong(None)).toOption.flatten.getOrElse(300L)
    val request = new HttpGet(url)
    HttpHeaders(service.httpConfiguration, parser, None).foreach(request.addHeader)
    // setHeader comes after the configured headers, so it replaces any Accept or OData-Version
    // they set.
    request.setHeader("Accept", "application/json")
    request.setHeader("OData-Version", "4.0")
    logger.debug(s"GET $url")
    val client = new HttpClientBuilder().build((timeout * 1000).toInt, None, None)
    try {
      val response = client.execute(request)
      val status = response.getStatusLine.getStatusCode
      // 5xx becomes an IOException, while 4xx becomes an IllegalStateException with the response
      // body, so callers can tell them apart. Any other status is parsed as a feed.
      if (status >= 500) throw new IOException(s"OData service answered $status for $url")
      if (status >= 400)
        throw new IllegalStateException(s"OData service answered $status for $url: ${IOUtils.toString(response.getEntity.getContent, StandardCharsets.UTF_8)}")
      // Parsing happens inside the try, so the stream is read before the finally block closes the
      // client.
      ReadFeed(response.getEntity.getContent)
    } finally client.close()
  }
}
