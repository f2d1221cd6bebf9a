/*
 * Wraps a Java list of objects as a non-empty value, printed as their ids in brackets.
 */
package com.dravivo.basis.value

import java.util

import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.jdk.CollectionConverters._

case class ListValue private (value: util.List[IDravivoObject]) extends NonEmptyValue {
  override type Type = util.List[IDravivoObject]
  override def get: util.List[IDravivoObject] = value
  override def stringValue: String = toString
  /**
   * A null element prints as an empty slot, e.g. "[5,,9]".
   */
  override def toString: String = value.asScala.map(Option(_).fold("")(_.getId.toLong.toString)).mkString("[", ",", "]")

  def toSeq:  Seq[IDravivoObject] = value.asScala.toSeq
  def toList: List[IDravivoObject] = value.asScala.toList
}

object ListValue
    extends DravivoValue.Companion[ListValue]((value: util.List[IDravivoObject]) => new ListValue(value)) {
  def empty: ListValue = new ListValue(new util.ArrayList[IDravivoObject]())
  /**
   * Copies the elements into a new ArrayList, so later changes to the source do not reach the
   * value.
   */
  def apply(value: Iterable[IDravivoObject]): ListValue = {
    new ListValue(new util.ArrayList[IDravivoObject](value.toSeq.asJava))
  }
}
