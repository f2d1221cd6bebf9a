/*
 * Maps the same filter operations to XPath operators and function names. It mirrors the OData
 * keyword table, so a parsed filter can be written as an XPath constraint. Dispatch and the
 * asXPathString extension work as in the OData version.
 */
package com.dravivo.integration.model.odata

object OperationToXPathString {
  implicit class RichOperation(val operation: Operation) extends AnyVal {
    def asXPathString: String = OperationToXPathString(operation)
  }

  def apply(op: Operation): String = op match {
    case o: UnaryOperations.UnaryOperation => apply(o)
    case o: BinaryOperations.BinaryOperation => apply(o)
  }

  private def apply(op: BinaryOperations.BinaryOperation): String = op match {
    case BinaryOperations.Equal => "="
    case BinaryOperations.NotEqual => "!="

    case BinaryOperations.And => "and"
    case BinaryOperations.Or => "or"

    case BinaryOperations.GreaterOrEqual => ">="
    case BinaryOperations.Greater => ">"
    case BinaryOperations.LessOrEqual => "<="
    case BinaryOperations.Less => "<"

    case BinaryOperations.Plus => "+"
    case BinaryOperations.Minus => "-"
    case BinaryOperations.Multiply => "*"
    // Division becomes div rather than a slash, because in XPath the slash separates path steps.
    case BinaryOperations.Division => "div"

    case BinaryOperations.Mod => "mod"

    case BinaryOperations.StartsWith => "starts-with"
    case BinaryOperations.EndsWith => "ends-with"
    // Only the function name changes here: contains replaces substringof, and operand order is
    // left to the caller that emits the call.
    case BinaryOperations.Substring => "contains"
  }

  private def apply(op: UnaryOperations.UnaryOperation): String = op match {
    case UnaryOperations.Not => "not"
    case UnaryOperations.Length => "length"
    // Date and time parts map to the XPath functions that take a dateTime argument.
    case UnaryOperations.Hour => "hours-from-dateTime"
    case UnaryOperations.Year => "year-from-dateTime"
    case UnaryOperations.Month => "month-from-dateTime"
    case UnaryOperations.Day => "day-from-dateTime"
    case UnaryOperations.Minute => "minutes-from-dateTime"
    case UnaryOperations.Second => "seconds-from-dateTime"
  }
}
