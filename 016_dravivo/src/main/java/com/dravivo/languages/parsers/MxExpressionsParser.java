/*
 * Parses a token stream into an expression tree for a component and collects syntax errors instead
 * of printing them. MxExpressionsParser only handles the top-level rule, the choice between a
 * primary expression and a dotted enumeration value, and enumeration values themselves. It
 * forwards every other rule to a delegate, MxExpressions_ExpressionsParser, which reads the same
 * token stream and shares the same RecognizerSharedState, so both parsers move through the input
 * together. Call mxExpression first: it stores the component that enumerationValue later reads.
 * Then read getRecognitionExceptions to learn whether the parse succeeded.
 */
package com.dravivo.languages.parsers;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.languages.expressions.EnumerationValueExpr;
import com.dravivo.languages.expressions.Expr;
import com.dravivo.languages.mxexpressions.MxExpression;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

@SuppressWarnings({"all"})
public class MxExpressionsParser extends MxParser
{
	// Each name sits at the index equal to its token type. For example, index 4 is "AND" and AND
	// is 4, and index 38 is "XAS_TOKEN". The first four entries occupy the reserved types 0 to 3,
	// so adding a token means keeping this array and the constants below in step.
	public static final String[] tokenNames = new String[] { "<invalid>", "<EOR>", "<DOWN>", "<UP>", "AND", "AT", "BOOLEAN", "COMMA", "CONSTANT", "DIGIT", "DIV", "DOT", "ELSE", "EMPTY", "EQ", "FLOAT", "GE", "GT", "IDENTIFIER", "IF", "INTEGER", "LE", "LETTER_OR_DIGIT_OR_UNDERSCORE", "LETTER_OR_UNDERSCORE", "LPAREN", "LT", "MINUS", "MOD", "MULT", "NE", "OR", "PATH_SEPARATOR", "PLUS", "RPAREN", "STRING", "THEN", "VARIABLE", "WHITESPACE", "XAS_TOKEN" };
	// LA(1) returns this value at the end of input, and mxExpression matches it to require that
	// the whole input was consumed.
	public static final int EOF = -1;
	public static final int AND = 4;
	public static final int AT = 5;
	public static final int BOOLEAN = 6;
	public static final int COMMA = 7;
	public static final int CONSTANT = 8;
	public static final int DIGIT = 9;
	public static final int DIV = 10;
	public static final int DOT = 11;
	public static final int ELSE = 12;
	public static final int EMPTY = 13;
	public static final int EQ = 14;
	public static final int FLOAT = 15;
	public static final int GE = 16;
	public static final int GT = 17;
	public static final int IDENTIFIER = 18;
	public static final int IF = 19;
	public static final int INTEGER = 20;
	public static final int LE = 21;
	public static final int LETTER_OR_DIGIT_OR_UNDERSCORE = 22;
	public static final int LETTER_OR_UNDERSCORE = 23;
	public static final int LPAREN = 24;
	public static final int LT = 25;
	public static final int MINUS = 26;
	public static final int MOD = 27;
	public static final int MULT = 28;
	public static final int NE = 29;
	public static final int OR = 30;
	public static final int PATH_SEPARATOR = 31;
	public static final int PLUS = 32;
	public static final int RPAREN = 33;
	public static final int STRING = 34;
	public static final int THEN = 35;
	public static final int VARIABLE = 36;
	public static final int WHITESPACE = 37;
	public static final int XAS_TOKEN = 38;

	// delegates
	public MxParser[] getDelegates()
	{
		// The array holds exactly one delegate, the parser created in the constructor.
		return new MxParser[] { gExpressionsParser };
	}

	// It is assigned in the constructor with this parser as its owner. Every rule method below
	// that is not written out here forwards to this object.
	public MxExpressions_ExpressionsParser gExpressionsParser;

	public MxExpressionsParser(final TokenStream input)
	{
		// A fresh shared state gives this parser and its delegate a new follow stack and new error
		// flags.
		this(input, new RecognizerSharedState());
	}

