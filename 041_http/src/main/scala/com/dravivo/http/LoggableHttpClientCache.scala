/*
 * Looks up a LoggableHttpClient by a string, int, optional proxy and optional SslContext key.
 */
package com.dravivo.http

import com.dravivo.http.configuration.InternalProxyConfiguration

trait LoggableHttpClientCache {
  type HttpClientKey = (String, Int, Option[InternalProxyConfiguration], Option[SslContext])
  def get(key: HttpClientKey): LoggableHttpClient
}
