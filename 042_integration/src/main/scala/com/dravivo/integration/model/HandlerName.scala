package com.dravivo.integration.model

import javax.servlet.http.HttpServletRequest

/** The path, without leading or trailing slashes, at which a request handler is registered. */
case class HandlerName(name: String) {
  /** The request path after the handler's path, without a leading slash. */
  def remainingPath(request: HttpServletRequest): String =
    request.getRequestURI.stripPrefix(request.getContextPath).stripPrefix("/").stripPrefix(name).stripPrefix("/")
}

object HandlerName {
  def create(path: String): HandlerName = HandlerName(path.stripPrefix("/").stripSuffix("/"))
}
