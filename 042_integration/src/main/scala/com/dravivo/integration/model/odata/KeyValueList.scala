/*
 * Groups key-value pairs as both an Expression and a KeyPredicate; NonEmptyList guarantees at
 * least one pair.
 */
package com.dravivo.integration.model.odata

import cats.data.NonEmptyList

case class KeyValueList(keyValueItems: NonEmptyList[KeyValuePair])
    extends Expression
    with KeyPredicate
