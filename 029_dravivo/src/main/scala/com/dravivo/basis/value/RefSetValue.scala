/*
 * Wraps a Java list of identifiers as a non-empty value, printed as their long numbers in
 * brackets.
 */
package com.dravivo.basis.value

import java.util

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.jdk.CollectionConverters._

case class RefSetValue private (value: util.List[IDravivoIdentifier]) extends NonEmptyValue {
  override type Type = util.List[IDravivoIdentifier]
  override def get: util.List[IDravivoIdentifier] = value
  override def stringValue: String = toString
  /**
   * Each identifier prints as its long number, e.g. "[3,7]".
   */
  override def toString: String = value.asScala.map(_.toLong).mkString("[", ",", "]")

  def toSeq:  Seq[IDravivoIdentifier] = value.asScala.toSeq
  def toList: List[IDravivoIdentifier] = value.asScala.toList
}

object RefSetValue
    extends DravivoValue.Companion[RefSetValue]((value: util.List[IDravivoIdentifier]) => new RefSetValue(value)) {

  /**
   * Copies the Scala list into a new ArrayList, so the value does not share storage with the
   * caller.
   */
  def apply(value: List[IDravivoIdentifier]): RefSetValue =
    new RefSetValue(new util.ArrayList[IDravivoIdentifier](value.asJava))
}
