/*
 * Builds an expression tree bottom-up from ANTLR parse-tree exit callbacks, using a private stack
 * of Expr nodes. Each exit handler pops the operands its child rules already pushed, wraps them in
 * a new node that carries the rule's start line and column, and pushes the result back. Pops only
 * line up when callbacks arrive in post-order, with children before their parent. Variable
 * references are also recorded by their token-index span, and the implementer's component is
 * handed to the nodes that take one.
 */
package com.dravivo.languages

import java.math.BigDecimal

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.expressions.{BinaryExpr, ConstantExpr, Expr, FunctionCallExpr, IfExpr, LiteralExpr, UnaryExpr, VariableExpr, XasTokenExpr}
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.tree.{ParseTree, TerminalNode}

import scala.collection.mutable

trait ExpressionsListener {

  val component: LocalComponent

  /**
   * Keyed by the inclusive token-index span of each variable reference rule, e.g. tokens 4 to 6
   * map to the VariableExpr built for them; a second reference over the same span replaces the
   * earlier entry.
   */
  val variableExpressionsByRange = mutable.Map[Range, VariableExpr]()

  private var stack: List[Expr] = Nil

  def pushExpr(expr: Expr): Unit = {
    stack = expr :: stack
  }

  def popExpr(): Expr = {
    // Destructuring an empty stack throws a MatchError, so an unbalanced pop fails at once rather
    // than yielding null.
    val head :: tail = stack
    stack = tail
    head
  }

  def ifExpr(ctx: ParserRuleContext): Unit = {
    val start = ctx.getStart
    // Operands come off in reverse push order: the else branch was pushed last and the condition
    // first.
    val elseExpr = popExpr()
    val thenExpr = popExpr()
    val condExpr = popExpr()

    val expr = new IfExpr(
      start.getLine, start.getCharPositionInLine,
      condExpr, thenExpr, elseExpr)

    pushExpr(expr)
  }

  def sequenceExpr(ctx: ParserRuleContext, ops: Seq[ParseTree]): Unit = {
    val start = ctx.getStart
    // pop all the expressions from the stack, last expression first
    val exprs = ops.reverse.map(op => (op.getText , popExpr())).reverse
    // After one pop per operator, the remaining expression is the leftmost operand.
    val firstExpr = popExpr()

    // create a chained binary expression for the expression sequence
    val result = exprs.foldLeft(firstExpr) { case (e1, (op, e2)) =>
      new BinaryExpr(component,
        start.getLine, start.getCharPositionInLine,
        op, e1, e2)
    }

    pushExpr(result)
  }

  def binaryExpr(ctx: ParserRuleContext, op: org.antlr.v4.runtime.Token): Unit = {
    // A null operator means the rule matched a lone operand, whose expression stays on the stack
    // as is.
    if (op != null) {
      val start = ctx.getStart

      val right = popExpr()
      val left = popExpr()

      val result = new BinaryExpr(
        component,
        start.getLine, start.getCharPositionInLine,
        op.getText, left, right
      )

      pushExpr(result)
    }
  }

  def unaryExpr(ctx: ParserRuleContext, minus: TerminalNode): Unit = {
    // Without a minus token, the child's expression is left on the stack as the result.
    if (minus != null) {
      val start = ctx.getStart

      val expr = popExpr()

      val result = new UnaryExpr(
        start.getLine, start.getCharPositionInLine,
        expr)

      pushExpr(result)
    }
  }

  def literalBooleanExpr(ctx: ParserRuleContext, token: TerminalNode): Unit = {
    // Boolean.valueOf yields true only for the text "true" in any letter case, and false for
    // anything else.
    literalExpr(ctx, java.lang.Boolean.valueOf(token.getText))
  }

  def literalEmptyOrNullExpr(ctx: ParserRuleContext): Unit = {
    literalExpr(ctx, null)
  }

  def literalIntegerExpr(ctx: ParserRuleContext, token: TerminalNode): Unit = {
    // Long.valueOf throws NumberFormatException for integer text outside the long range.
    literalExpr(ctx, java.lang.Long.valueOf(token.getText))
  }

  def literalFloatExpr(ctx: ParserRuleContext, token: TerminalNode): Unit = {
    literalExpr(ctx, new BigDecimal(token.getText))
  }

  def literalStringExpr(ctx: ParserRuleContext, token: TerminalNode): Unit = {
    val text = token.getText
    // Drops the enclosing quote characters and turns each doubled single quote into one, e.g.
    // 'it''s' becomes it's.
    literalExpr(ctx, text.substring(1, text.length - 1).replaceAll("''", "'"))
  }

  private def literalExpr(ctx: ParserRuleContext, value: AnyRef): Unit = {
    val start = ctx.getStart

    val result = new LiteralExpr(
      start.getLine, start.getCharPositionInLine,
      value
    )

    pushExpr(result)
  }

  def constantExpr(ctx: ParserRuleContext, constant: TerminalNode): Unit = {
    val start = ctx.getStart

    val result = new ConstantExpr(
      component,
      start.getLine, start.getCharPositionInLine,
      constant.getText
    )

    pushExpr(result)
  }

  def xasTokenExpr(ctx: ParserRuleContext, constant: TerminalNode): Unit = {
    val start = ctx.getStart

    val result = new XasTokenExpr(
      start.getLine, start.getCharPositionInLine,
      constant.getText
    )

    pushExpr(result)
  }

  def functionCall(ctx: ParserRuleContext, name: ParserRuleContext, exprs: Seq[ParserRuleContext]): Unit = {
    val start = ctx.getStart

    // Takes one pop per argument rule, then reverses the popped list so the earliest-pushed
    // argument comes first.
    val params = exprs.map((_) => popExpr()).reverse

    val result = new FunctionCallExpr(
      component,
      start.getLine, start.getCharPositionInLine,
      name.getText)

    params.foreach(expr => result.addParameter(expr))

    pushExpr(result)
  }

  def variableReference(ctx: ParserRuleContext, variable: TerminalNode, member: ParserRuleContext): Unit = {
    val start = ctx.getStart

    val startIndex = start.getTokenIndex
    val stopIndex = ctx.getStop.getTokenIndex

    val result = new VariableExpr(
      start.getLine, start.getCharPositionInLine,
      variable.getText)

    if (member != null) {
      result.setMember(member.getText)
    }

    // Recorded before the push, so the map holds every variable node that enters the tree.
    variableExpressionsByRange.put(Range.inclusive(startIndex, stopIndex), result)

    pushExpr(result)
  }

}
