package com.dravivo.http

import java.io.InputStream

/** A received HTTP response: status line, headers and content. */
trait HttpResponse {
  def getHttpVersion(): String
  def getStatusCode(): Int
  def getReasonPhrase(): String
  def getAllHeaders(): Array[HttpHeader]
  def getHeaders(name: String): Array[HttpHeader]
  def getFirstHeader(name: String): HttpHeader
  def getContent(): InputStream
}