	public MxExpressionsParser(final TokenStream input, final RecognizerSharedState state)
	{
		super(input, state);
		// The delegate is built after super so that it receives the same input and state objects.
		// Sharing the state is what lets the pushFollow and state._fsp-- pairs in both classes
		// operate on one follow stack.
		gExpressionsParser = new MxExpressions_ExpressionsParser(input, state, this);
	}

	@Override
	public String[] getTokenNames()
	{
		return MxExpressionsParser.tokenNames;
	}

	@Override
	public String getGrammarFileName()
	{
		return "/home/jenkins/workspace/AppStudio3.0-Build/runtime/mxruntime/src/com/dravivo/languages/parsers/MxExpressions.g";
	}

	// Errors from reportError accumulate here. Nothing in this class removes entries, so reusing
	// one instance for several parses keeps earlier errors in the list.
	public List<RecognitionException>	recognitionExceptions	= new ArrayList<RecognitionException>();

	@Override
	public void reportError(final RecognitionException e)
	{
		// Overriding reportError replaces the ANTLR runtime's default error display, so errors are
		// recorded silently and the caller must inspect the list.
		recognitionExceptions.add(e);
	}

	public List<RecognitionException> getRecognitionExceptions()
	{
		// Returns the live list rather than a copy, so changes made by the caller affect the list
		// the parser keeps filling.
		return recognitionExceptions;
	}

	// This field is set only by mxExpression and read by enumerationValue. If enumerationValue
	// runs before mxExpression on this instance, it builds its result with a null component.
	LocalComponent	component;

