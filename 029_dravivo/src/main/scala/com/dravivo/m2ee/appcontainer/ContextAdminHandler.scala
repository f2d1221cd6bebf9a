/*
 * Pairs an HttpServlet with a context path string.
 */
package com.dravivo.m2ee.appcontainer

import javax.servlet.http.HttpServlet

trait ContextAdminHandler {
  def contextPath: String
  def servlet: HttpServlet
}
