/*
 * Builds an expression tree bottom-up on a private stack: each helper pops the operand Exprs its
 * rule needs, wraps them in a new Expr tagged with the rule's start line and column, and pushes
 * the result back. Callers must therefore invoke the helpers for children before parents, so that
 * operands sit on the stack in source order. Variable references are also recorded by their token
 * index range for later lookup. The companion supplies the Lookup contract for math context,
 * constants and enumerations, plus a lookup that rejects every name.
 */
package com.dravivo.languages

import java.math.{BigDecimal, MathContext}

import com.dravivo.basis.value._
import com.dravivo.languages.expressions._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration
import org.antlr.v4.runtime.tree.{ParseTree, TerminalNode}
import org.antlr.v4.runtime.{ParserRuleContext, Token}

import scala.collection.concurrent.TrieMap

// Helpers to build the Expr instances of the expression tree
private trait ExpressionParser {
  import ExpressionParser._

  /**
   * Supplies the MathContext passed to every BinaryExpr and resolves constant names.
   */
  protected val lookup: Lookup
  private val variablesByRange: TrieMap[Range, VariableExpr] = TrieMap.empty

  /**
   * Head is the most recently pushed Expr.
   */
  private var stack: List[Expr] = Nil

  /**
    * Returns a map of all of the VariableExpr instances that were parsed, by token index range
    */
  def variableExpressionsByRange: Map[Range, VariableExpr] = variablesByRange.toMap

  protected def pushExpr(expr: Expr): Unit = {
    stack = expr :: stack
  }

  protected def popExpr(): Expr = {
    // On an empty stack this pattern fails with a MatchError.
    val result :: newStack = stack
    stack = newStack
    result
  }

  protected def ifExpr(ctx: ParserRuleContext): Unit = {
    // Pop order is the reverse of push order, so the else branch comes off first.
    val elseExpr = popExpr()
    val thenExpr = popExpr()
    val condExpr = popExpr()
    pushExpr(IfExpr(condExpr, thenExpr, elseExpr)(sourceRef(ctx)))
  }

  protected def sequenceExpr(ctx: ParserRuleContext, operators: Seq[ParseTree]): Unit = {
    // Pop the expressions, they were added in reverse order
    val expressions = operators.reverse.map(o => (o.getText, popExpr())).reverse
    // For "1 + 2 - 3" the stack holds 3, 2, 1 from the top; pairing gives (+,2),(-,3), and the
    // fold yields (1 + 2) - 3, so the operators associate left.
    val first = popExpr()
    pushExpr(expressions.foldLeft(first) { (left, tuple) =>
      val (operator, right) = tuple
      BinaryExpr(operator, left, right)(sourceRef(ctx), lookup.mathContext)
    })
  }

  protected def binaryExpr(ctx: ParserRuleContext, operator: Token): Unit = {
    // A null operator means the rule had a single operand, which is left on the stack unchanged.
    Option(operator).foreach { o =>
      val right = popExpr()
      val left = popExpr()
      pushExpr(BinaryExpr(o.getText, left, right)(sourceRef(ctx), lookup.mathContext))
    }
  }

  protected def unaryExpr(ctx: ParserRuleContext, minus: TerminalNode): Unit = {
    Option(minus).foreach { _ =>
      val expr = popExpr()
      pushExpr(UnaryExpr(expr)(sourceRef(ctx)))
    }
  }

  protected def literalBooleanExpr(ctx: ParserRuleContext, token: TerminalNode): Unit =
    literalExpr(ctx, BooleanValue.apply(java.lang.Boolean.valueOf(token.getText)))

  protected def literalEmptyOrNullExpr(ctx: ParserRuleContext): Unit =
    literalExpr(ctx, DravivoValue.empty)

  protected def literalIntegerExpr(ctx: ParserRuleContext, token: TerminalNode): Unit =
    // Long.valueOf throws NumberFormatException for literals beyond the Long range.
    literalExpr(ctx, LongValue.of(java.lang.Long.valueOf(token.getText)))

  protected def literalFloatExpr(ctx: ParserRuleContext, token: TerminalNode): Unit =
    literalExpr(ctx, DecimalValue.of(new BigDecimal(token.getText)))

  protected def literalStringExpr(ctx: ParserRuleContext, token: TerminalNode): Unit = {
    // Cut off the quotes at the beginning and end, replace '' with ' inside
    val text = {
      val text = token.getText
      // For 'it''s' this yields it's.
      text.substring(1, text.length - 1)
        .replaceAll("''", "'")
    }
    literalExpr(ctx, StringValue.of(text))
  }

  protected def literalExpr(ctx: ParserRuleContext, value: DravivoValue): Unit = {
    pushExpr(LiteralExpr(value)(sourceRef(ctx)))
  }

  protected def constantExpr(ctx: ParserRuleContext, constant: TerminalNode): Unit = {
    // Cut off the prefix character at the beginning
    val value = lookup.getConstant(constant.getText.substring(1))
    pushExpr(ConstantExpr(value)(sourceRef(ctx)))
  }

  protected def xasTokenExpr(ctx: ParserRuleContext, constant: TerminalNode): Unit = {
    pushExpr(XasTokenExpr(constant.getText)(sourceRef(ctx)))
  }

  protected def functionCall(ctx: ParserRuleContext, name: ParserRuleContext, expressions: Seq[ParserRuleContext]): Unit = {
    val params = expressions.map(_ => popExpr()).reverse.toIndexedSeq
    pushExpr(FunctionCallExpr(name.getText, params)(sourceRef(ctx)))
  }

  protected def variableReference(ctx: ParserRuleContext, variable: TerminalNode, members: List[ParserRuleContext]): Unit = {
    // Inclusive token index range of the whole rule; a second reference over the same range
    // replaces the earlier entry.
    val range = Range.inclusive(ctx.getStart.getTokenIndex, ctx.getStop.getTokenIndex)
    val variableName = variable.getText.substring(1) // Cut off the prefix character at the beginning
    val pathSegments = members.map(_.getText)

    val result = new VariableExpr(variableName, pathSegments)(sourceRef(ctx))
    variablesByRange += (range -> result)
    pushExpr(result)
  }

  protected def sourceRef(ctx: ParserRuleContext) =
    // ANTLR lines count from 1 and character positions from 0.
    SourceRef(ctx.start.getLine, ctx.start.getCharPositionInLine)
}

object ExpressionParser {
  trait Lookup {
    val mathContext: MathContext
    def getConstant(name: String): DravivoValue
    def getEnumeration(name: String): IMetaEnumeration
  }

  // A lookup that throws for every constant or enumeration
  val noLookup: Lookup = new Lookup {
    // DECIMAL32 keeps seven significant digits.
    val mathContext: MathContext = MathContext.DECIMAL32
    override def getConstant(name: String): DravivoValue = throw new DravivoRuntimeException("Constant is not defined: " + name)
    override def getEnumeration(name: String): IMetaEnumeration = throw new DravivoRuntimeException("Enumeration is not defined: " + name)
  }
}
