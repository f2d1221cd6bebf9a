package com.dravivo.languages

import com.dravivo.languages.expressions.{ExpressionException, SourceRef}
import org.antlr.v4.runtime._
import org.antlr.v4.runtime.tree.{ParseTreeListener, ParseTreeWalker}

import scala.jdk.CollectionConverters._

/**
 * As a case class, ranges with equal start and end compare equal.
 */
case class Range(start: Int, end: Int)

object Range {
  def inclusive(start: Int, end: Int): Range = Range(start, end)
}

// Runs an ANTLR 4 lexer and parser over a text and walks the tree of the given rule with the listener.
object ASTBuilder {

  // The first syntax error stops the parse, so no listener sees a tree that error recovery has patched.
  private object ThrowingErrorListener extends BaseErrorListener {
    override def syntaxError(recognizer: Recognizer[_, _], offendingSymbol: Any, line: Int, charPositionInLine: Int, msg: String, e: RecognitionException): Unit =
      throw new ExpressionException(SourceRef(line, charPositionInLine), s"Syntax error on line $line, character ${charPositionInLine + 1}: $msg")
  }

  /** Returns all tokens by token index, the hidden whitespace included. */
  def buildAST[P <: Parser, L <: Lexer](input: String, lexer: CharStream => L, parser: TokenStream => P, rule: P => ParserRuleContext)(listener: ParseTreeListener): IndexedSeq[Token] = {
    val l = lexer(CharStreams.fromString(input))
    l.removeErrorListeners()
    l.addErrorListener(ThrowingErrorListener)
    val tokens = new CommonTokenStream(l)
    val p = parser(tokens)
    p.removeErrorListeners()
    p.addErrorListener(ThrowingErrorListener)
    ParseTreeWalker.DEFAULT.walk(listener, rule(p))
    tokens.getTokens.asScala.toIndexedSeq
  }

  def buildAST[P <: Parser, L <: Lexer](input: String, lexer: CharStream => L, parser: TokenStream => P, rule: P => ParserRuleContext, listener: ParseTreeListener): Unit =
    buildAST(input, lexer, parser, rule)(listener)
}
