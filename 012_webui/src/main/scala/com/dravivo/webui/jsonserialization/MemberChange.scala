/*
 * Common shape of member changes: an optional string value.
 */
package com.dravivo.webui.jsonserialization

trait MemberChange {
  def value: Option[String]
}
