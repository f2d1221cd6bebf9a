/*
 * Closing this response also closes the wrapped response, then the client, then itself.
 */
package com.dravivo.http

class ClientClosingHttpResponse(response: HttpResponseImpl, client: AutoCloseable)
  extends HttpResponseImpl(response.response) {

  override def close(): Unit = {
    response.close()
    client.close()
    super.close()
  }

}
