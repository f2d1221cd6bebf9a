/*
 * Defines one shared string constant, the name latestHttpResponse, for use by microflow action
 * code.
 */
package com.dravivo.integration.model.constants

object MicroflowActionConstants {
  val LATEST_HTTP_RESPONSE = "latestHttpResponse"
}
