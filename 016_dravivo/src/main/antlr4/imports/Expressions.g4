// Rules shared by MxExpressions and MxPath, which import them and override the *Hook rules.
grammar Expressions;

expr : ifExpr | orExpr ;
ifExpr : IF expr THEN expr ELSE expr ;
orExpr : andExpr (OR andExpr)* ;
andExpr : equalityExprHook (AND equalityExprHook)* ;
equalityExprHook : equalityExpr ;
equalityExpr : relationalExpr (op=(EQ | NE) relationalExpr)? ;
relationalExpr : additiveExpr (op=(LT | LE | GT | GE) additiveExpr)? ;
additiveExpr : multiplicativeExpr (additiveExprOp multiplicativeExpr)* ;
additiveExprOp : PLUS | MINUS ;
multiplicativeExpr : unaryExpr (multiplicativeExprOp unaryExpr)* ;
multiplicativeExprOp : MULT | DIV | MOD ;
unaryExpr : MINUS? primaryExprHook ;
primaryExprHook : primaryExpr ;
primaryExpr : literalExprHook | constantExpr | xasTokenExpr | variableReference | functionCall | LPAREN expr RPAREN ;
literalExprHook : literalExpr ;
literalExpr
  : BOOLEAN # literalBoolean
  | EMPTY   # literalEmpty
  | NULL    # literalNull
  | INTEGER # literalInteger
  | FLOAT   # literalFloat
  | STRING  # literalString
  ;
constantExpr : CONSTANT ;
xasTokenExpr : XAS_TOKEN ;
functionCall : functionCallNameHook LPAREN (expr (COMMA expr)*)? RPAREN ;
functionCallNameHook : functionCallName ;
functionCallName : IDENTIFIER ;
variableReference : VARIABLE (PATH_SEPARATOR member)* ;
member : IDENTIFIER (DOT IDENTIFIER)* ;

// Keywords before IDENTIFIER; the operator texts are the ones BinaryExpr evaluates.
AND : 'and' ;
OR : 'or' ;
IF : 'if' ;
THEN : 'then' ;
ELSE : 'else' ;
EMPTY : 'empty' ;
NULL : 'NULL' | 'null' ;
BOOLEAN : 'true' | 'false' ;
DIV : 'div' | ':' ;
MOD : 'mod' ;
EQ : '=' ;
NE : '!=' ;
LT : '<' ;
LE : '<=' ;
GT : '>' ;
GE : '>=' ;
PLUS : '+' ;
MINUS : '-' ;
MULT : '*' ;
LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
DOT : '.' ;
PATH_SEPARATOR : '/' ;
FLOAT : DIGIT+ '.' DIGIT+ ;
INTEGER : DIGIT+ ;
STRING : '\'' (~'\'' | '\'\'')* '\'' ;
CONSTANT : AT IDENTIFIER (DOT IDENTIFIER)* ;
VARIABLE : '$' IDENTIFIER ;
XAS_TOKEN : '[%' ~'%'+ '%]' ;
IDENTIFIER : LETTER_OR_UNDERSCORE LETTER_OR_DIGIT_OR_UNDERSCORE* ;
// Hidden, not skipped: MxPathASTBuilder.resolveVariables joins all token texts back into the constraint.
WHITESPACE : [ \t\r\n]+ -> channel(HIDDEN) ;

fragment AT : '@' ;
fragment DIGIT : [0-9] ;
fragment LETTER_OR_UNDERSCORE : [a-zA-Z_] ;
fragment LETTER_OR_DIGIT_OR_UNDERSCORE : [a-zA-Z0-9_] ;
