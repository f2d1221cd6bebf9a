/*
 * Sends license-server requests through an HTTPS proxy when JVM system properties configure one.
 * route, the request function LicenseServerClient needs, re-reads the properties for each request.
 * It falls back to a direct singleRequest when the server URL is excluded or no valid proxy host
 * and port are set.
 */
package com.dravivo.basis.util.license.callhome

import akka.actor.ActorSystem
import akka.http.scaladsl.{ClientTransport, Http}
import akka.http.scaladsl.model.headers.BasicHttpCredentials
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import akka.http.scaladsl.settings.{ClientConnectionSettings, ConnectionPoolSettings}

import java.net.InetSocketAddress
import scala.concurrent.Future

private[dravivo] trait HttpRouting {
  this: LicenseServerClient =>

  /**
   * Needs both properties and a port that parses as an Int: port "8080" gives Some((host, 8080)),
   * while "80a" gives None, so the request goes direct.
   */
  private def proxyConfig: Option[(String, Int)] = {
    for {
      host <- Option(System.getProperty("https.proxyHost"))
      port <- Option(System.getProperty("https.proxyPort"))
      parsedPort <- port.toIntOption
    } yield (host, parsedPort)
  }

  private def proxyAuthConfig: Option[(String, String)] = {
    for {
      user <- Option(System.getProperty("https.proxyUser"))
      password <- Option(System.getProperty("https.proxyPassword"))
    } yield (user, password)
  }

  /**
   * Skips the proxy only when one '|'-separated entry of http.nonProxyHosts equals the whole url
   * string; when the property is unset, the proxy is allowed.
   */
  private def proxyShouldBeUsed(url: String): Boolean = {
    val nonProxyHosts = System.getProperty("http.nonProxyHosts")
    val parsedNonProxyHosts = Option(nonProxyHosts).map(_.split("\\|"))
    !parsedNonProxyHosts.exists(_.contains(url))
  }

  def proxySettings(url: String): Option[ConnectionPoolSettings] = {
    // Should this be closed?
    implicit val system = ActorSystem()
    if (proxyShouldBeUsed(url)) {
      proxyConfig match {
        case Some((host, port)) =>
          val address = InetSocketAddress.createUnresolved(host, port)
          // Credentials are attached only when both the user and password properties are present.
          val httpsProxyTransport = proxyAuthConfig match {
            case Some((user, password)) =>
              ClientTransport.httpsProxy(address, BasicHttpCredentials(user, password))
            case None =>
              ClientTransport.httpsProxy(address)
          }
          Some(
            ConnectionPoolSettings(system)
              .withConnectionSettings(
                ClientConnectionSettings(system).withTransport(httpsProxyTransport)
              )
          )
        case None => None
      }
    }
    else {
      None
    }
  }

  override val route: HttpRequest => Future[HttpResponse] =
    r => proxySettings(config.url.toString) match {
      case Some(s) => Http(actorSystem).singleRequest(r, settings = s)
      case None => Http(actorSystem).singleRequest(r)
    }
}
