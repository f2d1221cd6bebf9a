/*
 * Parses strings into numbers and turns any parse failure into None instead of an exception.
 */
package com.dravivo.shared.util

import scala.util.Try

object NumberUtils {

  /**
   * Null input also gives None, because Try catches the resulting exception.
   */
  def parseInt(str: String): Option[Int] = Try(str.toInt).toOption

  def parseLong(str: String): Option[Long] = Try(str.toLong).toOption

  def parseDouble(str: String): Option[Double] = Try(str.toDouble).toOption

  def parseBigDecimal(str: String): Option[BigDecimal] = Try(BigDecimal.apply(str)).toOption

}
