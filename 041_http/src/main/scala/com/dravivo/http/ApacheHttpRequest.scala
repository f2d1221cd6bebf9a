/*
 * Turns a ModelHttpMethod and URI into the matching Apache request object.
 */
package com.dravivo.http

import java.net.URI

import com.dravivo.integration.model.services.ModelHttpMethod

import org.apache.http.client.methods._

object ApacheHttpRequest {
  def apply(httMethod: ModelHttpMethod, uri: URI): HttpRequestBase = httMethod match {
    case ModelHttpMethod.GET => new HttpGet(uri)
    case ModelHttpMethod.POST => new HttpPost(uri)
    case ModelHttpMethod.PUT => new HttpPut(uri)
    case ModelHttpMethod.PATCH => new HttpPatch(uri)
    // DELETE uses the entity-enclosing subclass, because Apache's HttpDelete cannot carry a
    // request body.
    case ModelHttpMethod.DELETE => new HttpDeleteWithBody(uri)
    case ModelHttpMethod.HEAD => new HttpHead(uri)
    case ModelHttpMethod.OPTIONS => new HttpOptions(uri)
  }
}
