/*
 * Binds Scala values to JDBC PreparedStatement parameters through a type class: each implicit
 * TypedGet instance maps one type to its matching setter, and an implicit wrapper adds
 * setParameter and setParameters. Each setParameters overload with n arguments calls the
 * (n-1)-argument form first, then binds position n, so arguments land at 1 to n in order. A type
 * with no TypedGet instance in scope fails to compile.
 */
package com.dravivo.shared.util

import java.util.UUID
import java.sql.PreparedStatement

object TypedPreparedStatement {

  trait TypedGet[T] {
    def setParameter(preparedStatement: PreparedStatement, parameterIdx: Int, value: T): Unit
  }

  implicit object StringGet extends TypedGet[String] {
    override def setParameter(preparedStatement: PreparedStatement, parameterIdx: Int, value: String): Unit = {
      preparedStatement.setString(parameterIdx, value)
    }
  }

  /**
   * UUIDs bind through setString as their 36-character text form, not as a native UUID type.
   */
  implicit object UUIDGet extends TypedGet[UUID] {
    override def setParameter(preparedStatement: PreparedStatement, parameterIdx: Int, value: UUID): Unit = {
      preparedStatement.setString(parameterIdx, value.toString)
    }
  }

  implicit object LongGet extends TypedGet[Long] {
    override def setParameter(preparedStatement: PreparedStatement, parameterIdx: Int, value: Long): Unit = {
      preparedStatement.setLong(parameterIdx, value)
    }
  }

  implicit object ShortGet extends TypedGet[Short] {
    override def setParameter(preparedStatement: PreparedStatement, parameterIdx: Int, value: Short): Unit = {
      preparedStatement.setShort(parameterIdx, value)
    }
  }

  implicit object BooleanGet extends TypedGet[Boolean] {
    override def setParameter(preparedStatement: PreparedStatement, parameterIdx: Int, value: Boolean): Unit = {
      preparedStatement.setBoolean(parameterIdx, value)
    }
  }

  implicit class RichPreparedStatement(preparedStatement: PreparedStatement) {

    /**
     * The TypedGet instance is chosen from T at compile time, so setParameter(3, 7L) uses LongGet
     * and calls setLong(3, 7).
     */
    def setParameter[T: TypedGet](parameterIdx: Int, value: T): Unit = {
      implicitly[TypedGet[T]].setParameter(preparedStatement, parameterIdx, value)
    }

    // JDBC parameter indices start at 1
    def setParameters[T1: TypedGet](v1: T1): Unit = {
      implicitly[TypedGet[T1]].setParameter(preparedStatement, 1, v1)
    }

    /**
     * For setParameters("a", 5L), the one-argument form binds "a" at 1, then LongGet binds 5 at 2.
     */
    def setParameters[T1: TypedGet, T2: TypedGet](v1: T1, v2: T2): Unit = {
      setParameters(v1)
      implicitly[TypedGet[T2]].setParameter(preparedStatement, 2, v2)
    }

    def setParameters[T1: TypedGet, T2: TypedGet, T3: TypedGet](v1: T1, v2: T2, v3: T3): Unit = {
      setParameters(v1, v2)
      implicitly[TypedGet[T3]].setParameter(preparedStatement, 3, v3)
    }

    def setParameters[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet](v1: T1, v2: T2, v3: T3, v4: T4): Unit = {
      setParameters(v1, v2, v3)
      implicitly[TypedGet[T4]].setParameter(preparedStatement, 4, v4)
    }

    /**
     * Five values is the most these overloads bind; further positions need setParameter with an
     * explicit index.
     */
    def setParameters[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet, T5: TypedGet](v1: T1, v2: T2, v3: T3, v4: T4, v5: T5): Unit = {
      setParameters(v1, v2, v3, v4)
      implicitly[TypedGet[T5]].setParameter(preparedStatement, 5, v5)
    }

  }
}
