/*
 * Evaluates a binary operator expression over two sub-expressions and returns a DravivoValue. The
 * companion object keeps one partial function per operator, keyed by the exact operator text. The
 * case class looks its operator up there and falls back to a division function built from its own
 * MathContext. Evaluation always runs the left side first. For mapped operators the right side
 * follows and the pair goes to the partial function, with a fallback that raises an error for
 * unmatched pairs. "or" and "and" are not mapped and evaluate the right side only when the left
 * does not decide the result.
 */
package com.dravivo.languages.expressions

import java.math.MathContext

import com.dravivo.basis.value._
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

import scala.jdk.CollectionConverters._

case class BinaryExpr(operator: String, lhs: Expr, rhs: Expr)(start: SourceRef, mathContext: MathContext) extends Expr(start) {

  // Division needs the math context, so it is not part of the shared function map
  private val function: Option[BinaryExpr.Fn] = BinaryExpr.functionMap.get(operator).orElse(
    operator match {
      case ":" | "div" => Some(BinaryExpr.divide(mathContext))
      case _ => None
    }
  )

  override def evaluateExpression(context: EvaluationContext, microflowVariables: collection.Map[String, DravivoValue]): DravivoValue = {
    def toBoolean(value: DravivoValue): Boolean = value match {
      case booleanValue: BooleanValue => booleanValue.value
      case _ => throw new MicroflowException(context.getContext, s"Expected a boolean in expression: $operator")
    }

    val left: DravivoValue = lhs.evaluate(context, microflowVariables)
    function match {
      case Some(function) =>
        val operands: (DravivoValue, DravivoValue) = (left, rhs.evaluate(context, microflowVariables))
        // applyOrElse hands pairs that no case matches to error, so for example "-" on two strings
        // raises a MicroflowException naming the operator and both operands.
        function.applyOrElse(operands, error(context.getContext))
      case None =>
        operator match {
          // If the left side is true, the right side is never evaluated. A left side that is not a
          // BooleanValue throws before the right side is looked at.
          case "or" => BooleanValue(toBoolean(left) || toBoolean(rhs.evaluate(context, microflowVariables)))
          case "and" => BooleanValue(toBoolean(left) && toBoolean(rhs.evaluate(context, microflowVariables)))
          // The right side is evaluated here only so it can appear in the message.
          case unknown => throw new MicroflowException(context.getContext, s"Operator $unknown not supported in expression [$left $unknown ${rhs.evaluate(context, microflowVariables)}]")
        }
    }
  }

  override def toString(): String = s"$lhs $operator $rhs"

  private def error(context: IContext): BinaryExpr.Fn = {
    // This case comes first, so an empty operand on either side gives an IllegalArgumentException
    // instead of the generic operator message.
    case (EmptyValue, _) | (_, EmptyValue) => throw new IllegalArgumentException("Left and right hand side of binary expression should not be empty")
    case (l, r) => throw new MicroflowException(context, s"Operator $operator not supported in expression [$l $operator $r ]")
  }

}

object BinaryExpr {

  private type Fn = PartialFunction[(DravivoValue, DravivoValue), DravivoValue]
  /**
   * "!=" negates equal's result, so it matches exactly the pairs that equal matches and fails for
   * the same others.
   */
  private val functionMap: Map[String, Fn] = Map[String, Fn](
    "+" -> add,
    "-" -> subtract,
    "*" -> multiply,
    "mod" -> modulo,
    "=" -> equal,
    "!=" -> equal.andThen((value: BooleanValue) => BooleanValue(!value.value)),
    ">" -> compare(_ > 0),
    ">=" -> compare(_ >= 0),
    "<" -> compare(_ < 0),
    "<=" -> compare(_ <= 0),
  )

  // Matches both objects and plain identifiers, yielding the identifier
  private object AnyObject {
    def unapply(value: DravivoValue): Option[IDravivoIdentifier] = value match {
      case objectValue: ObjectValue => Some(objectValue.value.getId)
      case identifierValue: IdentifierValue => Some(identifierValue.value)
      case _ => None
    }
  }

  // Matches both object lists and reference sets, yielding the identifiers
  private object AnyList {
    def unapply(value: DravivoValue): Option[Iterable[IDravivoIdentifier]] = value match {
      case listValue: ListValue => Some(listValue.value.asScala.map(dravivoObject => dravivoObject.getId))
      case refSetValue: RefSetValue => Some(refSetValue.value.asScala)
      case _ => None
    }
  }

