/*
 * Extractor that turns a lowercase operator keyword into the matching Operation singleton from
 * BinaryOperations or UnaryOperations, so callers can write patterns like case
 * StringToOperation(op) when parsing a filter expression.
 */
package com.dravivo.integration.model.odata

object StringToOperation {
  /**
   * A is any supertype of Operation, so the result can be bound at Operation or a wider type;
   * matching is case-sensitive, so "EQ" gives None.
   */
  def unapply[A >: Operation](arg: String): Option[A] = {
    arg match {
      case "startswith" => Some(BinaryOperations.StartsWith)
      case "substringof" => Some(BinaryOperations.Substring)
      case "length" => Some(UnaryOperations.Length)
      case "minute" => Some(UnaryOperations.Minute)
      case "second" => Some(UnaryOperations.Second)
      case "eq" => Some(BinaryOperations.Equal)
      case "ge" => Some(BinaryOperations.GreaterOrEqual)
      case "gt" => Some(BinaryOperations.Greater)
      case "le" => Some(BinaryOperations.LessOrEqual)
      case "lt" => Some(BinaryOperations.Less)
      case "ne" => Some(BinaryOperations.NotEqual)
      case "or" => Some(BinaryOperations.Or)
      case "add" => Some(BinaryOperations.Plus)
      case "and" => Some(BinaryOperations.And)
      case "day" => Some(UnaryOperations.Day)
      case "div" => Some(BinaryOperations.Division)
      case "mod" => Some(BinaryOperations.Mod)
      case "mul" => Some(BinaryOperations.Multiply)
      case "not" => Some(UnaryOperations.Not)
      case "sub" => Some(BinaryOperations.Minus)
      case "hour" => Some(UnaryOperations.Hour)
      case "year" => Some(UnaryOperations.Year)
      case "month" => Some(UnaryOperations.Month)
      case "endswith" => Some(BinaryOperations.EndsWith)
      // Any other keyword makes the pattern fail rather than throw.
      case _ => None
    }
  }
}
