/*
 * Turns MxPath query and constraint text into expression trees by walking an ANTLR parse tree with
 * listener callbacks. Each exit callback pops its children's finished expressions from the stack
 * inherited from ExpressionParser and pushes the node it builds. The top-level exit callbacks
 * store the result in parsedQuery or parsedConstraint, which the two public parse methods then
 * read back. Because those fields and the stack live on the instance, one instance handles one
 * parse at a time.
 */
package com.dravivo.languages.mxpath

import com.dravivo.basis.value.StringValue
import com.dravivo.languages.expressions.LiteralExpr
import com.dravivo.languages.mxpath.ast.{AggregateFunction, MxPathConstraint, MxPathQuery, PathExpr}
import com.dravivo.languages.parsers._
import com.dravivo.languages.{ASTBuilder, ExpressionParser}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.jdk.CollectionConverters.ListHasAsScala

private class MxPathExpressionParser extends MxPathBaseListener with ExpressionParser {
  override protected val lookup: ExpressionParser.Lookup = ExpressionParser.noLookup

  private var parsedQuery: Option[MxPathQuery] = None

  private var parsedConstraint: Option[MxPathConstraint] = None

  /** Parse the specified MxPath query */
  def parseQuery(query: String): MxPathQuery = {
    // Cleared first so a parse that never reaches exitMxPathQuery throws below instead of
    // returning the result of an earlier call.
    parsedQuery = None
    ASTBuilder.buildAST[MxPathParser, MxPathLexer](query, new MxPathLexer(_), new MxPathParser(_), _.mxPathQuery(), this)
    this.parsedQuery.getOrElse(
      throw new DravivoRuntimeException("No query has been parsed")
    )
  }

  /** Parse the specified MxPath constraint */
  def parseConstraint(constraint: String): MxPathConstraint = {
    // Reset for the same reason as in parseQuery, so a failed parse cannot return a previously
    // parsed constraint.
    parsedConstraint = None
    ASTBuilder.buildAST[MxPathParser, MxPathLexer](constraint, new MxPathLexer(_), new MxPathParser(_), _.mxPathConstraint(), this)
    this.parsedConstraint.getOrElse(
      throw new DravivoRuntimeException("No constraint has been parsed")
    )
  }

  override def exitMxPathQuery(ctx: MxPathParser.MxPathQueryContext): Unit = {
    // By the time the query rule exits, the absolute path should be on top of the stack, and the
    // cast throws if it is not a PathExpr. The aggregate function is optional in the rule, so a
    // missing one comes back as null and is wrapped in an Option.
    val absolutePath = popExpr().asInstanceOf[PathExpr]
    val aggregate = Option(ctx.aggregateFunction())
      .map { a => AggregateFunction.apply(a.getText) }
    parsedQuery = Some(MxPathQuery(absolutePath, aggregate))
  }

  override def exitMxPathConstraint(ctx: MxPathParser.MxPathConstraintContext): Unit = {
    // Pops one expression per predicate. The stack yields them last-first, so for [a][b][c] the
    // pops give c, b, a and the reverse restores a, b, c.
    val predicates = ctx.predicate().asScala
      .map { _ => popExpr() }
      .reverse
    parsedConstraint = Some(MxPathConstraint(predicates.toList))
  }

  override def exitPath(ctx: MxPathParser.PathContext): Unit = {
    // Joins the dotted identifier parts, so Module and Entity become "Module.Entity".
    val identifier = ctx.identifier().asScala
      .map {
        _.getText
      }
      .mkString(".")
    // The sub path was pushed last, so it is popped before the predicates
    val subPath = Option(ctx.path())
      .map { _ => popExpr() }
      .collect { case path: PathExpr => path }
    // These pops run after the sub path is popped and are reversed into source order, as in
    // exitMxPathConstraint.
    val predicates = ctx.predicate().asScala
      .map { _ => popExpr() }
      .reverse
    pushExpr(new PathExpr(identifier, predicates.toList, subPath)(sourceRef(ctx)))
  }

