// The XPath-like query language: paths and predicates around the rules of imports/Expressions.g4.
grammar MxPath;
import Expressions;

mxPathQuery : (aggregateFunction LPAREN absolutePath RPAREN | absolutePath) EOF ;
mxPathConstraint : predicate+ EOF ;
aggregateFunction : IDENTIFIER ;
absolutePath : '//' path ;
path : identifier (DOT identifier)* predicate* (PATH_SEPARATOR path)? ;
identifier : IDENTIFIER ;
predicate : '[' expr ']' ;
primaryExprHook : path | primaryExpr | idExpr ;
idExpr : '@ID' ;
literalExprHook : literalExpr | doubleQuotedStringExpr ;
doubleQuotedStringExpr : DOUBLE_QUOTED_STRING ;
functionCallNameHook : BOOLEAN | HYPHEN_IDENTIFIER | IDENTIFIER ;

DOUBLE_QUOTED_STRING : '"' (~'"' | '""')* '"' ;
HYPHEN_IDENTIFIER : LETTER_OR_UNDERSCORE LETTER_OR_DIGIT_OR_UNDERSCORE* ('-' LETTER_OR_UNDERSCORE LETTER_OR_DIGIT_OR_UNDERSCORE*)+ ;
