package com.dravivo.m2ee.appcontainer.server

import com.dravivo.logging.ILogNode

import java.net.{InetAddress, InetSocketAddress, ServerSocket}
import scala.util.Try

object Util {

  /** The listen addresses: a comma-separated list, or null for all interfaces. */
  def addresses(listenAddresses: String): Seq[String] =
    Option(listenAddresses).map(_.split(",").map(_.trim).filter(_.nonEmpty).toSeq).filter(_.nonEmpty).getOrElse(Seq(null))

  /** Returns the port when it can be bound on every listen address, else -1. */
  def checkPort(port: Int, listenAddresses: String, logger: ILogNode): Int = {
    val free = addresses(listenAddresses).forall { address =>
      Try {
        val socket = new ServerSocket()
        try socket.bind(new InetSocketAddress(Option(address).map(InetAddress.getByName).orNull, port))
        finally socket.close()
      }.fold(e => { logger.debug(s"Port $port on ${Option(address).getOrElse("*")} is not free: ${e.getMessage}"); false }, _ => true)
    }
    if (free) port else -1
  }
}
