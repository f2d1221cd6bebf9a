package com.dravivo.http

import java.net.URI

import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow

/** The location of an outgoing call, as evaluated from the action's expression or template. */
case class HttpLocation(location: String) {
  def toUri: URI = new URI(location.trim)
}

object HttpLocation {
  def fromMicroflowExpression(expression: String, parser: ExpressionParser, microflow: Option[Microflow]): HttpLocation =
    HttpLocation(MicroflowExpression(expression, parser).evaluateToString(microflow).getOrElse(""))

  /** Template parameters are numbered from 1: {1} is the first argument. */
  def fromStringTemplate(template: ModelStringTemplate, parser: ExpressionParser, microflow: Option[Microflow]): HttpLocation = {
    val arguments = template.arguments.map(a => MicroflowExpression(a.expression, parser).evaluateToString(microflow).getOrElse(""))
    HttpLocation(MicroflowUtil.formatMessage(template.text, ("" +: arguments).toArray[Object]))
  }
}
