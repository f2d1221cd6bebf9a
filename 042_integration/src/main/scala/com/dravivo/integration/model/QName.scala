package com.dravivo.integration.model

/** An element or type name of a mapping, with an optional namespace prefix. */
case class QName(localPart: String, prefix: Option[String] = None) {
  def mkString: String = prefix.fold(localPart)(p => s"$p:$localPart")
}
