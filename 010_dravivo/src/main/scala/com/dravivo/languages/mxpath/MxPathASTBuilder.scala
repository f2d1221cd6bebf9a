/*
 * Parses MxPath queries and constraints, and rewrites the variable references in a constraint as
 * literal text. resolveVariables binds resolveVariable to a context and a variable lookup.
 * replaceVariables parses the constraint, overwrites the text of the tokens in each recorded
 * variable range, and joins the non-EOF tokens back into a string. Values become literals through
 * formatMemberValue: an object becomes its id or a member's formatted value, a list uses its first
 * object, and an unknown variable becomes NULL.
 */
package com.dravivo.languages.mxpath

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.{Date, Locale}
import com.dravivo.basis.action.Context
import com.dravivo.basis.value._
import com.dravivo.languages.ASTBuilder.buildAST
import com.dravivo.languages.LanguageParser.VariableLookup
import com.dravivo.languages.expressions.VariableExpr
import com.dravivo.languages.mxpath.ast._
import com.dravivo.languages.parsers._
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import org.antlr.v4.runtime.Token
import org.apache.commons.text.StringEscapeUtils

object MxPathASTBuilder {
  def buildMxPathQueryAST(query: String): MxPathQuery = {
    new MxPathExpressionParser().parseQuery(query)
  }

  def buildMxPathConstraintAST(constraint: String): MxPathConstraint = {
    new MxPathExpressionParser().parseConstraint(constraint)
  }

  def resolveVariables(context: Context, variableLookup: VariableLookup, xPathConstraint: String): String =
    replaceVariables(resolveVariable(_, context, variableLookup), xPathConstraint)

  /** Parses the constraint and replaces each variable reference with the text that resolve gives for it. */
  def replaceVariables(resolve: VariableExpr => String, xPathConstraint: String): String = {
    val parser = new MxPathExpressionParser()
    // Parsing returns the token list and fills the parser's variableExpressionsByRange, whose
    // ranges are indexes into that token list.
    val tokens = buildAST[MxPathParser, MxPathLexer](xPathConstraint, new MxPathLexer(_), new MxPathParser(_), _.mxPathConstraint)(parser)

    // The first token of a variable reference gets the resolved value, the remaining tokens are emptied
    for ((range, variableExpr) <- parser.variableExpressionsByRange) {
      val resolvedVariableText: String = resolve(variableExpr)

      val startToken: Token = tokens(range.start)
      // The cast assumes the lexer produces writable tokens; any other token type throws
      // ClassCastException here.
      startToken.asInstanceOf[org.antlr.v4.runtime.WritableToken].setText(resolvedVariableText)

      ((range.start + 1) to range.end) foreach { i =>
        // Tokens are blanked rather than removed, so the token indexes in every other recorded
        // range stay valid.
        tokens(i).asInstanceOf[org.antlr.v4.runtime.WritableToken].setText("")
      }
    }

    // -1 is the EOF token type
    tokens
      .filter(_.getType != -1)
      .map(_.getText)
      .mkString
  }

  private def resolveVariable(variableExpr: VariableExpr, context: Context, variableLookup: VariableLookup): String = {
    def mxObjectValue(ctx: Context, mxObject: IDravivoObject, memberName: Option[String]): String = {
      def memberValue(name: String) = {
        // The member name "id" matches in any case and gives the numeric object id without calling
        // getValue.
        if (name.equalsIgnoreCase("id")) {
          mxObject.getId.toLong
        } else {
          formatMemberValue(mxObject.getValue(ctx, name), ctx)
        }
      }

      // Only the first path segment is used: $Obj/Name gives the formatted Name value, and a bare
      // $Obj gives the object's id.
      memberName.map(memberValue).getOrElse(mxObject.getId.toLong).toString
    }

    variableLookup.getVariable(variableExpr.variableName) match {
      case Some(mxValue) =>
        mxValue match {
          case ov: ObjectValue => mxObjectValue(context, ov.value, variableExpr.pathSegments.headOption)
          // Only the list's first object is used; an empty list becomes the NULL literal.
          case lv: ListValue if lv.value.isEmpty => "NULL"
          case lv: ListValue => mxObjectValue(context, lv.value.get(0), variableExpr.pathSegments.headOption)
          // Values that are neither objects nor lists are unwrapped with get and formatted as
          // literals.
          case v => formatMemberValue(v.get, context).toString
        }
      case None => "NULL"
    }
  }

  /** Formats a value as XPath literal text; it needs no context, since no DravivoValue holds a Double. */
  def formatMemberValue(value: DravivoValue): String = formatMemberValue(value.get, null).toString

  private def formatMemberValue(value: Any, context: Context): Any = {
    value match {
      case null => "NULL"
      // A Boolean becomes an XPath function call, so true gives "true()".
      case _: Boolean => value + "()"
      case d: Double => formatDouble(d, context)
      // Strings are XML-escaped and then single-quoted, e.g. O'Brien becomes 'O&apos;Brien'.
      case str: String => "'%s'".format(StringEscapeUtils.escapeXml10(str))
      // A Date becomes its epoch milliseconds as a number.
      case dt: Date => dt.getTime
      case enumVal: IMetaEnumValue => "'%s'".format(enumVal.getIdentifier)
      case mxId: IDravivoIdentifier => mxId.toLong
      // Trailing zeros are stripped without exponent notation, so 1.500 gives "1.5" and 1E+2 gives
      // "100".
      case bd: BigDecimal => bd.stripTrailingZeros().toPlainString
      // Any other value passes through unchanged, and callers turn it into text with toString.
      case v => v
    }
  }

  /**
   * Uses an English locale and no grouping, so 1234.5 prints as "1234.5" and not as "1,234.5"; up
   * to 100 fraction digits are kept before rounding.
   */
  private def formatDouble(d: Double, context: Context): String = {
    val format = NumberFormat.getInstance(Locale.ENGLISH)
    // The rounding mode comes from the project's model settings, so context must not be null when
    // a Double reaches this method.
    format.setRoundingMode(context.getSession.getComponent.projectStore.getProjectSettings.getModelSettings.getDecimalRoundingMode)
    format.setMaximumFractionDigits(100)
    format.setGroupingUsed(false)
    format.format(d)
  }
}
