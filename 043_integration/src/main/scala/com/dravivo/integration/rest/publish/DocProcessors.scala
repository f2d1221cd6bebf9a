/*
 * Matches a path below a documentation handler against an ordered list of patterns and answers
 * with the first match, as a ValueResponse with a string body and a Content-Type header.
 * Implementations supply the patterns and the logger. The protected helpers build the style sheet
 * entry and HTML pages; a page's title is HTML-escaped, but its body is inserted as given.
 */
package com.dravivo.integration.rest.publish

import com.dravivo.basis.value.StringValue
import com.dravivo.http.HttpHeaders
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import org.apache.commons.text.StringEscapeUtils.escapeHtml4

import scala.util.matching.Regex

/** Serves the documentation pages of published services: the first pattern that matches the path below the doc handler answers. */
trait DocProcessors {
  type Processor = (Regex.Match, IMxRuntimeRequest) => ValueResponse

  def logger: ILogNode
  def processors: Vector[(Regex, Processor)]

  def process(path: String, request: IMxRuntimeRequest): Option[ValueResponse] =
    // The iterator is lazy, so processors after the first matching pattern are not called for that
    // path. A path that matches no pattern gives None.
    processors.iterator.flatMap { case (regex, processor) => regex.findFirstMatchIn(path).map(processor(_, request)) }.nextOption()

  /** The style sheet that the pages link to. */
  protected def requiredResources: Vector[(Regex, Processor)] =
    Vector("^style\\.css$".r -> ((_, _) => content("text/css; charset=UTF-8", DocProcessors.Style)))

  protected def serveApiDoc(title: String, body: String): Processor = (_, _) =>
    content("text/html; charset=UTF-8",
      s"""<!DOCTYPE html><html><head><meta charset="utf-8"><title>${escapeHtml4(title)}</title><link rel="stylesheet" href="style.css"></head><body><h1>${escapeHtml4(title)}</h1>$body</body></html>""")

  protected def content(contentType: String, body: String): ValueResponse =
    ValueResponse(Some(StringValue(body)), HttpHeaders(HttpHeaders.`Content-Type` -> contentType))
}

object DocProcessors {
  val Style = "body{font-family:sans-serif;margin:2em}a{color:#0645ad}li{margin:.3em 0}"
}
