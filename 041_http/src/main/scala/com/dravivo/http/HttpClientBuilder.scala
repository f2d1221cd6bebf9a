/*
 * Builds one Apache client from a timeout, an optional proxy and an optional SSL context. The same
 * millisecond timeout bounds connecting, socket reads and waiting for a pooled connection. A proxy
 * sets the route, and a proxy username also installs credentials scoped to that proxy's host and
 * port, with a missing password sent as an empty string. A given SSL context replaces the one that
 * useSystemProperties would otherwise set up.
 */
package com.dravivo.http

import com.dravivo.http.configuration.InternalProxyConfiguration
import org.apache.http.HttpHost
import org.apache.http.auth.{AuthScope, UsernamePasswordCredentials}
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.{BasicCredentialsProvider, CloseableHttpClient, HttpClients}

/** Builds the Apache clients of outgoing calls; without an SSL context the JVM's key and trust stores are used. */
class HttpClientBuilder {
  def build(timeout: Int, proxy: Option[InternalProxyConfiguration], sslContext: Option[SslContext]): CloseableHttpClient = {
    val config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout)
    val builder = HttpClients.custom().useSystemProperties()
    proxy.foreach { p =>
      config.setProxy(new HttpHost(p.host, p.port))
      p.username.foreach { user =>
        val credentials = new BasicCredentialsProvider
        credentials.setCredentials(new AuthScope(p.host, p.port), new UsernamePasswordCredentials(user, p.password.getOrElse("")))
        builder.setDefaultCredentialsProvider(credentials)
      }
    }
    sslContext.foreach(s => builder.setSSLContext(s.context))
    builder.setDefaultRequestConfig(config.build()).build()
  }
}
