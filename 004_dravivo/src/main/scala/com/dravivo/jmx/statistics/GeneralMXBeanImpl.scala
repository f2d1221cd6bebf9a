/*
 * Reports the entity count and language list fixed at construction, with the languages sorted and
 * comma-separated.
 */
package com.dravivo.jmx.statistics

class GeneralMXBeanImpl(amountOfEntities: Int, languages: List[String]) extends GeneralMXBean {

  override def getEntities: Int = amountOfEntities

  override def getLanguages: String = languages.sorted.mkString(", ")
}