  /**
   * Case order matters: two LongValues stay long (2 + 3 gives LongValue 5), while any other pair
   * of NumberValues goes through toDecimal. An empty value joins a string through its stringValue,
   * but empty plus a number has no case and reaches error.
   */
  private def add: Fn = {
    case (LongValue(lhsValue), LongValue(rhsValue)) => LongValue.of(lhsValue + rhsValue)
    case (lhs: NumberValue, rhs: NumberValue) => DecimalValue.of(lhs.toDecimal.add(rhs.toDecimal))
    case (StringValue(lhsValue), StringValue(rhsValue)) => StringValue.of(lhsValue + rhsValue)
    case (StringValue(lhsValue), rhs: NumberValue) => StringValue.of(lhsValue + rhs.stringValue)
    case (lhs: NumberValue, StringValue(rhsValue)) => StringValue.of(lhs.stringValue + rhsValue)
    case (lhs @ EmptyValue, StringValue(rhsValue)) => StringValue.of(lhs.stringValue + rhsValue)
    case (StringValue(lhsValue), rhs @ EmptyValue) => StringValue.of(lhsValue + rhs.stringValue)
  }

  private def subtract: Fn = {
    case (LongValue(lhsValue), LongValue(rhsValue)) => LongValue.of(lhsValue - rhsValue)
    case (lhs: NumberValue, rhs: NumberValue) => DecimalValue.of(lhs.toDecimal.subtract(rhs.toDecimal))
  }

  private def multiply: Fn = {
    case (LongValue(lhsValue), LongValue(rhsValue)) => LongValue.of(lhsValue * rhsValue)
    case (lhs: NumberValue, rhs: NumberValue) => DecimalValue.of(lhs.toDecimal.multiply(rhs.toDecimal))
  }

  private def divide(mathContext: MathContext): Fn = {
    // Two longs are divided as decimals too, so the result is always a DecimalValue rounded to
    // this expression's MathContext.
    case (lhs: NumberValue, rhs: NumberValue) => DecimalValue.of(lhs.toDecimal.divide(rhs.toDecimal, mathContext))
  }

  private def modulo: Fn = {
    // Scala's % on longs keeps the sign of the left operand, so -7 mod 3 gives -1.
    case (LongValue(lhsValue), LongValue(rhsValue)) => LongValue.of(lhsValue % rhsValue)
    case (lhs: NumberValue, rhs: NumberValue) => DecimalValue.of(lhs.toDecimal.remainder(rhs.toDecimal))
  }

  /**
   * The predicate receives the sign of compareTo, so ">=" becomes _ >= 0. Strings compare
   * lexicographically, and booleans, objects and lists have no case.
   */
  private def compare(predicate: Int => Boolean): Fn = {
    case (LongValue(lhsValue), LongValue(rhsValue)) => BooleanValue(predicate(lhsValue.compareTo(rhsValue)))
    case (StringValue(lhsValue), StringValue(rhsValue)) => BooleanValue(predicate(lhsValue.compareTo(rhsValue)))
    case (lhs: NumberValue, rhs: NumberValue) => BooleanValue(predicate(lhs.toDecimal.compareTo(rhs.toDecimal)))
    case (DateTimeValue(lhsValue), DateTimeValue(rhsValue)) => BooleanValue(predicate(lhsValue.compareTo(rhsValue)))
  }

  private def equal: PartialFunction[(DravivoValue, DravivoValue), BooleanValue] = {
    case (LongValue(lhsValue), LongValue(rhsValue)) => BooleanValue(lhsValue == rhsValue)
    // Mixed number types are compared with compareTo on their decimals rather than with equality.
    case (lhs: NumberValue, rhs: NumberValue) =>
      BooleanValue(lhs.toDecimal.compareTo(rhs.toDecimal) == 0)

    case (StringValue(lhsValue), StringValue(rhsValue)) => BooleanValue(lhsValue == rhsValue)
    case (BooleanValue(lhsValue), BooleanValue(rhsValue)) => BooleanValue(lhsValue == rhsValue)
    case (DateTimeValue(lhsValue), DateTimeValue(rhsValue)) => BooleanValue(lhsValue.getTime == rhsValue.getTime)
    // An object and a bare identifier match when their ids are the same.
    case (AnyObject(lhsId), AnyObject(rhsId)) => BooleanValue(lhsId == rhsId)
    case (AnyList(lhsIds), AnyList(rhsIds)) => BooleanValue(lhsIds == rhsIds)
    case (lhs: EnumerationValue, rhs: EnumerationValue) =>
      val lhsValue = lhs.value
      val rhsValue = rhs.value
      BooleanValue(
        lhsValue.getIdentifier == rhsValue.getIdentifier &&
          lhsValue.getEnumeration == rhsValue.getEnumeration)

    // Empty on either side is true when the other side is also empty or is an empty list or
    // reference set. Pairs matched by earlier cases never get here.
    case (EmptyValue, rhs) => BooleanValue(isEmpty(rhs))
    case (lhs, EmptyValue) => BooleanValue(isEmpty(lhs))
  }

  private def isEmpty(value: DravivoValue): Boolean = value match {
    case listValue: ListValue => listValue.value.isEmpty
    case refSetValue: RefSetValue => refSetValue.value.isEmpty
    case EmptyValue => true
    case _ => false
  }

}
