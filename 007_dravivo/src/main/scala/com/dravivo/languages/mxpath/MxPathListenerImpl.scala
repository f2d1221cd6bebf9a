/*
 * Builds an MxPath syntax tree while an ANTLR tree walker leaves each parse rule. Inner rules pop
 * their children's results from the expression stack shared with ExpressionsListener and push
 * their own result. Because children exit before their parents, each pop relies on the grammar's
 * order. The two top-level rules store their result in mxPathQuery or mxPathConstraint instead of
 * pushing it. Generic operators and literals are handed to ExpressionsListener helpers.
 */
package com.dravivo.languages.mxpath

import java.util.Locale

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.ExpressionsListener
import com.dravivo.languages.expressions._
import com.dravivo.languages.mxpath.ast._
import com.dravivo.languages.parsers.MxPathParser._
import com.dravivo.languages.parsers.{MxPathBaseListener, MxPathParser}

import scala.collection.JavaConverters._

class MxPathListenerImpl extends MxPathBaseListener with ExpressionsListener {

  // Overrides to satisfy ExpressionsListener trait
  override val component: LocalComponent = null

  // Caches the final result, the parsed MxPath query
  var mxPathQuery: MxPathQuery = _

  /**
   * Set only by exitMxPathConstraint and null until that rule exits.
   */
  var mxPathConstraint: MxPathConstraint = _

  override def exitMxPathQuery(ctx: MxPathQueryContext): Unit = {
    // Expects a PathExpr on top of the stack, and throws ClassCastException if anything else is
    // there.
    val absolutePath     = popExpr().asInstanceOf[PathExpr]
    val mxPathExpression = if (ctx.aggregateFunction != null) {
      // Upper-casing with Locale.ROOT makes text like `sum` look up `SUM` whatever the default
      // locale is. valueOf throws IllegalArgumentException for an unknown name.
      val aggregate = AggregateFunction.valueOf(ctx.aggregateFunction.getText.toUpperCase(Locale.ROOT))
      new MxPathQuery(aggregate, absolutePath)
    } else
      new MxPathQuery(absolutePath)

    mxPathQuery = mxPathExpression
  }

  override def exitMxPathConstraint(ctx: MxPathParser.MxPathConstraintContext): Unit = {
    // Pops one expression per predicate, newest first. Reversing restores source order: p1 and p2
    // pop as p2, p1 and are added as p1, p2.
    val predicates = ctx.predicate.asScala.map(_ => popExpr()).reverse
    val result     = new MxPathConstraint
    predicates.foreach(expr => result.addExpression(expr))
    mxPathConstraint = result
  }

  override def exitPath(ctx: PathContext): Unit = {
    val start      = ctx.getStart
    // Identifier parts are joined with dots, so `a` and `b` become `a.b`.
    val identifier = ctx.identifier.asScala.map(_.getText).mkString(".")
    val result     = new PathExpr(start.getLine, start.getCharPositionInLine, identifier)
    // The nested path is popped before the predicates, so the code assumes it exits after all of
    // them. Swapping these pops would mix up the two.
    val subPath    = Option(ctx.path).map(_ => popExpr().asInstanceOf[PathExpr])
    val predicates = ctx.predicate.asScala.map(_ => popExpr()).reverse
    predicates.foreach(expr => result.addExpression(expr))
    subPath.foreach(x => result.setSubpath(x))
    pushExpr(result)
  }

  override def exitIdExpr(ctx: IdExprContext): Unit = {
    val start  = ctx.getStart
    // The ID keyword becomes a PathExpr named "ID".
    val result = new PathExpr(start.getLine, start.getCharPositionInLine, "ID")
    pushExpr(result)
  }

  override def exitDoubleQuotedStringExpr(ctx: DoubleQuotedStringExprContext): Unit = {
    val start  = ctx.getStart
    val text   = ctx.getText
    // Drops the outer quotes and turns each doubled quote into one, so `"a""b"` yields `a"b`.
    val result = new LiteralExpr(start.getLine, start.getCharPositionInLine, text.substring(1, text.length - 1).replaceAll("\"\"", "\""))
    pushExpr(result)
  }

  override def exitIfExpr(ctx: IfExprContext): Unit = ifExpr(ctx)

  /**
   * Chained operators pass every operator token, while equality and relational rules pass a single
   * op token.
   */
  override def exitOrExpr(ctx: OrExprContext): Unit = sequenceExpr(ctx, ctx.OR.asScala)

  override def exitAndExpr(ctx: AndExprContext): Unit = sequenceExpr(ctx, ctx.AND.asScala)

  override def exitEqualityExpr(ctx: EqualityExprContext): Unit = binaryExpr(ctx, ctx.op)

  override def exitRelationalExpr(ctx: RelationalExprContext): Unit = binaryExpr(ctx, ctx.op)

  override def exitAdditiveExpr(ctx: AdditiveExprContext): Unit = sequenceExpr(ctx, ctx.additiveExprOp.asScala)

  override def exitMultiplicativeExpr(ctx: MultiplicativeExprContext): Unit = sequenceExpr(ctx, ctx.multiplicativeExprOp.asScala)

  override def exitUnaryExpr(ctx: UnaryExprContext): Unit = unaryExpr(ctx, ctx.MINUS)

  override def exitLiteralBoolean(ctx: LiteralBooleanContext): Unit = literalBooleanExpr(ctx, ctx.BOOLEAN)

  /**
   * Empty and null literals share one helper.
   */
  override def exitLiteralEmpty(ctx: LiteralEmptyContext): Unit = literalEmptyOrNullExpr(ctx)

  override def exitLiteralNull(ctx: LiteralNullContext): Unit = literalEmptyOrNullExpr(ctx)

  override def exitLiteralInteger(ctx: LiteralIntegerContext): Unit = literalIntegerExpr(ctx, ctx.INTEGER)

  override def exitLiteralFloat(ctx: LiteralFloatContext): Unit = literalFloatExpr(ctx, ctx.FLOAT)

  override def exitLiteralString(ctx: LiteralStringContext): Unit = literalStringExpr(ctx, ctx.STRING)

  override def exitConstantExpr(ctx: ConstantExprContext): Unit = constantExpr(ctx, ctx.CONSTANT)

  override def exitXasTokenExpr(ctx: XasTokenExprContext): Unit = xasTokenExpr(ctx, ctx.XAS_TOKEN)

  override def exitFunctionCall(ctx: FunctionCallContext): Unit = functionCall(ctx, ctx.functionCallNameHook, ctx.expr.asScala)

  override def exitVariableReference(ctx: VariableReferenceContext): Unit = variableReference(ctx, ctx.VARIABLE, ctx.member)

}
