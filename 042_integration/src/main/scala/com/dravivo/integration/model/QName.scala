package com.dravivo.integration.model

/** An element or type name of a mapping, with an optional namespace prefix. */
case class QName(localName: String, prefix: Option[String] = None) {
  def mkString: String = prefix.fold(localName)(p => s"$p:$localName")
}
