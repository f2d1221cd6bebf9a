package com.dravivo.http

/** One header of an HTTP message. */
class HttpHeader(name: String, value: String) {
  def getName: String = name
  def getValue: String = value
  override def toString: String = s"$name: $value"
}
