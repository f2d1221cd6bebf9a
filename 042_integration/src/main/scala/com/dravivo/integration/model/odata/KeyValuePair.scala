/*
 * Binds a key name to a KeyPropertyValue; unlike the other classes here, it is not itself an
 * Expression.
 */
package com.dravivo.integration.model.odata

case class KeyValuePair(name: String, value: KeyPropertyValue)
