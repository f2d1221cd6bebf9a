/*
 * Wraps a Scala Boolean as an Expression node, so a filter can hold a true or false literal.
 */
package com.dravivo.integration.model.odata

case class BooleanLiteral(value: Boolean) extends Expression
