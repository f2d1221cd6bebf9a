/*
 * A case object, so every null literal is the same shared value and all of them compare equal.
 */
package com.dravivo.integration.model.odata

case object NullLiteral extends Expression
