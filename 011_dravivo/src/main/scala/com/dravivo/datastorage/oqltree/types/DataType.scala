package com.dravivo.datastorage.oqltree.types

/**
 * The type of a value in an OQL query tree.
 */
sealed trait DataType

object DataTypes {
  case object Long extends DataType
  case object DateTime extends DataType
  final case class String() extends DataType
}
