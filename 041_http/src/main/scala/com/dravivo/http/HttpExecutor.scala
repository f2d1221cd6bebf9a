/*
 * Sends Apache HTTP requests through a closeable executor and passes each response to a caller's
 * action, which returns a Try. The response is closed right after the action, then any request
 * body stream is closed and the request is reset, so the action must read the response before it
 * returns. post and get build a request with headers and only send it once the action is supplied.
 */
package com.dravivo.http

import java.io.InputStream
import java.net.URI

import com.dravivo.integration.util.CastExtensions._
import org.apache.http.client.methods.{HttpEntityEnclosingRequestBase, HttpGet, HttpPost, HttpRequestBase}
import org.apache.http.HttpEntity

import scala.util.Try

trait HttpExecutor extends AutoCloseable {

  def execute(httpRequest: HttpRequestBase): HttpResponseImpl
}

object HttpExecutor {

  type HttpResponseHandler[T] = (HttpResponseImpl => Try[T]) => Try[T]

  def request[T](client: HttpExecutor, httpRequest: HttpRequestBase)(action: HttpResponseImpl => Try[T]): Try[T] = {
    val result = withResponse(Try(client.execute(httpRequest)))(action)
    // Close the request body stream, if any, and reset the request once the response has been handled
    httpRequest.as[HttpEntityEnclosingRequestBase]
      .flatMap(requestContent)
      .foreach(_.close())
    httpRequest.reset()
    result
  }

  private def withResponse[T](response: Try[HttpResponseImpl])(action: HttpResponseImpl => Try[T]): Try[T] = {
    // A failed execute skips the action and is returned as is; a successful response is closed
    // even when the action fails.
    val result = response.flatMap(action)
    response.foreach(_.close())
    result
  }

  private def requestContent(httpRequest: HttpEntityEnclosingRequestBase): Option[InputStream] =
    Option(httpRequest.getEntity).flatMap(httpEntity => Option(httpEntity.getContent))

  def post[T](client: HttpExecutor, location: URI, headers: HttpHeaders, entity: HttpEntity): HttpResponseHandler[T] = {
    val httpPost: HttpPost = new HttpPost(location)
    headers.foreach((key, value) => httpPost.addHeader(key, value))
    httpPost.setEntity(entity)
    request[T](client, httpPost)
  }

  def get[T](client: HttpExecutor, location: URI, headers: HttpHeaders): HttpResponseHandler[T] = {
    val httpGet: HttpGet = new HttpGet(location)
    headers.foreach((key, value) => httpGet.addHeader(key, value))
    request[T](client, httpGet)
  }
}
