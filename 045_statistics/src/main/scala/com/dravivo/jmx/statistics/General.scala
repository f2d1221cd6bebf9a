/*
 * JMX bean reporting values fixed at construction.
 */
package com.dravivo.jmx.statistics

class General(amountOfEntities: Int, languages: List[String]) extends GeneralMXBean {
  override def getEntities: Int = amountOfEntities

  /**
   * Sorted, then comma-joined: List("fr", "de") gives "de, fr".
   */
  override def getLanguages: String = languages.sorted.mkString(", ")
}
