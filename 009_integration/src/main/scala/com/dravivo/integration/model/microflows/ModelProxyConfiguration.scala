/*
 * Holds a proxy setting as four expression strings: host, port, user name and password. The
 * companion builds it from ModelData under the annotation names.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelProxyConfiguration(id: UUID,
                                   @ModelProperty(name = "HostExpression") hostExpression: String,
                                   @ModelProperty(name = "PortExpression") portExpression: String,
                                   @ModelProperty(name = "UsernameExpression") usernameExpression: String,
                                   @ModelProperty(name = "PasswordExpression") passwordExpression: String,
                                   container: LazyContainer) extends ModelElement

object ModelProxyConfiguration {
  /**
   * Every field is read with type String, including the port, which is only an expression here and
   * not a number.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelProxyConfiguration = new ModelProxyConfiguration(id,
    data[String]("HostExpression"), data[String]("PortExpression"), data[String]("UsernameExpression"), data[String]("PasswordExpression"), container)
}
