/*
 * Shared strings for a log node name and Basic Authorization headers.
 */
package com.dravivo.http.constants

object HttpConstants {
  val ServicesLogNodeName = "Services"

  val HEADER_AUTHORIZATION = "Authorization"

  val BASIC_AUTHENTICATION = "Basic"
}
