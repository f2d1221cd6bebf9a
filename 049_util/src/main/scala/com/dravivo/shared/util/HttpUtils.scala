/*
 * Builds the external root URL of a request. An explicit application root URL wins; otherwise the
 * URL is rebuilt from the X-Forwarded-* headers, or else from the Host header and whether the
 * request is secure.
 */
package com.dravivo.shared.util

object HttpUtils {
  val `X-Forwarded-Proto`: String = "X-Forwarded-Proto"
  val `X-Forwarded-Scheme`: String = "X-Forwarded-Scheme"
  val `X-Forwarded-Host`: String = "X-Forwarded-Host"
  val `X-Forwarded-Port`: String = "X-Forwarded-Port"
  val `X-Forwarded-Prefix`: String = "X-Forwarded-Prefix"
  val Host: String = "Host"

  def getRootUrl(
      getHeader: String => Option[String],
      isSecureRequest: Boolean,
      getApplicationRootUrl: => Option[String]
  ): String = {
    // getApplicationRootUrl is by-name, so it is evaluated only here, and headers are read only
    // when it yields None.
    getApplicationRootUrl.getOrElse {
      getHeader(`X-Forwarded-Host`).map { forwardedHost =>
        val scheme = getHeader(`X-Forwarded-Proto`)
          .orElse(getHeader(`X-Forwarded-Scheme`))
          .getOrElse("http")

        val (host, maybePort) = splitHostAndPort(forwardedHost)

        // A port inside X-Forwarded-Host beats X-Forwarded-Port, so host 'a.example:8443' with
        // X-Forwarded-Port 443 gives ':8443'.
        val port = maybePort
          .orElse(getHeader(`X-Forwarded-Port`))
          .map(":" + _)
          .getOrElse("")

        val path = getHeader(`X-Forwarded-Prefix`).getOrElse("")

        scheme + "://" + host + port + path

      }.getOrElse {
        val scheme = if (isSecureRequest) "https" else "http"
        // Without a forwarded host, a missing Host header is an error rather than a default.
        val host = getHeader(Host).getOrElse(throw new RuntimeException(s"HTTP header '$Host' could not be determined"))
        s"$scheme://$host"
      }
    }
  }

  private def splitHostAndPort(hostAndMaybePort: String): (String, Option[String]) = {
    // Bracketed IPv6 literals keep their colons, so '[::1]:8080' splits into '[::1]' and
    // Some('8080'), while '[::1]:' gives None.
    val bracketEnd = if (hostAndMaybePort.startsWith("[")) hostAndMaybePort.indexOf(']') else -1
    if (bracketEnd >= 0) {
      val rest = hostAndMaybePort.substring(bracketEnd + 1)
      (hostAndMaybePort.substring(0, bracketEnd + 1), if (rest.startsWith(":") && rest.length > 1) Some(rest.substring(1)) else None)
    } else {
      val splitByColumn = hostAndMaybePort.split(':')
      (splitByColumn(0), if (splitByColumn.length == 1) None else Some(splitByColumn(1)))
    }
  }
}
