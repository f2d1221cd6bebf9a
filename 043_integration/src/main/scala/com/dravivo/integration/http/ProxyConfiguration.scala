/*
 * Resolves the proxy for an outgoing call once a microflow is supplied. NOPROXY gives none,
 * OVERRIDE evaluates the action's expressions, and every other type reads the JVM's http.proxy*
 * system properties.
 */
package com.dravivo.integration.http

import com.dravivo.http.configuration.InternalProxyConfiguration
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.microflows.{ModelProxyConfiguration, ModelRequestProxyType}
import com.dravivo.modules.microflowengine.microflow.Microflow

/** The proxy of an outgoing call: the JVM's http.proxy* settings by default, none, or the action's own expressions. */
object ProxyConfiguration {
  def apply(integration: InternalIntegration, proxyType: ModelRequestProxyType, configuration: ModelProxyConfiguration)(microflow: Microflow): Option[InternalProxyConfiguration] =
    proxyType match {
      case ModelRequestProxyType.NOPROXY => None
      case ModelRequestProxyType.OVERRIDE =>
        val parser = new ExpressionParser(integration.component)
        // A null or blank expression counts as absent, just like one that evaluates to nothing.
        def eval(expression: String) = Option(expression).filter(_.trim.nonEmpty).flatMap(MicroflowExpression(_, parser).evaluateToString(Some(microflow)))
        // No host means no proxy, and a missing port defaults to 80. A port that is not an integer
        // makes toInt throw NumberFormatException.
        eval(configuration.hostExpression).map(host => InternalProxyConfiguration(host, eval(configuration.portExpression).map(_.toInt).getOrElse(80),
          eval(configuration.usernameExpression), eval(configuration.passwordExpression)))
      case _ =>
        // The same rules apply here, with the port again defaulting to 80.
        Option(System.getProperty("http.proxyHost")).map(host => InternalProxyConfiguration(host, Option(System.getProperty("http.proxyPort")).map(_.toInt).getOrElse(80),
          Option(System.getProperty("http.proxyUser")), Option(System.getProperty("http.proxyPassword"))))
    }
}
