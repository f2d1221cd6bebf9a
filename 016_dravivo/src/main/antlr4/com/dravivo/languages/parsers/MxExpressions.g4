// The expression language: the rules of imports/Expressions.g4 plus enumeration values.
grammar MxExpressions;
import Expressions;

mxExpression : expr EOF ;
primaryExprHook : primaryExpr | enumerationValue ;
enumerationValue : i1=IDENTIFIER d1=DOT i2=IDENTIFIER d2=DOT i3=IDENTIFIER ;
