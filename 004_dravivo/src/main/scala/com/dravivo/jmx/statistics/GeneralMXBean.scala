package com.dravivo.jmx.statistics

/**
 *
 * MBean that exposes general statistics about the current core
 */
trait GeneralMXBean {

  /**
   * @return The total number of entities
   */
  def getEntities: Int

  /**
   * @return A string containing a list of installed languages
   */
  def getLanguages: String
}
