/*
 * Renders filter operations as OData URL keywords such as eq, gt or substringof. The public apply
 * splits operations by unary or binary kind and hands them to private overloads. The implicit
 * value class lets callers write op.asString.
 */
package com.dravivo.integration.model.odata

object OperationToString {
  implicit class RichOperation(val operation: Operation) extends AnyVal {
    def asString: String = OperationToString(operation)
  }

  /**
   * An Operation that is neither unary nor binary fails with a MatchError.
   */
  def apply(op: Operation): String = op match {
    // The pattern narrows o's static type, so overload resolution picks the private unary apply
    // rather than recursing into this one.
    case o: UnaryOperations.UnaryOperation => apply(o)
    case o: BinaryOperations.BinaryOperation => apply(o)
  }

  private def apply(op: BinaryOperations.BinaryOperation): String = op match {
    case BinaryOperations.And => "and"
    case BinaryOperations.Or => "or"
    case BinaryOperations.Greater => "gt"
    case BinaryOperations.Less => "lt"
    case BinaryOperations.Equal => "eq"
    case BinaryOperations.NotEqual => "ne"
    case BinaryOperations.GreaterOrEqual => "ge"
    case BinaryOperations.LessOrEqual => "le"
    case BinaryOperations.Plus => "add"
    case BinaryOperations.Minus => "sub"
    case BinaryOperations.Multiply => "mul"
    case BinaryOperations.Division => "div"
    case BinaryOperations.Mod => "mod"
    case BinaryOperations.EndsWith => "endswith"
    case BinaryOperations.StartsWith => "startswith"
    // Substring maps to the substringof function name, not to a contains keyword.
    case BinaryOperations.Substring => "substringof"
  }

  private def apply(op: UnaryOperations.UnaryOperation): String = op match {
    case UnaryOperations.Not => "not"
    case UnaryOperations.Length => "length"
    case UnaryOperations.Year => "year"
    case UnaryOperations.Month => "month"
    case UnaryOperations.Day => "day"
    case UnaryOperations.Hour => "hour"
    case UnaryOperations.Minute => "minute"
    case UnaryOperations.Second => "second"
  }

}
