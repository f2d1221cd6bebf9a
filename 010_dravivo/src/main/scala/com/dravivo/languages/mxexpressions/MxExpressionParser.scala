/*
 * Turns an expression string into an MxExpressionImpl by walking its ANTLR parse tree with a
 * listener. parse hands this listener to ASTBuilder, and the exit callbacks run as each rule
 * finishes, turning tokens into expression nodes through helpers inherited from ExpressionParser.
 * When the root rule exits, its result is saved in parsedExpression, which parse then wraps
 * together with the variable paths the walk recorded. Because that field lives on the instance,
 * one parser should handle one parse call at a time.
 */
package com.dravivo.languages.mxexpressions

import com.dravivo.languages.ASTBuilder
import com.dravivo.languages.ExpressionParser
import com.dravivo.languages.ExpressionParser.Lookup
import com.dravivo.languages.expressions.EnumerationValueExpr
import com.dravivo.languages.expressions.EvaluationContext
import com.dravivo.languages.expressions.Expr
import com.dravivo.languages.parsers.MxExpressionsBaseListener
import com.dravivo.languages.parsers.MxExpressionsLexer
import com.dravivo.languages.parsers.MxExpressionsParser
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

private class MxExpressionParser(val lookup: Lookup, createContext: IContext => EvaluationContext) extends MxExpressionsBaseListener with ExpressionParser {
  self =>

  private var parsedExpression: Option[Expr] = None

  def parse(expression: String): MxExpressionImpl = {
    // Clears the previous result so that a walk which never reaches exitMxExpression throws below
    // instead of returning the last expression.
    parsedExpression = None
    ASTBuilder.buildAST[MxExpressionsParser, MxExpressionsLexer](expression, new MxExpressionsLexer(_), new MxExpressionsParser(_), _.mxExpression())(self)

    parsedExpression match {
      case Some(expr) =>
        // Each path joins the variable name and its segments with "/", so name Order with segments
        // Customer and Name gives "Order/Customer/Name"; toSet then merges repeated references.
        val variables = variableExpressionsByRange.values.map(v => (v.variableName :: v.pathSegments).mkString("/"))
        MxExpressionImpl(createContext, expr, expression, variables.toSet)
      case None =>
        throw new DravivoRuntimeException("No expression has been parsed")
    }
  }

  // mxExpression
  override def exitMxExpression(ctx: MxExpressionsParser.MxExpressionContext): Unit = {
    // The root rule exits last, so popExpr takes the expression left by all the child callbacks.
    parsedExpression = Some(popExpr)
  }

  override def exitEnumerationValue(ctx: MxExpressionsParser.EnumerationValueContext): Unit = {
    // Joins the texts of the five tokens i1, d1, i2, d2 and i3 in that order, with no extra
    // separator.
    val enumerationValue = ctx.i1.getText + ctx.d1.getText + ctx.i2.getText + ctx.d2.getText + ctx.i3.getText
    // The lookup is passed as a function, so the enumeration is only looked up when the expression
    // uses it.
    pushExpr(new EnumerationValueExpr(enumerationValue)(sourceRef(ctx), x => lookup.getEnumeration(x)))
  }

  override def exitIfExpr(ctx: MxExpressionsParser.IfExprContext): Unit = ifExpr(ctx)

  /**
   * A chain such as a or b or c is built in one step from all of its OR tokens, not as nested
   * pairs.
   */
  override def exitOrExpr(ctx: MxExpressionsParser.OrExprContext): Unit = sequenceExpr(ctx, ctx.OR.asScala.toSeq)
  override def exitAndExpr(ctx: MxExpressionsParser.AndExprContext): Unit = sequenceExpr(ctx, ctx.AND.asScala.toSeq)

  override def exitEqualityExpr(ctx: MxExpressionsParser.EqualityExprContext): Unit = binaryExpr(ctx, ctx.op)

  override def exitRelationalExpr(ctx: MxExpressionsParser.RelationalExprContext): Unit = binaryExpr(ctx, ctx.op)

  override def exitAdditiveExpr(ctx: MxExpressionsParser.AdditiveExprContext): Unit = sequenceExpr(ctx, ctx.additiveExprOp.asScala.toSeq)

  override def exitMultiplicativeExpr(ctx: MxExpressionsParser.MultiplicativeExprContext): Unit = sequenceExpr(ctx, ctx.multiplicativeExprOp.asScala.toSeq)

  override def exitUnaryExpr(ctx: MxExpressionsParser.UnaryExprContext): Unit = unaryExpr(ctx, ctx.MINUS)

  // literal
  override def exitLiteralBoolean(ctx: MxExpressionsParser.LiteralBooleanContext): Unit = literalBooleanExpr(ctx, ctx.BOOLEAN)
  /**
   * Empty and null literals share one builder, so they produce the same node.
   */
  override def exitLiteralEmpty(ctx: MxExpressionsParser.LiteralEmptyContext): Unit = literalEmptyOrNullExpr(ctx)
  override def exitLiteralNull(ctx: MxExpressionsParser.LiteralNullContext): Unit = literalEmptyOrNullExpr(ctx)
  override def exitLiteralInteger(ctx: MxExpressionsParser.LiteralIntegerContext): Unit = literalIntegerExpr(ctx, ctx.INTEGER)
  override def exitLiteralFloat(ctx: MxExpressionsParser.LiteralFloatContext): Unit = literalFloatExpr(ctx, ctx.FLOAT)
  override def exitLiteralString(ctx: MxExpressionsParser.LiteralStringContext): Unit = literalStringExpr(ctx, ctx.STRING)

  override def exitConstantExpr(ctx: MxExpressionsParser.ConstantExprContext): Unit = constantExpr(ctx, ctx.CONSTANT)

  override def exitXasTokenExpr(ctx:MxExpressionsParser.XasTokenExprContext): Unit =  xasTokenExpr(ctx, ctx.XAS_TOKEN())

  override def exitFunctionCall(ctx: MxExpressionsParser.FunctionCallContext): Unit =
    functionCall(ctx, ctx.functionCallNameHook, ctx.expr.asScala.toSeq)

  override def exitVariableReference(ctx: MxExpressionsParser.VariableReferenceContext): Unit =
    variableReference(ctx, ctx.VARIABLE(), ctx.member.asScala.toList)
}
