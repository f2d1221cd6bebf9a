/*
 * A DELETE request that can carry an entity body.
 */
package com.dravivo.http

import java.net.URI

import org.apache.http.client.methods._

class HttpDeleteWithBody(uri: URI) extends HttpEntityEnclosingRequestBase {
  setURI(uri)

  override def getMethod(): String = "DELETE"
}
