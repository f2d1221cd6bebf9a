/*
 * Connects the shared stack-based expression builder to the generated MxExpressions listener. Each
 * exit callback of a grammar rule forwards its context and the relevant tokens or child rules to
 * the matching builder method. When the root rule exits, the one expression left on the stack is
 * popped and stored with the source text in mxExpression, which stays null until a walk over the
 * parse tree completes. Enumeration values are the only node built directly in this class.
 */
package com.dravivo.languages.mxexpressions

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.ExpressionsListener
import com.dravivo.languages.expressions.EnumerationValueExpr
import com.dravivo.languages.parsers.MxExpressionsBaseListener
import com.dravivo.languages.parsers.MxExpressionsParser._

import scala.collection.JavaConverters._

class MxExpressionListenerImpl(override val component: LocalComponent, expression: String) extends MxExpressionsBaseListener
  with ExpressionsListener {

  /**
   * Assigned only in exitMxExpression, so it is read after the tree walk has finished.
   */
  var mxExpression: MxExpression = _

  /*
   * Root rule
   */
  override def exitMxExpression(ctx: MxExpressionContext) {
    val expr = popExpr()
    mxExpression = new MxExpression(expr, expression)
  }

  /*
   * Literals
   */
  override def exitEnumerationValue(ctx: EnumerationValueContext): Unit = {
    val start = ctx.getStart

    // Joins the five tokens in the order i1, d1, i2, d2, i3, keeping the separator tokens' text
    // exactly as written.
    val enumerationValue = ctx.i1.getText + ctx.d1.getText +
      ctx.i2.getText + ctx.d2.getText + ctx.i3.getText

    val expr = new EnumerationValueExpr(component,
      start.getLine, start.getCharPositionInLine, enumerationValue)

    pushExpr(expr)
  }

  /*
   * Operators
   */
  override def exitIfExpr(ctx: IfExprContext): Unit =
    ifExpr(ctx)

   override def exitOrExpr(ctx: OrExprContext): Unit =
    // Or and and chains can hold any number of operator tokens, and each token's text becomes the
    // operator of one BinaryExpr.
    sequenceExpr(ctx, ctx.OR.asScala)

   override def exitAndExpr(ctx: AndExprContext): Unit =
    sequenceExpr(ctx, ctx.AND.asScala)

   override def exitEqualityExpr(ctx: EqualityExprContext): Unit =
    // Equality and relational rules carry at most one operator token, which is null when the rule
    // matched a single operand.
    binaryExpr(ctx, ctx.op)

   override def exitRelationalExpr(ctx: RelationalExprContext): Unit =
    binaryExpr(ctx, ctx.op)

   override def exitAdditiveExpr(ctx: AdditiveExprContext): Unit =
    // The operators here are subrules, so each BinaryExpr gets the full text of its operator
    // subrule.
    sequenceExpr(ctx, ctx.additiveExprOp.asScala)

   override def exitMultiplicativeExpr(ctx: MultiplicativeExprContext): Unit =
    sequenceExpr(ctx, ctx.multiplicativeExprOp.asScala)

   override def exitUnaryExpr(ctx: UnaryExprContext): Unit =
    unaryExpr(ctx, ctx.MINUS)

   override def exitLiteralBoolean(ctx: LiteralBooleanContext): Unit =
    literalBooleanExpr(ctx, ctx.BOOLEAN)

   // Empty and null both become a literal whose value is null, so later stages cannot tell them
   // apart.
   override def exitLiteralEmpty(ctx: LiteralEmptyContext): Unit =
    literalEmptyOrNullExpr(ctx)

   override def exitLiteralNull(ctx: LiteralNullContext): Unit =
    literalEmptyOrNullExpr(ctx)

   override def exitLiteralInteger(ctx: LiteralIntegerContext): Unit =
    literalIntegerExpr(ctx, ctx.INTEGER)

   override def exitLiteralFloat(ctx: LiteralFloatContext): Unit =
    literalFloatExpr(ctx, ctx.FLOAT)

   override def exitLiteralString(ctx: LiteralStringContext): Unit =
    literalStringExpr(ctx, ctx.STRING)

  override def exitConstantExpr(ctx: ConstantExprContext): Unit =
    constantExpr(ctx, ctx.CONSTANT)

  override def exitXasTokenExpr(ctx: XasTokenExprContext): Unit =
    xasTokenExpr(ctx, ctx.XAS_TOKEN)

  override def exitFunctionCall(ctx: FunctionCallContext): Unit =
    // The number of expr children sets how many arguments are popped for the call.
    functionCall(ctx, ctx.functionCallNameHook, ctx.expr.asScala)

  override def exitVariableReference(ctx: VariableReferenceContext): Unit =
    variableReference(ctx, ctx.VARIABLE, ctx.member)

}
