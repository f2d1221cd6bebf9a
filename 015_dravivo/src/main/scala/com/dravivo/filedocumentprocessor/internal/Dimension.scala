/*
 * Pairs integer width and height, with value-based equality from the case class.
 */
package com.dravivo.filedocumentprocessor.internal
case class Dimension(width: Int, height: Int)
