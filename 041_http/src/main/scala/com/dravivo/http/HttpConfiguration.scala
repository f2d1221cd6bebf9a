package com.dravivo.http

/** Settings of outgoing calls: how long an idle client is kept, and the SSL contexts by id. */
class HttpConfiguration(cleanupAfter: Long, sslContexts: Map[String, SslContext]) {
  def getCleanupAfter: Long = cleanupAfter
  def sslContext(id: String): Option[SslContext] = sslContexts.get(id)
}
