/*
 * Reads columns of the current row of a JDBC ResultSet as Scala types that are chosen at compile
 * time. The implicit RichResultSet wrapper adds readTyped, which looks up a TypedGet instance for
 * the requested type and delegates to it. Its readTuple overloads call readTyped once per column
 * and pack the values into a tuple. The TypedGet companion holds instances for String, UUID, Int,
 * Long, Short, Boolean and Timestamp, so asking for any other type fails to compile. The caller
 * must already have moved the ResultSet onto a row.
 */
package com.dravivo.shared.util

import java.sql.{ResultSet, Timestamp}
import java.util.UUID

object TypedResultSet {

  /**
   * Importing TypedResultSet._ brings this conversion into scope, so rs.readTyped[Int]("id")
   * compiles on a plain ResultSet.
   */
  implicit class RichResultSet(rs: ResultSet) {

    /**
     * The context bound is resolved at the call site, and the TypedGet companion is part of the
     * implicit scope, so callers need no separate import of the instances.
     */
    def readTyped[T: TypedGet](columnName: String): T = {
      implicitly[TypedGet[T]].getTyped(rs, columnName)
    }

    /**
     * Column indexes follow JDBC and start at 1, not 0.
     */
    def readTyped[T: TypedGet](columnIdx: Int): T = {
      implicitly[TypedGet[T]].getTyped(rs, columnIdx)
    }

    /**
     * Reads only col1, as T1; T2 still needs a TypedGet instance for the call to compile, but no
     * column is read for it.
     */
    def readTuple[T1: TypedGet, T2: TypedGet](col1: String): T1 = {
      rs.readTyped[T1](col1)
    }

    /**
     * Tuple elements are evaluated left to right, so columns are fetched in the order given; for
     * example, readTuple[UUID, String]("id", "name") yields a (UUID, String). The overloads up to
     * eight columns repeat this pattern.
     */
    def readTuple[T1: TypedGet, T2: TypedGet](col1: String, col2: String): (T1, T2) = {
      (
        rs.readTyped[T1](col1),
        rs.readTyped[T2](col2)
      )
    }

    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet](col1: String, col2: String, col3: String): (T1, T2, T3) = {
      (
        rs.readTyped[T1](col1),
        rs.readTyped[T2](col2),
        rs.readTyped[T3](col3)
      )
    }

    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet](col1: String, col2: String, col3: String, col4: String): (T1, T2, T3, T4) = {
      (
        rs.readTyped[T1](col1),
        rs.readTyped[T2](col2),
        rs.readTyped[T3](col3),
        rs.readTyped[T4](col4)
      )
    }

    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet, T5: TypedGet](col1: String, col2: String, col3: String, col4: String, col5: String): (T1, T2, T3, T4, T5) = {
      (
        rs.readTyped[T1](col1),
        rs.readTyped[T2](col2),
        rs.readTyped[T3](col3),
        rs.readTyped[T4](col4),
        rs.readTyped[T5](col5)
      )
    }

    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet, T5: TypedGet, T6: TypedGet]
      (col1: String, col2: String, col3: String, col4: String, col5: String, col6: String): (T1, T2, T3, T4, T5, T6) = {
      (
        rs.readTyped[T1](col1),
        rs.readTyped[T2](col2),
        rs.readTyped[T3](col3),
        rs.readTyped[T4](col4),
        rs.readTyped[T5](col5),
        rs.readTyped[T6](col6)
      )
    }

    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet, T5: TypedGet, T6: TypedGet, T7: TypedGet]
      (col1: String, col2: String, col3: String, col4: String, col5: String, col6: String, col7: String): (T1, T2, T3, T4, T5, T6, T7) = {
      (
        rs.readTyped[T1](col1),
        rs.readTyped[T2](col2),
        rs.readTyped[T3](col3),
        rs.readTyped[T4](col4),
        rs.readTyped[T5](col5),
        rs.readTyped[T6](col6),
        rs.readTyped[T7](col7)
      )
    }

    def readTuple[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet, T5: TypedGet, T6: TypedGet, T7: TypedGet, T8: TypedGet]
      (col1: String, col2: String, col3: String, col4: String, col5: String, col6: String, col7: String, col8: String): (T1, T2, T3, T4, T5, T6, T7, T8) = {
      (
        rs.readTyped[T1](col1),
        rs.readTyped[T2](col2),
        rs.readTyped[T3](col3),
        rs.readTyped[T4](col4),
        rs.readTyped[T5](col5),
        rs.readTyped[T6](col6),
        rs.readTyped[T7](col7),
        rs.readTyped[T8](col8)
      )
    }
  }

  /**
   * Each instance maps one Scala type to the matching ResultSet getter, by column name or by
   * 1-based index; a new readable type needs a new implicit instance in the companion below.
   */
  trait TypedGet[T] {
    def getTyped(resultSet: ResultSet, columnName: String): T
    def getTyped(resultSet: ResultSet, columnIdx: Int): T
  }

  object TypedGet {
    implicit object StringGet extends TypedGet[String] {
      /**
       * SQL NULL comes back as a null String.
       */
      override def getTyped(resultSet: ResultSet, columnName: String): String = resultSet.getString(columnName)
      override def getTyped(resultSet: ResultSet, columnIdx: Int): String = resultSet.getString(columnIdx)
    }
    implicit object UUIDGet extends TypedGet[UUID] {
      /**
       * getString yields null for SQL NULL, and UUID.fromString then throws a
       * NullPointerException; text that is not a UUID throws an IllegalArgumentException.
       */
      override def getTyped(resultSet: ResultSet, columnName: String): UUID = UUID.fromString(resultSet.getString(columnName))
      override def getTyped(resultSet: ResultSet, columnIdx: Int) = UUID.fromString(resultSet.getString(columnIdx))
    }
    implicit object IntGet extends TypedGet[Int] {
      /**
       * JDBC returns 0 for a SQL NULL numeric column, so NULL and a real zero read the same here;
       * calling rs.wasNull() right afterwards tells them apart. Long and Short below behave the
       * same way.
       */
      override def getTyped(resultSet: ResultSet, columnName: String): Int = resultSet.getInt(columnName)
      override def getTyped(resultSet: ResultSet, columnIdx: Int): Int = resultSet.getInt(columnIdx)
    }
    implicit object LongGet extends TypedGet[Long] {
      override def getTyped(resultSet: ResultSet, columnName: String): Long = resultSet.getLong(columnName)
      override def getTyped(resultSet: ResultSet, columnIdx: Int): Long = resultSet.getLong(columnIdx)
    }
    implicit object ShortGet extends TypedGet[Short] {
      override def getTyped(resultSet: ResultSet, columnName: String): Short = resultSet.getShort(columnName)
      override def getTyped(resultSet: ResultSet, columnIdx: Int): Short = resultSet.getShort(columnIdx)
    }
    implicit object BooleanGet extends TypedGet[Boolean] {
      /**
       * SQL NULL reads as false.
       */
      override def getTyped(resultSet: ResultSet, columnName: String): Boolean = resultSet.getBoolean(columnName)
      override def getTyped(resultSet: ResultSet, columnIdx: Int): Boolean = resultSet.getBoolean(columnIdx)
    }
    implicit object DateTimeGet extends TypedGet[Timestamp] {
      /**
       * Unlike the primitive getters above, SQL NULL comes back as a null Timestamp reference.
       */
      override def getTyped(resultSet: ResultSet, columnName: String): Timestamp = resultSet.getTimestamp(columnName)
      override def getTyped(resultSet: ResultSet, columnIdx: Int): Timestamp = resultSet.getTimestamp(columnIdx)
    }
  }
}
