/*
 * Parses MxPath token streams into query and constraint trees. mxPathQuery accepts either an
 * aggregate call wrapped around an absolute path or a bare absolute path. mxPathConstraint accepts
 * one or more bracketed predicates. Both descend through absolutePath, path, identifier and
 * predicate. Predicate bodies and the shared expression rules go to a companion
 * MxPath_ExpressionsParser built on the same token stream and recognizer state, so both parsers
 * advance one input position and one follow stack. Each rule with its own body here catches
 * RecognitionException, records it in recognitionExceptions and resynchronizes, returning null or
 * a partial result instead of throwing it.
 */
package com.dravivo.languages.parsers;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.languages.expressions.Expr;
import com.dravivo.languages.expressions.LiteralExpr;
import com.dravivo.languages.mxpath.ast.MxPathConstraint;
import com.dravivo.languages.mxpath.ast.MxPathQuery;
import com.dravivo.languages.mxpath.ast.PathExpr;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class MxPathParser extends MxParser {
	public static final String[] tokenNames = new String[] { "<invalid>",
			"<EOR>", "<DOWN>", "<UP>", "AND", "AT", "BOOLEAN", "COMMA",
			"CONSTANT", "DIGIT", "DIV", "DOT", "DOUBLE_QUOTED_STRING", "ELSE",
			"EMPTY", "EQ", "FLOAT", "GE", "GT", "HYPHEN_IDENTIFIER",
			"IDENTIFIER", "IF", "INTEGER", "LE", "LETTER_OR_DIGIT_OR_UNDERSCORE",
			"LETTER_OR_UNDERSCORE", "LPAREN", "LT", "MINUS", "MOD", "MULT",
			"NE", "OR", "PATH_SEPARATOR", "PLUS", "RPAREN", "STRING", "THEN",
			"VARIABLE", "WHITESPACE", "XAS_TOKEN", "'//'", "'@ID'", "'['",
			"']'" };
	/**
	 * The rules match -1 literally where they require that the whole input has been consumed.
	 */
	public static final int EOF = -1;
	/**
	 * T__41 to T__44 name the four literal tokens listed at the end of tokenNames.
	 */
	public static final int T__41 = 41;
	public static final int T__42 = 42;
	public static final int T__43 = 43;
	public static final int T__44 = 44;
	public static final int AND = 4;
	public static final int AT = 5;
	public static final int BOOLEAN = 6;
	public static final int COMMA = 7;
	public static final int CONSTANT = 8;
	public static final int DIGIT = 9;
	public static final int DIV = 10;
	public static final int DOT = 11;
	public static final int DOUBLE_QUOTED_STRING = 12;
	public static final int ELSE = 13;
	public static final int EMPTY = 14;
	public static final int EQ = 15;
	public static final int FLOAT = 16;
	public static final int GE = 17;
	public static final int GT = 18;
	public static final int HYPHEN_IDENTIFIER = 19;
	public static final int IDENTIFIER = 20;
	public static final int IF = 21;
	public static final int INTEGER = 22;
	public static final int LE = 23;
	public static final int LETTER_OR_DIGIT_OR_UNDERSCORE = 24;
	public static final int LETTER_OR_UNDERSCORE = 25;
	public static final int LPAREN = 26;
	public static final int LT = 27;
	public static final int MINUS = 28;
	public static final int MOD = 29;
	public static final int MULT = 30;
	public static final int NE = 31;
	public static final int OR = 32;
	public static final int PATH_SEPARATOR = 33;
	public static final int PLUS = 34;
	public static final int RPAREN = 35;
	public static final int STRING = 36;
	public static final int THEN = 37;
	public static final int VARIABLE = 38;
	public static final int WHITESPACE = 39;
	public static final int XAS_TOKEN = 40;
	/**
	 * Set in the constructor with the same input and state as this parser; the forwarding methods
	 * near the end hand their calls to it.
	 */
	public MxPath_ExpressionsParser gExpressionsParser;

	/**
	 * Builds a new array on each call, holding only the expression parser.
	 */
	public MxParser[] getDelegates() {
		return new MxParser[] { gExpressionsParser };
	}

	public MxPathParser(TokenStream input) {
		// A new shared state means this parser and its delegate both start with an empty follow
		// stack.
		this(input, new RecognizerSharedState());
	}

	public MxPathParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);
		// The delegate receives the same stream and state, so tokens it consumes and follow sets
		// it pushes are visible to this parser's rules too.
		gExpressionsParser = new MxPath_ExpressionsParser(input, state, this);
	}

	/**
	 * Lets error reporting turn token types into the names listed in tokenNames.
	 */
	public String[] getTokenNames() {
		return tokenNames;
	}

	public String getGrammarFileName() {
		return "/home/jenkins/workspace/AppStudio3.0-Build/runtime/mxruntime/src/com/dravivo/languages/parsers/MxPath.g";
	}

	/**
	 * Collects every error passed to reportError. Nothing here clears it, so errors from several
	 * parse calls on one instance accumulate.
	 */
	public List<RecognitionException> recognitionExceptions = new ArrayList<RecognitionException>();
	/**
	 * Only mxPathQuery sets this, and only predicate reads it. mxPathConstraint does not set it,
	 * so a constraint parse uses whatever component the last query stored, or null on a new
	 * parser.
	 */
	LocalComponent component;

	/**
	 * Only stores the error and does nothing further, so a caller can inspect every failure after
	 * the parse returns; parsing itself continues through recover.
	 */
	public void reportError(RecognitionException e) {
		this.recognitionExceptions.add(e);
	}

	/**
	 * Returns the live list rather than a snapshot, so later parses on the same instance add to
	 * what a caller already holds.
	 */
	@Override
	public List<RecognitionException> getRecognitionExceptions() {
		return this.recognitionExceptions;
	}

	// $ANTLR start "mxPathQuery"
	// mxPathQuery[LocalComponent component, String expression] returns
	// [MxPathQuery result] : ( aggregateFunction LPAREN absolutePath RPAREN
	// EOF | absolutePath EOF );
	public final MxPathQuery mxPathQuery(LocalComponent component,
			String expression) throws RecognitionException {
		// Stays null if the first token fits neither alternative or any later step fails, because
		// the catch falls through to return whatever has been assigned.
		MxPathQuery result = null;

		PathExpr absolutePath2 = null;
		PathExpr absolutePath4 = null;

		AggregateFunction aggregateFunction1 = null;

		// This must happen before any predicate is parsed, because predicate reads this field
		// instead of taking a parameter.
		this.component = component;

		try {
			// ( aggregateFunction LPAREN absolutePath RPAREN EOF |
			// absolutePath EOF )
			int alt1 = 2;
			// One token of lookahead picks the branch: IDENTIFIER starts an aggregate name, and
			// '//' (T__41) starts a bare path. Any other token raises NoViableAltException, which
			// the catch records, leaving result null.
			switch (this.input.LA(1)) {
			case IDENTIFIER: {
				alt1 = 1;
			}
				break;
			case T__41: {
				alt1 = 2;
			}
				break;
			default:
				NoViableAltException nvae = new NoViableAltException("", 1, 0,
						this.input);

				throw nvae;
			}
			switch (alt1) {
			case 1:
				// aggregateFunction LPAREN absolutePath RPAREN EOF
			{
				// pushFollow records which tokens may follow this subrule so recovery knows where
				// to resume. The _fsp-- after each subrule pops that entry, keeping the follow
				// stack balanced for the next call.
				this.pushFollow(FOLLOW_aggregateFunction_in_mxPathQuery85);
				aggregateFunction1 = aggregateFunction();

				this.state._fsp--;

				// 26 is LPAREN. An unknown aggregate name has already escaped as
				// DravivoRuntimeException before this point.
				match(this.input, 26, FOLLOW_LPAREN_in_mxPathQuery87);

				this.pushFollow(FOLLOW_absolutePath_in_mxPathQuery93);
				absolutePath2 = absolutePath();

				this.state._fsp--;

				// 35 is RPAREN. The following -1 demands end of input, so any tokens after the
				// closing parenthesis are reported as an error.
				match(this.input, 35, FOLLOW_RPAREN_in_mxPathQuery95);

				match(this.input, -1, FOLLOW_EOF_in_mxPathQuery97);

				// For example, IDENTIFIER(count) LPAREN '//' IDENTIFIER(A) RPAREN EOF yields a
				// query holding COUNT over the path "A".
				result = new MxPathQuery(aggregateFunction1, absolutePath2);
			}
				break;
			case 2:
				// absolutePath EOF
			{
				this.pushFollow(FOLLOW_absolutePath_in_mxPathQuery111);
				absolutePath4 = absolutePath();

				this.state._fsp--;

				// Requires end of input. For example, '//' IDENTIFIER(A) EOF yields a query with
				// path "A" and no aggregate.
				match(this.input, -1, FOLLOW_EOF_in_mxPathQuery113);

				result = new MxPathQuery(absolutePath4);
			}
				break;

			}
		} catch (RecognitionException re) {
			reportError(re);
			// recover skips tokens until it finds one in the follow sets on the stack, then the
			// method returns the current result.
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "mxPathQuery"

	// $ANTLR start "mxPathConstraint"
	// mxPathConstraint : ( predicate )+ EOF ;
	public final MxPathConstraint mxPathConstraint(String expression)
			throws RecognitionException {
		MxPathConstraint result = null;

		Expr predicate5 = null;

		try {
			// The constraint is created before the loop, so a failure partway through returns the
			// predicates collected so far rather than null.
			result = new MxPathConstraint();

			// ( predicate )+ EOF
			{
				// Counts the predicates read, which tells the exit branch whether the one-or-more
				// rule is satisfied.
				int cnt2 = 0;
				loop2: while (true) {
					int alt2 = 2;
					int LA2_0 = this.input.LA(1);
					// 43 is '['. Any other token ends the repetition.
					if (LA2_0 == 43) {
						alt2 = 1;
					}

					switch (alt2) {
					case 1:
						// predicate
					{
						this.pushFollow(FOLLOW_predicate_in_mxPathConstraint156);
						predicate5 = predicate();

						this.state._fsp--;

						result.addExpression(predicate5);
					}
						break;

					default:
						// After at least one predicate, the loop ends normally. With none,
						// EarlyExitException goes to the catch, and an empty constraint is
						// returned.
						if (cnt2 >= 1) {
							break loop2;
						}
						EarlyExitException eee = new EarlyExitException(2,
								this.input);

						throw eee;
					}
					cnt2++;
				}

				// Requires end of input, so tokens left after the last ']' are reported.
				match(this.input, -1, FOLLOW_EOF_in_mxPathConstraint173);
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "mxPathConstraint"

	// $ANTLR start "aggregateFunction"
	// aggregateFunction returns [AggregateFunction result] : IDENTIFIER ;
	public final AggregateFunction aggregateFunction() throws RecognitionException {
		AggregateFunction result = null;

		Token IDENTIFIER6 = null;

		try {
			// IDENTIFIER
			{
				// 20 is IDENTIFIER. On a mismatch, match throws and the name checks are skipped,
				// so result stays null.
				IDENTIFIER6 = (Token) match(this.input, 20,
						FOLLOW_IDENTIFIER_in_aggregateFunction195);

				// The comparisons ignore case, so "count", "COUNT" and "Count" all give COUNT.
				if ((IDENTIFIER6 != null ? IDENTIFIER6.getText() : null)
						.equalsIgnoreCase("count")) {
					result = AggregateFunction.COUNT;
				} else if ((IDENTIFIER6 != null ? IDENTIFIER6.getText() : null)
						.equalsIgnoreCase("avg")) {
					result = AggregateFunction.AVG;
				} else if ((IDENTIFIER6 != null ? IDENTIFIER6.getText() : null)
						.equalsIgnoreCase("min")) {
					result = AggregateFunction.MIN;
				} else if ((IDENTIFIER6 != null ? IDENTIFIER6.getText() : null)
						.equalsIgnoreCase("max")) {
					result = AggregateFunction.MAX;
				} else if ((IDENTIFIER6 != null ? IDENTIFIER6.getText() : null)
						.equalsIgnoreCase("sum")) {
					result = AggregateFunction.SUM;
				} else {
					// An unknown name is reported with a DravivoRuntimeException, not a
					// RecognitionException. It is therefore not collected in recognitionExceptions
					// and escapes the catch block below to the caller.
					throw new DravivoRuntimeException(
							"Unsupported aggregate function '"
									+ (IDENTIFIER6 != null ? IDENTIFIER6
											.getText() : null) + "'");
				}
			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "aggregateFunction"

	// $ANTLR start "absolutePath"
	// absolutePath returns [PathExpr result] : '//' path ;
	public final PathExpr absolutePath() throws RecognitionException {
		PathExpr result = null;

		path_return path7 = null;

		try {
			// '//' path
			{
				// 41 is '//'. A path that lacks it fails here, and result stays null.
				match(this.input, 41, FOLLOW_41_in_absolutePath220);

				this.pushFollow(FOLLOW_path_in_absolutePath222);
				path7 = path();

				this.state._fsp--;

				// Unwraps the PathExpr from path's return scope; this is null when no scope came
				// back.
				result = path7 != null ? path7.result : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "absolutePath"

	public static class path_return extends ParserRuleReturnScope {
		public PathExpr result;
	}

	// $ANTLR start "path"
	// path returns [PathExpr result] : field1= identifier ( DOT fieldN=
	// identifier )* ( predicate )* ( PATH_SEPARATOR subpath= path )? ;
	public final path_return path() throws RecognitionException {
		path_return retval = new path_return();
		// Captured before any token is consumed, so the PathExpr's line and column are those of
		// the first identifier.
		retval.start = this.input.LT(1);

		String field1 = null;

		String fieldN = null;

		path_return path8 = null;

		Expr predicate9 = null;

		try {
			// field1= identifier ( DOT fieldN= identifier )* ( predicate )*
			// ( PATH_SEPARATOR subpath= path )?
			{
				this.pushFollow(FOLLOW_identifier_in_path255);
				field1 = identifier();

				this.state._fsp--;

				// Accumulates the dotted member name, starting with the first identifier's text.
				StringBuilder sb = new StringBuilder(String.valueOf(field1));

				loop3: while (true) {
					int alt3 = 2;
					int LA3_0 = this.input.LA(1);
					// 11 is DOT. Each DOT and identifier pair appends one segment: for example,
					// IDENTIFIER(A) DOT IDENTIFIER(B) DOT IDENTIFIER(C) builds "A.B.C".
					if (LA3_0 == 11) {
						alt3 = 1;
					}

					switch (alt3) {
					case 1:
						// DOT fieldN= identifier
					{
						match(this.input, 11, FOLLOW_DOT_in_path268);

						this.pushFollow(FOLLOW_identifier_in_path274);
						fieldN = identifier();

						this.state._fsp--;

						sb.append(".").append(fieldN);
					}
						break;

					default:
						break loop3;
					}
				}

				// The PathExpr is created after the complete dotted name but before any predicate,
				// so the predicates that follow attach to this step and not to a subpath.
				retval.result = new PathExpr(retval.start.getLine(),
						retval.start.getCharPositionInLine(), sb.toString());

				loop4: while (true) {
					int alt4 = 2;
					int LA4_0 = this.input.LA(1);
					// 43 is '['. Predicates are added in source order, so A[x][y] adds x and then
					// y.
					if (LA4_0 == 43) {
						alt4 = 1;
					}

					switch (alt4) {
					case 1:
						// predicate
					{
						this.pushFollow(FOLLOW_predicate_in_path299);
						predicate9 = predicate();

						this.state._fsp--;

						retval.result.addExpression(predicate9);
					}
						break;

					default:
						break loop4;
					}
				}

				int alt5 = 2;
				int LA5_0 = this.input.LA(1);
				// 33 is PATH_SEPARATOR. With it, the rest is parsed recursively as a nested path
				// stored as the subpath, so A/B/C nests C inside B inside A.
				if (LA5_0 == 33) {
					alt5 = 1;
				}

				switch (alt5) {
				case 1:
					// PATH_SEPARATOR subpath= path
				{
					match(this.input, 33, FOLLOW_PATH_SEPARATOR_in_path328);

					this.pushFollow(FOLLOW_path_in_path334);
					path8 = path();

					this.state._fsp--;

					retval.result.setSubpath(path8 != null ? path8.result
							: null);
				}
					break;

				}

			}

			// The last consumed token; start and stop together span exactly this path's tokens.
			retval.stop = this.input.LT(-1);

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return retval;
	}

	// $ANTLR end "path"

	// $ANTLR start "identifier"
	// identifier returns [String result] : IDENTIFIER ;
	public final String identifier() throws RecognitionException {
		String result = null;

		Token IDENTIFIER10 = null;

		try {
			// IDENTIFIER
			{
				IDENTIFIER10 = (Token) match(this.input, 20,
						FOLLOW_IDENTIFIER_in_identifier368);

				// Returns the token's text unchanged, with no case folding.
				result = IDENTIFIER10 != null ? IDENTIFIER10.getText() : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "identifier"

	// $ANTLR start "predicate"
	// predicate returns [Expr result] : '[' expr[this.component] ']' ;
	public final Expr predicate() throws RecognitionException {
		Expr result = null;

		Expr expr11 = null;

		try {
			// '[' expr[this.component] ']'
			{
				// 43 is '[' and 44 is ']'; they enclose a single expression.
				match(this.input, 43, FOLLOW_43_in_predicate392);

				this.pushFollow(FOLLOW_expr_in_predicate399);
				// Passes the component stored by mxPathQuery into expression parsing, because
				// predicate has no parameter of its own.
				expr11 = expr(this.component);

				this.state._fsp--;

				match(this.input, 44, FOLLOW_44_in_predicate406);

				result = expr11;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "predicate"

	public static class primaryExprHook_return extends ParserRuleReturnScope {
		public Expr result;
	}

	// $ANTLR start "primaryExprHook"
	// primaryExprHook returns [Expr result] : ( path | primaryExpr | '@ID' );
	public final primaryExprHook_return primaryExprHook() throws RecognitionException {
		primaryExprHook_return retval = new primaryExprHook_return();
		retval.start = this.input.LT(1);

		path_return path12 = null;

		Expr primaryExpr13 = null;

		try {
			// ( path | primaryExpr | '@ID' )
			int alt6 = 3;
			// The first token picks among path, primaryExpr and '@ID'. An IDENTIFIER also needs
			// the second token to decide.
			switch (this.input.LA(1)) {
			case IDENTIFIER: {
				// an identifier followed by LPAREN is a function call,
				// otherwise it starts a path
				switch (this.input.LA(2)) {
				// These tokens can follow a path inside an expression, including end of input, '['
				// (43), ']' (44) and PATH_SEPARATOR, and they select the path branch. For example,
				// IDENTIFIER EQ picks path, while IDENTIFIER LPAREN picks primaryExpr.
				case -1:
				case AND:
				case THEN:
				case ELSE:
				case OR:
				case COMMA:
				case DOT:
				case EQ:
				case NE:
				case LT:
				case LE:
				case GT:
				case GE:
				case PLUS:
				case MINUS:
				case MULT:
				case DIV:
				case MOD:
				case PATH_SEPARATOR:
				case RPAREN:
				case 43:
				case 44: {
					alt6 = 1;
				}
					break;
				case LPAREN: {
					alt6 = 2;
				}
					break;
				default:
					// Marks the stream and consumes the identifier so the exception is built at
					// the unexpected second token. The finally block then rewinds, so the catch
					// below recovers from the identifier's position.
					int nvaeMark = this.input.mark();
					try {
						this.input.consume();
						NoViableAltException nvae = new NoViableAltException(
								"", 6, 1, this.input);

						throw nvae;
					} finally {
						this.input.rewind(nvaeMark);
					}
				}

			}
				break;
			// Literals, variables, constants, XAS tokens, hyphenated names and parenthesized
			// expressions all go to the delegate's primaryExpr.
			case BOOLEAN:
			case HYPHEN_IDENTIFIER:
			case CONSTANT:
			case DOUBLE_QUOTED_STRING:
			case EMPTY:
			case FLOAT:
			case INTEGER:
			case LPAREN:
			case STRING:
			case VARIABLE:
			case XAS_TOKEN: {
				alt6 = 2;
			}
				break;
			// 42 is '@ID'. It becomes a path named "ID" at the token's line and column.
			case 42: {
				alt6 = 3;
			}
				break;
			default:
				NoViableAltException nvae = new NoViableAltException("", 6, 0,
						this.input);

				throw nvae;
			}
			switch (alt6) {
			case 1:
				// path
			{
				this.pushFollow(FOLLOW_path_in_primaryExprHook430);
				path12 = path();

				this.state._fsp--;

				// Only the PathExpr is kept; the nested path's own start and stop tokens are
				// dropped.
				retval.result = path12 != null ? path12.result : null;
			}
				break;
			case 2:
				// primaryExpr
			{
				this.pushFollow(FOLLOW_primaryExpr_in_primaryExprHook439);
				primaryExpr13 = primaryExpr();

				this.state._fsp--;

				retval.result = primaryExpr13;
			}
				break;
			case 3:
				// '@ID'
			{
				match(this.input, 42, FOLLOW_42_in_primaryExprHook448);

				retval.result = new PathExpr(retval.start.getLine(),
						retval.start.getCharPositionInLine(), "ID");
			}
				break;

			}
			retval.stop = this.input.LT(-1);

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return retval;
	}

	// $ANTLR end "primaryExprHook"

	public static class literalExprHook_return extends ParserRuleReturnScope {
		public Expr result;
	}

	// $ANTLR start "literalExprHook"
	// literalExprHook returns [Expr result] : ( literalExpr |
	// DOUBLE_QUOTED_STRING );
	public final literalExprHook_return literalExprHook() throws RecognitionException {
		literalExprHook_return retval = new literalExprHook_return();
		retval.start = this.input.LT(1);

		MxPath_ExpressionsParser.literalExpr_return literalExpr14 = null;

		Token DOUBLE_QUOTED_STRING15 = null;

		try {
			// ( literalExpr | DOUBLE_QUOTED_STRING )
			int alt7 = 2;
			int LA7_0 = this.input.LA(1);
			// These five token types go to the delegate's literalExpr; double-quoted strings are
			// converted here instead.
			if (LA7_0 == BOOLEAN || LA7_0 == EMPTY || LA7_0 == FLOAT
					|| LA7_0 == INTEGER || LA7_0 == STRING) {
				alt7 = 1;
			} else if (LA7_0 == DOUBLE_QUOTED_STRING) {
				alt7 = 2;
			} else {
				NoViableAltException nvae = new NoViableAltException("", 7, 0,
						this.input);

				throw nvae;
			}

			switch (alt7) {
			case 1:
				// literalExpr
			{
				this.pushFollow(FOLLOW_literalExpr_in_literalExprHook467);
				literalExpr14 = literalExpr();

				this.state._fsp--;

				retval.result = literalExpr14 != null ? literalExpr14.result
						: null;
			}
				break;
			case 2:
				// DOUBLE_QUOTED_STRING: strip the quotes and unescape doubled
				// quotes
			{
				// 12 is DOUBLE_QUOTED_STRING.
				DOUBLE_QUOTED_STRING15 = (Token) match(this.input, 12,
						FOLLOW_DOUBLE_QUOTED_STRING_in_literalExprHook475);

				// Removes the first and last character, then turns each doubled quote into a
				// single one. For example, the token text "a""b" becomes a"b.
				retval.result = new LiteralExpr(retval.start.getLine(),
						retval.start.getCharPositionInLine(),
										(DOUBLE_QUOTED_STRING15 != null ? DOUBLE_QUOTED_STRING15
												.getText() : null)
												.substring(
														1,
														(DOUBLE_QUOTED_STRING15 != null ? DOUBLE_QUOTED_STRING15
																.getText() : null)
																.length() - 1)
																.replaceAll("\"\"", "\""));
			}
				break;

			}
			retval.stop = this.input.LT(-1);

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return retval;
	}

	// $ANTLR end "literalExprHook"

	// $ANTLR start "functionCallNameHook"
	// functionCallNameHook returns [String result] : ( BOOLEAN |
	// HYPHEN_IDENTIFIER | IDENTIFIER );
	public final String functionCallNameHook() throws RecognitionException {
		String result = null;

		Token set16 = null;

		try {
			// ( BOOLEAN | HYPHEN_IDENTIFIER | IDENTIFIER )
			{
				// The token is captured before it is consumed, so its text is still available
				// after the check.
				set16 = this.input.LT(1);
				// Accepts type 6 (BOOLEAN) and the range 19 to 20 (HYPHEN_IDENTIFIER, IDENTIFIER).
				// For example, type 20 passes, while type 22 (INTEGER) falls outside both tests
				// and raises MismatchedSetException.
				if (this.input.LA(1) != 6
						&& (this.input.LA(1) < 19 || this.input.LA(1) > 20)) {
					MismatchedSetException mse = new MismatchedSetException(
							null, this.input);
					throw mse;
				}
				this.input.consume();

				// Clears the shared recovery flag after a successful match, as a single-token
				// match does.
				this.state.errorRecovery = false;

				result = set16 != null ? set16.getText() : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "functionCallNameHook"

	// $ANTLR start "ignored_literalExpr"
	// ignored_literalExpr : literalExpr ;
	public final String ignored_literalExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope literalExpr17 = null;

		try {
			// literalExpr
			{
				this.pushFollow(FOLLOW_literalExpr_in_ignored_literalExpr571);
				literalExpr17 = literalExpr();

				this.state._fsp--;

				// Returns the source text from literalExpr's start token to its stop token, not
				// the expression object it built.
				result = literalExpr17 != null ? this.input.toString(
						literalExpr17.start,
						literalExpr17.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_literalExpr"

	// $ANTLR start "ignored_xasTokenExpr"
	// ignored_xasTokenExpr : xasTokenExpr ;
	public final String ignored_xasTokenExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope xasTokenExpr18 = null;

		try {
			// xasTokenExpr
			{
				this.pushFollow(FOLLOW_xasTokenExpr_in_ignored_xasTokenExpr585);
				xasTokenExpr18 = xasTokenExpr();

				this.state._fsp--;

				// As in the other ignored rules, the result is the raw token text the xasTokenExpr
				// rule spanned.
				result = xasTokenExpr18 != null ? this.input.toString(
						xasTokenExpr18.start,
						xasTokenExpr18.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_xasTokenExpr"

	// $ANTLR start "ignored_equalityExpr"
	// ignored_equalityExpr : equalityExpr ;
	public final String ignored_equalityExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope equalityExpr19 = null;

		try {
			// equalityExpr
			{
				this.pushFollow(FOLLOW_equalityExpr_in_ignored_equalityExpr599);
				equalityExpr19 = equalityExpr();

				this.state._fsp--;

				// The text runs from the first to the last token of the whole equality expression,
				// operators included.
				result = equalityExpr19 != null ? this.input.toString(
						equalityExpr19.start,
						equalityExpr19.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_equalityExpr"

	// $ANTLR start "ignored_constantExpr"
	// ignored_constantExpr : constantExpr ;
	public final String ignored_constantExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope constantExpr20 = null;

		try {
			// constantExpr
			{
				this.pushFollow(FOLLOW_constantExpr_in_ignored_constantExpr613);
				constantExpr20 = constantExpr();

				this.state._fsp--;

				// Returns the constant expression's source text, taken from the shared token
				// stream.
				result = constantExpr20 != null ? this.input.toString(
						constantExpr20.start,
						constantExpr20.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_constantExpr"

	// $ANTLR start "ignored_ifExpr"
	// ignored_ifExpr : ifExpr ;
	public final String ignored_ifExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope ifExpr21 = null;

		try {
			// ifExpr
			{
				this.pushFollow(FOLLOW_ifExpr_in_ignored_ifExpr627);
				ifExpr21 = ifExpr();

				this.state._fsp--;

				// Returns the complete if-expression text, covering every token between its start
				// and stop tokens.
				result = ifExpr21 != null ? this.input.toString(
						ifExpr21.start,
						ifExpr21.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_ifExpr"

	// $ANTLR start "ignored_orExpr"
	// ignored_orExpr : orExpr ;
	public final String ignored_orExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope orExpr22 = null;

		try {
			// orExpr
			{
				this.pushFollow(FOLLOW_orExpr_in_ignored_orExpr641);
				orExpr22 = orExpr();

				this.state._fsp--;

				// The or-expression's full token span is rendered back to text.
				result = orExpr22 != null ? this.input.toString(
						orExpr22.start,
						orExpr22.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_orExpr"

	// $ANTLR start "ignored_andExpr"
	// ignored_andExpr : andExpr ;
	public final String ignored_andExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope andExpr23 = null;

		try {
			// andExpr
			{
				this.pushFollow(FOLLOW_andExpr_in_ignored_andExpr655);
				andExpr23 = andExpr();

				this.state._fsp--;

				// Returns the and-expression as its original token text.
				result = andExpr23 != null ? this.input.toString(
						andExpr23.start,
						andExpr23.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_andExpr"

	// $ANTLR start "ignored_unaryExpr"
	// ignored_unaryExpr : unaryExpr ;
	public final String ignored_unaryExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope unaryExpr24 = null;

		try {
			// unaryExpr
			{
				this.pushFollow(FOLLOW_unaryExpr_in_ignored_unaryExpr669);
				unaryExpr24 = unaryExpr();

				this.state._fsp--;

				// Returns the unary expression's source text, including any leading operator
				// tokens.
				result = unaryExpr24 != null ? this.input.toString(
						unaryExpr24.start,
						unaryExpr24.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_unaryExpr"

	// $ANTLR start "ignored_functionCall"
	// ignored_functionCall : functionCall ;
	public final String ignored_functionCall() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope functionCall25 = null;

		try {
			// functionCall
			{
				this.pushFollow(FOLLOW_functionCall_in_ignored_functionCall683);
				functionCall25 = functionCall();

				this.state._fsp--;

				// Returns the function call's text, from its name through the closing parenthesis
				// it consumed.
				result = functionCall25 != null ? this.input.toString(
						functionCall25.start,
						functionCall25.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_functionCall"

	// $ANTLR start "ignored_multiplicativeExpr"
	// ignored_multiplicativeExpr : multiplicativeExpr ;
	public final String ignored_multiplicativeExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope multiplicativeExpr26 = null;

		try {
			// multiplicativeExpr
			{
				this.pushFollow(FOLLOW_multiplicativeExpr_in_ignored_multiplicativeExpr697);
				multiplicativeExpr26 = multiplicativeExpr();

				this.state._fsp--;

				// Returns the multiplicative expression's token text.
				result = multiplicativeExpr26 != null ? this.input.toString(
						multiplicativeExpr26.start,
						multiplicativeExpr26.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_multiplicativeExpr"

	// $ANTLR start "ignored_additiveExpr"
	// ignored_additiveExpr : additiveExpr ;
	public final String ignored_additiveExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope additiveExpr27 = null;

		try {
			// additiveExpr
			{
				this.pushFollow(FOLLOW_additiveExpr_in_ignored_additiveExpr711);
				additiveExpr27 = additiveExpr();

				this.state._fsp--;

				// Returns the additive expression's token text.
				result = additiveExpr27 != null ? this.input.toString(
						additiveExpr27.start,
						additiveExpr27.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_additiveExpr"

	// $ANTLR start "ignored_relationalExpr"
	// ignored_relationalExpr : relationalExpr ;
	public final String ignored_relationalExpr() throws RecognitionException {
		String result = null;

		ParserRuleReturnScope relationalExpr28 = null;

		try {
			// relationalExpr
			{
				this.pushFollow(FOLLOW_relationalExpr_in_ignored_relationalExpr725);
				relationalExpr28 = relationalExpr();

				this.state._fsp--;

				// Returns the relational expression's token text.
				result = relationalExpr28 != null ? this.input.toString(
						relationalExpr28.start,
						relationalExpr28.stop) : null;
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(this.input, re);
		} finally {
		}
		return result;
	}

	// $ANTLR end "ignored_relationalExpr"

	public MxPath_ExpressionsParser.orExpr_return orExpr()
			throws RecognitionException {
		// Each forwarding method returns exactly what the delegate returns. No catch is added
		// here, so any exception it throws passes straight to the caller.
		return this.gExpressionsParser.orExpr();
	}

	public MxPath_ExpressionsParser.constantExpr_return constantExpr()
			throws RecognitionException {
		return this.gExpressionsParser.constantExpr();
	}

	public MxPath_ExpressionsParser.andExpr_return andExpr()
			throws RecognitionException {
		return this.gExpressionsParser.andExpr();
	}

	public MxPath_ExpressionsParser.unaryExpr_return unaryExpr()
			throws RecognitionException {
		return this.gExpressionsParser.unaryExpr();
	}

	/**
	 * Forwards to the delegate's equality hook, which returns a bare Expr rather than a return
	 * scope.
	 */
	public Expr equalityExprHook() throws RecognitionException {
		return this.gExpressionsParser.equalityExprHook();
	}

	public MxPath_ExpressionsParser.ifExpr_return ifExpr()
			throws RecognitionException {
		return this.gExpressionsParser.ifExpr();
	}

	public MxPath_ExpressionsParser.additiveExpr_return additiveExpr()
			throws RecognitionException {
		return this.gExpressionsParser.additiveExpr();
	}

	public MxPath_ExpressionsParser.variableReference_return variableReference()
			throws RecognitionException {
		return this.gExpressionsParser.variableReference();
	}

	public MxPath_ExpressionsParser.xasTokenExpr_return xasTokenExpr()
			throws RecognitionException {
		return this.gExpressionsParser.xasTokenExpr();
	}

	public Expr expr(LocalComponent component) throws RecognitionException {
		// The component comes from predicate, which passes the field set by mxPathQuery.
		return this.gExpressionsParser.expr(component);
	}

	public MxPath_ExpressionsParser.member_return member()
			throws RecognitionException {
		return this.gExpressionsParser.member();
	}

	public MxPath_ExpressionsParser.equalityExpr_return equalityExpr()
			throws RecognitionException {
		return this.gExpressionsParser.equalityExpr();
	}

	public MxPath_ExpressionsParser.literalExpr_return literalExpr()
			throws RecognitionException {
		return this.gExpressionsParser.literalExpr();
	}

	public MxPath_ExpressionsParser.functionCall_return functionCall()
			throws RecognitionException {
		return this.gExpressionsParser.functionCall();
	}

	public Expr primaryExpr() throws RecognitionException {
		return this.gExpressionsParser.primaryExpr();
	}

	public String functionCallName() throws RecognitionException {
		return this.gExpressionsParser.functionCallName();
	}

	public MxPath_ExpressionsParser.multiplicativeExpr_return multiplicativeExpr()
			throws RecognitionException {
		return this.gExpressionsParser.multiplicativeExpr();
	}

	public MxPath_ExpressionsParser.relationalExpr_return relationalExpr()
			throws RecognitionException {
		return this.gExpressionsParser.relationalExpr();
	}

	/**
	 * Follow sets for error recovery. Each one is pushed with pushFollow just before its named
	 * subrule and tells recover which tokens may come next at that call site.
	 */
	public static final BitSet FOLLOW_aggregateFunction_in_mxPathQuery85 = new BitSet(
			new long[] { 67108864L });
	public static final BitSet FOLLOW_LPAREN_in_mxPathQuery87 = new BitSet(
			new long[] { 2199023255552L });
	public static final BitSet FOLLOW_absolutePath_in_mxPathQuery93 = new BitSet(
			new long[] { 34359738368L });
	public static final BitSet FOLLOW_RPAREN_in_mxPathQuery95 = new BitSet(
			new long[] { 0L });
	public static final BitSet FOLLOW_EOF_in_mxPathQuery97 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_absolutePath_in_mxPathQuery111 = new BitSet(
			new long[] { 0L });
	public static final BitSet FOLLOW_EOF_in_mxPathQuery113 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_predicate_in_mxPathConstraint156 = new BitSet(
			new long[] { 8796093022208L });
	public static final BitSet FOLLOW_EOF_in_mxPathConstraint173 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_IDENTIFIER_in_aggregateFunction195 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_41_in_absolutePath220 = new BitSet(
			new long[] { 1048576L });
	public static final BitSet FOLLOW_path_in_absolutePath222 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_identifier_in_path255 = new BitSet(
			new long[] { 8804682958850L });
	public static final BitSet FOLLOW_DOT_in_path268 = new BitSet(
			new long[] { 1048576L });
	public static final BitSet FOLLOW_identifier_in_path274 = new BitSet(
			new long[] { 8804682958850L });
	public static final BitSet FOLLOW_predicate_in_path299 = new BitSet(
			new long[] { 8804682956802L });
	public static final BitSet FOLLOW_PATH_SEPARATOR_in_path328 = new BitSet(
			new long[] { 1048576L });
	/**
	 * Pushed before the recursive subpath call, so recovery inside a nested path resyncs against
	 * this set as well.
	 */
	public static final BitSet FOLLOW_path_in_path334 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_IDENTIFIER_in_identifier368 = new BitSet(
			new long[] { 2L });
	/**
	 * Pushed after '[' is matched and before the bracketed expression, so recovery can resync at
	 * an expression start.
	 */
	public static final BitSet FOLLOW_43_in_predicate392 = new BitSet(
			new long[] { 5841499017536L });
	/**
	 * Pushed before the bracketed expression, so recovery inside it can stop at the closing
	 * bracket.
	 */
	public static final BitSet FOLLOW_expr_in_predicate399 = new BitSet(
			new long[] { 17592186044416L });
	public static final BitSet FOLLOW_44_in_predicate406 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_path_in_primaryExprHook430 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_primaryExpr_in_primaryExprHook439 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_42_in_primaryExprHook448 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_literalExpr_in_literalExprHook467 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_DOUBLE_QUOTED_STRING_in_literalExprHook475 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_set_in_functionCallNameHook498 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_literalExpr_in_ignored_literalExpr571 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_xasTokenExpr_in_ignored_xasTokenExpr585 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_equalityExpr_in_ignored_equalityExpr599 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_constantExpr_in_ignored_constantExpr613 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_ifExpr_in_ignored_ifExpr627 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_orExpr_in_ignored_orExpr641 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_andExpr_in_ignored_andExpr655 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_unaryExpr_in_ignored_unaryExpr669 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_functionCall_in_ignored_functionCall683 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_multiplicativeExpr_in_ignored_multiplicativeExpr697 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_additiveExpr_in_ignored_additiveExpr711 = new BitSet(
			new long[] { 2L });
	public static final BitSet FOLLOW_relationalExpr_in_ignored_relationalExpr725 = new BitSet(
			new long[] { 2L });
}
