package com.dravivo.integration.json

/** Pseudo step names of JSON structure paths: the nameless object, array and value of an array or root, and the empty key. */
object JsonPathName {
  val `$(Object)` = "(Object)"
  val `$(Array)` = "(Array)"
  val `$(Value)` = "(Value)"
  val `$(Wrapper)` = "(Wrapper)"
  val `$(Empty)` = "(Empty)"
}

case class JsonValueException(message: String) extends RuntimeException(message)
