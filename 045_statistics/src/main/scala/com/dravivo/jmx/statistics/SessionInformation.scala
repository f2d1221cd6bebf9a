/*
 * Reports named-user and session counts from the core over JMX, asking the core again on every
 * read.
 */
package com.dravivo.jmx.statistics
import com.dravivo.core.ICore

class SessionInformation(core: ICore) extends SessionInformationMXBean {
  override def getNamedUsers: Long = core.getNamedUserCount
  override def getNamedUserSessions: Long = core.getConcurrentUserCount(false)
  override def getAnonymousSessions: Long = core.getConcurrentUserCount(true)
}
