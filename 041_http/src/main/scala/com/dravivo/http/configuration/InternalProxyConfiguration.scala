package com.dravivo.http.configuration

/** The proxy an outgoing call goes through, with its credentials when it needs them. */
case class InternalProxyConfiguration(host: String, port: Int, username: Option[String], password: Option[String])