  override def exitIdExpr(ctx: MxPathParser.IdExprContext): Unit = {
    pushExpr(new PathExpr("ID", List(), None)(sourceRef(ctx))) // TODO: Should ID be a special construct?
  }

  override def exitDoubleQuotedStringExpr(ctx: MxPathParser.DoubleQuotedStringExprContext): Unit = {
    // Strips the enclosing quotes and turns each doubled quote into a single one, so the text
    // "a""b" becomes a"b.
    val text = ctx.getText
    val value = text.substring(1, text.length - 1)
      .replaceAll("\"\"", "\"")
    pushExpr(new LiteralExpr(StringValue.of(value))(sourceRef(ctx)))
  }

  override def exitIfExpr(ctx: MxPathParser.IfExprContext): Unit =
    ifExpr(ctx)

  /**
   * OR and AND pass every operator token in the chain, so a single exit call covers an input such
   * as a or b or c.
   */
  override def exitOrExpr(ctx: MxPathParser.OrExprContext): Unit =
    sequenceExpr(ctx, ctx.OR().asScala.toSeq)

  override def exitAndExpr(ctx: MxPathParser.AndExprContext): Unit =
    sequenceExpr(ctx, ctx.AND().asScala.toSeq)

  /**
   * Equality and relational rules carry one operator token in ctx.op, so they go through
   * binaryExpr.
   */
  override def exitEqualityExpr(ctx: MxPathParser.EqualityExprContext): Unit =
    binaryExpr(ctx, ctx.op)

  override def exitRelationalExpr(ctx: MxPathParser.RelationalExprContext): Unit =
    binaryExpr(ctx, ctx.op)

  override def exitAdditiveExpr(ctx: MxPathParser.AdditiveExprContext): Unit =
    sequenceExpr(ctx, ctx.additiveExprOp().asScala.toSeq)

  override def exitMultiplicativeExpr(ctx: MxPathParser.MultiplicativeExprContext): Unit =
    sequenceExpr(ctx, ctx.multiplicativeExprOp().asScala.toSeq)

  override def exitUnaryExpr(ctx: MxPathParser.UnaryExprContext): Unit =
    unaryExpr(ctx, ctx.MINUS)

  override def exitLiteralBoolean(ctx: MxPathParser.LiteralBooleanContext): Unit =
    literalBooleanExpr(ctx, ctx.BOOLEAN())

  /**
   * Empty and null literals are built by the same helper.
   */
  override def exitLiteralEmpty(ctx: MxPathParser.LiteralEmptyContext): Unit =
    literalEmptyOrNullExpr(ctx)

  override def exitLiteralNull(ctx: MxPathParser.LiteralNullContext): Unit =
    literalEmptyOrNullExpr(ctx)

  override def exitLiteralInteger(ctx: MxPathParser.LiteralIntegerContext): Unit =
    literalIntegerExpr(ctx, ctx.INTEGER())

  override def exitLiteralFloat(ctx: MxPathParser.LiteralFloatContext): Unit =
    literalFloatExpr(ctx, ctx.FLOAT())

  override def exitLiteralString(ctx: MxPathParser.LiteralStringContext): Unit =
    literalStringExpr(ctx, ctx.STRING())

  override def exitConstantExpr(ctx: MxPathParser.ConstantExprContext): Unit =
    constantExpr(ctx, ctx.CONSTANT())

  override def exitXasTokenExpr(ctx: MxPathParser.XasTokenExprContext): Unit =
    xasTokenExpr(ctx, ctx.XAS_TOKEN())

  override def exitFunctionCall(ctx: MxPathParser.FunctionCallContext): Unit =
    functionCall(ctx, ctx.functionCallNameHook(), ctx.expr().asScala.toSeq)

  override def exitVariableReference(ctx: MxPathParser.VariableReferenceContext): Unit =
    variableReference(ctx, ctx.VARIABLE(), ctx.member().asScala.toList)
}
