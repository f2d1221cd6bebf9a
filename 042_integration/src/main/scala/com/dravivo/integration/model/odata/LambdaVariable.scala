/*
 * Names a lambda variable by its String; as a case class, two instances are equal exactly when
 * their names match.
 */
package com.dravivo.integration.model.odata

final case class LambdaVariable(name: String) extends Expression
