package com.dravivo.http

import javax.net.ssl.SSLContext

/** The SSL context of outgoing calls that present a client certificate, known by its id (a host or a certificate name). */
case class SslContext(id: String, context: SSLContext)