	// Parses one full expression and wraps it with the given string, which is stored but not
	// parsed; the tokens come from the input stream. It returns null only if the exception is
	// raised before the wrapper is built.
	public final MxExpression mxExpression(final LocalComponent component1, final String string) throws RecognitionException
	{
		MxExpression mxExpression = null;
		component = component1;
		try
		{
			// pushFollow pushes the follow set before the rule call and state._fsp-- pops it
			// afterwards. The two must stay paired, or later error recovery uses the wrong
			// resynchronisation set.
			pushFollow(MxExpressionsParser.FOLLOW_expr_in_mxExpression89);
			final Expr result = expr(component);
			state._fsp--;

			// The wrapper is created before EOF is checked. With trailing input such as "1 2", the
			// EOF match fails and the error is recorded, but the method still returns a non-null
			// MxExpression, so callers must also check the error list.
			mxExpression = new MxExpression(result, string);
			match(input, MxExpressionsParser.EOF, MxExpressionsParser.FOLLOW_EOF_in_mxExpression96);
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return mxExpression;
	}

	public final Expr primaryExprHook() throws RecognitionException
	{
		// Chooses between the two alternatives with at most two tokens of lookahead. Any literal,
		// constant, empty, variable, XAS token or opening parenthesis selects the
		// primary-expression branch from the first token alone.
		Expr result = null;
		try
		{
			// an IDENTIFIER followed by LPAREN starts a primary expression, followed by DOT an enumeration value
			int alt1 = 2;
			switch (input.LA(1))
			{
			case INTEGER:
			case FLOAT:
			case STRING:
			case BOOLEAN:
			case CONSTANT:
			case EMPTY:
			case VARIABLE:
			case XAS_TOKEN:
			case LPAREN:
				alt1 = 1;
				break;
			case IDENTIFIER:
				switch (input.LA(2))
				{
				case LPAREN:
					alt1 = 1;
					break;
				case DOT:
					alt1 = 2;
					break;
				default:
					// The second token is consumed so that the exception records the token after
					// the identifier as the offending one. For example, "Foo + 1" reports the
					// PLUS. The finally block rewinds to the mark so the stream position is
					// unchanged when recovery starts.
					final int nvaeMark = input.mark();
					try
					{
						input.consume();
						final NoViableAltException nvae = new NoViableAltException("", 1, 2, input);
						throw nvae;
					}
					finally
					{
						input.rewind(nvaeMark);
					}
				}
				break;
			// EOF or any other first token leaves no alternative, and the exception is raised at
			// the first token's position.
			case EOF:
			default:
				final NoViableAltException nvae2 = new NoViableAltException("", 1, 0, input);
				throw nvae2;
			}
			switch (alt1)
			{
			case 1:
			{
				pushFollow(MxExpressionsParser.FOLLOW_primaryExpr_in_primaryExprHook114);
				final Expr primaryExpr = primaryExpr();
				state._fsp--;


				result = primaryExpr;
			}
			break;
			case 2:
			{
				pushFollow(MxExpressionsParser.FOLLOW_enumerationValue_in_primaryExprHook124);
				final enumerationValue_return enumerationValue = enumerationValue();
				state._fsp--;


				// The null guard matters when enumerationValue returns nothing. Its own catch
				// already recorded any error, so a failed enumeration yields a null result here
				// without a second report.
				result = enumerationValue != null ? enumerationValue.result : null;
			}
			break;
			}
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	// Besides the start and stop tokens inherited from ParserRuleReturnScope, it carries the built
	// expression, which stays null if matching fails.
	public static class enumerationValue_return extends ParserRuleReturnScope
	{
		public Expr	result;
	}

	// IDENTIFIER DOT IDENTIFIER DOT IDENTIFIER
	public final MxExpressionsParser.enumerationValue_return enumerationValue() throws RecognitionException
	{
		final MxExpressionsParser.enumerationValue_return retval = new MxExpressionsParser.enumerationValue_return();
		// The first token is captured before anything is consumed, so its line and column are
		// available for the expression.
		retval.start = input.LT(1);

		Token i1 = null;
		Token i2 = null;
		Token i3 = null;
		Token DOT4 = null;
		Token DOT5 = null;

		try
		{
			{
				// The five matches must succeed in order. The first one that fails throws straight
				// to the catch, skipping the construction below, so retval.result stays null.
				i1 = (Token) match(input, MxExpressionsParser.IDENTIFIER, MxExpressionsParser.FOLLOW_IDENTIFIER_in_enumerationValue145);
				DOT4 = (Token) match(input, MxExpressionsParser.DOT, MxExpressionsParser.FOLLOW_DOT_in_enumerationValue150);
				i2 = (Token) match(input, MxExpressionsParser.IDENTIFIER, MxExpressionsParser.FOLLOW_IDENTIFIER_in_enumerationValue155);
				DOT5 = (Token) match(input, MxExpressionsParser.DOT, MxExpressionsParser.FOLLOW_DOT_in_enumerationValue160);
				i3 = (Token) match(input, MxExpressionsParser.IDENTIFIER, MxExpressionsParser.FOLLOW_IDENTIFIER_in_enumerationValue166);

				// The name is rebuilt from the matched token texts. For example, "Mod.Colour.Red"
				// becomes the string "Mod.Colour.Red", positioned at the line and column of "Mod".
				// Any whitespace tokens that are not among the five matched tokens are not part of
				// the name.
				retval.result = new EnumerationValueExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), (i1 != null ? i1.getText() : null) + (DOT4 != null ? DOT4.getText() : null) + (i2 != null ? i2.getText() : null) + (DOT5 != null ? DOT5.getText() : null) + (i3 != null ? i3.getText() : null));
			}

			// LT(-1) is the last token consumed, so start and stop together bound the five matched
			// tokens.
			retval.stop = input.LT(-1);
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return retval;
	}

	// Runs the delegate's literal rule and returns the exact source text of its tokens, obtained
	// from input.toString over the rule's start and stop tokens. Each ignored_ method below
	// follows this same pattern for a different rule, and each returns null on failure after
	// recording the error.
	public final String ignored_literalExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_literalExpr_in_ignored_literalExpr191);
			final ParserRuleReturnScope literalExpr7 = literalExpr();
			state._fsp--;


			// For input "42", start and stop are the same token, so the result is "42". Whitespace
			// tokens that fall between start and stop are included in the text.
			result = literalExpr7 != null ? input.toString(literalExpr7.start, literalExpr7.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_xasTokenExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_xasTokenExpr_in_ignored_xasTokenExpr205);
			final ParserRuleReturnScope xasTokenExpr9 = xasTokenExpr();
			state._fsp--;


			// The text is taken from the token stream rather than rebuilt, so the original
			// spelling of the matched tokens is preserved.
			result = xasTokenExpr9 != null ? input.toString(xasTokenExpr9.start, xasTokenExpr9.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_equalityExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_equalityExpr_in_ignored_equalityExpr219);
			final ParserRuleReturnScope equalityExpr11 = equalityExpr();
			state._fsp--;


			// If the rule throws, the catch records the error and this method returns null; it
			// never rethrows.
			result = equalityExpr11 != null ? input.toString(equalityExpr11.start, equalityExpr11.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_constantExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_constantExpr_in_ignored_constantExpr233);
			final ParserRuleReturnScope constantExpr13 = constantExpr();
			state._fsp--;


			result = constantExpr13 != null ? input.toString(constantExpr13.start, constantExpr13.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_ifExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_ifExpr_in_ignored_ifExpr247);
			final ParserRuleReturnScope ifExpr15 = ifExpr();
			state._fsp--;


			// The returned text covers the whole matched conditional, from the first token of the
			// rule to the last.
			result = ifExpr15 != null ? input.toString(ifExpr15.start, ifExpr15.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_orExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_orExpr_in_ignored_orExpr261);
			final ParserRuleReturnScope orExpr17 = orExpr();
			state._fsp--;


			result = orExpr17 != null ? input.toString(orExpr17.start, orExpr17.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_andExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_andExpr_in_ignored_andExpr275);
			final ParserRuleReturnScope andExpr19 = andExpr();
			state._fsp--;


			result = andExpr19 != null ? input.toString(andExpr19.start, andExpr19.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_unaryExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_unaryExpr_in_ignored_unaryExpr289);
			final ParserRuleReturnScope unaryExpr21 = unaryExpr();
			state._fsp--;


			// Returns the source text of the unary rule's matched range, or null if the rule
			// threw.
			result = unaryExpr21 != null ? input.toString(unaryExpr21.start, unaryExpr21.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_functionCall() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_functionCall_in_ignored_functionCall303);
			final ParserRuleReturnScope functionCall23 = functionCall();
			state._fsp--;


			result = functionCall23 != null ? input.toString(functionCall23.start, functionCall23.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_multiplicativeExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_multiplicativeExpr_in_ignored_multiplicativeExpr317);
			final ParserRuleReturnScope multiplicativeExpr25 = multiplicativeExpr();
			state._fsp--;


			// If the delegate returns no scope, the null check turns that into a null string
			// rather than an exception.
			result = multiplicativeExpr25 != null ? input.toString(multiplicativeExpr25.start, multiplicativeExpr25.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_additiveExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_additiveExpr_in_ignored_additiveExpr331);
			final ParserRuleReturnScope additiveExpr27 = additiveExpr();
			state._fsp--;


			result = additiveExpr27 != null ? input.toString(additiveExpr27.start, additiveExpr27.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	public final String ignored_relationalExpr() throws RecognitionException
	{
		String result = null;
		try
		{
			pushFollow(MxExpressionsParser.FOLLOW_relationalExpr_in_ignored_relationalExpr345);
			final ParserRuleReturnScope relationalExpr29 = relationalExpr();
			state._fsp--;


			// Like the methods above, this discards the parsed tree and keeps only the matched
			// text.
			result = relationalExpr29 != null ? input.toString(relationalExpr29.start, relationalExpr29.stop) : null;
		}
		catch (final RecognitionException e)
		{
			reportError(e);
			recover(input, e);
		}
		return result;
	}

	// Passes the component argument straight to the delegate, independently of the field set in
	// mxExpression.
	public Expr expr(final LocalComponent component1) throws RecognitionException
	{
		return gExpressionsParser.expr(component1);
	}

	public Expr primaryExpr() throws RecognitionException
	{
		return gExpressionsParser.primaryExpr();
	}

	public MxExpressions_ExpressionsParser.andExpr_return andExpr() throws RecognitionException
	{
		return gExpressionsParser.andExpr();
	}

	// The forwarders from here on give the delegate's rules entry points on this class, so calls
	// made through this object and calls made inside the delegate reach the same rule
	// implementations.
	public Expr literalExprHook() throws RecognitionException
	{
		return gExpressionsParser.literalExprHook();
	}

	public String functionCallName() throws RecognitionException
	{
		return gExpressionsParser.functionCallName();
	}

	public MxExpressions_ExpressionsParser.member_return member() throws RecognitionException
	{
		return gExpressionsParser.member();
	}

	public MxExpressions_ExpressionsParser.multiplicativeExpr_return multiplicativeExpr() throws RecognitionException
	{
		return gExpressionsParser.multiplicativeExpr();
	}

	public MxExpressions_ExpressionsParser.literalExpr_return literalExpr() throws RecognitionException
	{
		return gExpressionsParser.literalExpr();
	}

	public Expr equalityExprHook() throws RecognitionException
	{
		return gExpressionsParser.equalityExprHook();
	}

	public String functionCallNameHook() throws RecognitionException
	{
		return gExpressionsParser.functionCallNameHook();
	}

	public MxExpressions_ExpressionsParser.equalityExpr_return equalityExpr() throws RecognitionException
	{
		return gExpressionsParser.equalityExpr();
	}

	public MxExpressions_ExpressionsParser.orExpr_return orExpr() throws RecognitionException
	{
		return gExpressionsParser.orExpr();
	}

	public MxExpressions_ExpressionsParser.functionCall_return functionCall() throws RecognitionException
	{
		return gExpressionsParser.functionCall();
	}

	public MxExpressions_ExpressionsParser.relationalExpr_return relationalExpr() throws RecognitionException
	{
		return gExpressionsParser.relationalExpr();
	}

	public MxExpressions_ExpressionsParser.additiveExpr_return additiveExpr() throws RecognitionException
	{
		return gExpressionsParser.additiveExpr();
	}

	public MxExpressions_ExpressionsParser.xasTokenExpr_return xasTokenExpr() throws RecognitionException
	{
		return gExpressionsParser.xasTokenExpr();
	}

	public MxExpressions_ExpressionsParser.constantExpr_return constantExpr() throws RecognitionException
	{
		return gExpressionsParser.constantExpr();
	}

	public MxExpressions_ExpressionsParser.ifExpr_return ifExpr() throws RecognitionException
	{
		return gExpressionsParser.ifExpr();
	}

	public MxExpressions_ExpressionsParser.variableReference_return variableReference() throws RecognitionException
	{
		return gExpressionsParser.variableReference();
	}

	public MxExpressions_ExpressionsParser.unaryExpr_return unaryExpr() throws RecognitionException
	{
		return gExpressionsParser.unaryExpr();
	}

	// These follow sets are passed to pushFollow and match. The runtime uses them during error
	// recovery to decide which tokens can legally come next.
	public static final BitSet	FOLLOW_expr_in_mxExpression89				= new BitSet(new long[] { 0x0000000000000000L });
	public static final BitSet	FOLLOW_EOF_in_mxExpression96				= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_primaryExpr_in_primaryExprHook114	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_enumerationValue_in_primaryExprHook124	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_IDENTIFIER_in_enumerationValue145	= new BitSet(new long[] { 0x0000000000000800L });
	public static final BitSet	FOLLOW_DOT_in_enumerationValue150			= new BitSet(new long[] { 0x0000000000040000L });
	public static final BitSet	FOLLOW_IDENTIFIER_in_enumerationValue155	= new BitSet(new long[] { 0x0000000000000800L });
	public static final BitSet	FOLLOW_DOT_in_enumerationValue160			= new BitSet(new long[] { 0x0000000000040000L });
	public static final BitSet	FOLLOW_IDENTIFIER_in_enumerationValue166	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_literalExpr_in_ignored_literalExpr191	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_xasTokenExpr_in_ignored_xasTokenExpr205	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_equalityExpr_in_ignored_equalityExpr219	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_constantExpr_in_ignored_constantExpr233	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_ifExpr_in_ignored_ifExpr247			= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_orExpr_in_ignored_orExpr261			= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_andExpr_in_ignored_andExpr275		= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_unaryExpr_in_ignored_unaryExpr289	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_functionCall_in_ignored_functionCall303	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_multiplicativeExpr_in_ignored_multiplicativeExpr317	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_additiveExpr_in_ignored_additiveExpr331	= new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet	FOLLOW_relationalExpr_in_ignored_relationalExpr345	= new BitSet(new long[] { 0x0000000000000002L });

}
