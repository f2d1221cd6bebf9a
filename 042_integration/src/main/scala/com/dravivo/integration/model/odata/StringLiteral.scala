/*
 * Holds a string literal's unescaped text; as a KeyPropertyValue, it can also serve as the value
 * in a KeyValuePair.
 */
package com.dravivo.integration.model.odata

final case class StringLiteral(unescapedValue: String)
    extends Expression
    with KeyPropertyValue
