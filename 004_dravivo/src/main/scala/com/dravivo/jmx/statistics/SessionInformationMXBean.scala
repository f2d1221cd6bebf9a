package com.dravivo.jmx.statistics

/**
 *
 * MBean that exposes statistical information about sessions.
 */
trait SessionInformationMXBean {

  /**
   * @return  The number of unique users that are currently logged in
   */
  def getNamedUsers: Long

  /**
   * @return  The total number of active sessions for named users.
   *          One user may have more than one session, for example if a user has multiple browers
   *          open and has logged in in each one of them.
   */

  def getNamedUserSessions: Long

  /**
   * @return  The total number of active sessions for anonymous users.
   */
  def getAnonymousSessions: Long
}
