package com.dravivo.integration.model.odata

import cats.Show
import cats.data.NonEmptyList

object ResourceKey {
  implicit val show: Show[ResourceKey] = Show.show {
    case k: SimpleKey   => SimpleKey.show.show(k)
    case k: CompoundKey => CompoundKey.show.show(k)
  }

  def apply(keyPredicate: KeyPredicate): ResourceKey = keyPredicate match {
    // toLong throws NumberFormatException when the digits overflow a Long or contain a fraction or
    // exponent.
    case Number(valueString, _)        => SimpleKey.IntegerKey(valueString.toLong)
    case stringLiteral: StringLiteral  => SimpleKey.StringKey(stringLiteral.unescapedValue)
    case keyValueList: KeyValueList    => CompoundKey(keyValueList)
  }
}

/**
  *  A resource key identifies a resource within an entity-set.
  *  A resource key is either a simple key or a compound key made up of several named simple keys.
  */
trait ResourceKey {
  def toExpression: Expression
}

// Compound key, made up of named simple key parts
case class CompoundKey(keyParts: NonEmptyList[CompoundKeyPart]) extends ResourceKey {
  override def toExpression: KeyValueList = KeyValueList(keyParts.map(part => KeyValuePair(part.name, part.value.toExpression)))
}

object CompoundKey {
  implicit val show: Show[CompoundKey] = Show.show[CompoundKey] {
    // Parts are joined with commas in their stored order, with no surrounding parentheses.
    k => k.keyParts.map(CompoundKeyPart.show.show).toList.mkString(",")
  }

  /**
   * Every value in the list must be convertible to a SimpleKey; nested compound keys are not
   * possible.
   */
  def apply(keyValueList: KeyValueList): CompoundKey = CompoundKey(
    keyValueList.keyValueItems.map(kv => CompoundKeyPart(kv.name, SimpleKey(kv.value)))
  )

  /**
   * Taking a separate head keeps the key non-empty at compile time.
   */
  def apply(head: (String, SimpleKey), tail: (String, SimpleKey)*): CompoundKey = CompoundKey(
    NonEmptyList.of(head, tail: _*).map[CompoundKeyPart] { case (name, key) => CompoundKeyPart(name, key) }
  )
}
