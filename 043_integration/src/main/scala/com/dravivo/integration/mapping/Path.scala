package com.dravivo.integration.mapping

import com.dravivo.integration.model.QName

/**
 * A path of a mapping element: steps separated by "|", each step "[prefix:]name", optionally followed by
 * "@[prefix:]type" for the element's type. The last step is the element's name and type.
 */
final class Path private (val steps: Vector[(QName, Option[QName])]) {
  def isEmpty: Boolean = steps.isEmpty
  def name: QName = steps.last._1
  def typeName: Option[QName] = steps.last._2
  def parentPath: Path = new Path(steps.dropRight(1))
  def add(name: QName, typeName: Option[QName] = None): Path = new Path(steps :+ (name -> typeName))
  /** The path without its first step. */
  def dropLeft: Path = new Path(steps.drop(1))
  def fullPath: String = steps.map { case (n, t) => n.mkString + t.fold("")("@" + _.mkString) }.mkString("|")
  override def toString: String = fullPath
  override def equals(other: Any): Boolean = other match {
    case p: Path => p.steps == steps
    case _ => false
  }
  override def hashCode: Int = steps.hashCode
}

object Path {
  def apply(): Path = new Path(Vector.empty)

  def unapply(path: Path): Option[(QName, Option[QName])] = path.steps.lastOption

  private def qName(s: String): QName = s.split(":", 2) match {
    case Array(prefix, local) => QName(local, Some(prefix))
    case _ => QName(s)
  }

  def fromFullPath(fullPath: String): Path =
    if (fullPath == null || fullPath.isEmpty) Path()
    else new Path(fullPath.split('|').toVector.map { step =>
      step.split("@", 2) match {
        case Array(n, t) => qName(n) -> Some(qName(t))
        case _ => qName(step) -> None
      }
    })
}

object KnownPaths {
  val `(parameter)`: Path = Path.fromFullPath("(parameter)")
  val `(parent)`: Path = Path.fromFullPath("(parent)")
}
