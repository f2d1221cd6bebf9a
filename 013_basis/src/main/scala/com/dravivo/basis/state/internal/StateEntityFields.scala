package com.dravivo.basis.state.internal

/*
  Attribute names of the session state entities.
 */
object StateEntityFields {
  /**
   * Changing a value changes which entity attribute it names.
   */
  val Id = "Id"

  val ServerId = "ServerId"

  val SessionId = "SessionId"

  val ObjectId = "ObjectId"

  val Content = "Content"

  val Removed = "Removed"
}
