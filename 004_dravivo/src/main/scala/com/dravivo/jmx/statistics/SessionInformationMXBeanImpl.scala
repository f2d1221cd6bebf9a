/*
 * Answers session statistics by delegating to the core, where the boolean argument to
 * getConcurrentUserCount selects anonymous (true) or named (false) sessions.
 */
package com.dravivo.jmx.statistics

import com.dravivo.core.internal.ICore

class SessionInformationMXBeanImpl(core: ICore) extends SessionInformationMXBean {

  override def getNamedUsers: Long = core.getNamedUserCount()

  override def getNamedUserSessions: Long = core.getConcurrentUserCount(false)

  override def getAnonymousSessions: Long = core.getConcurrentUserCount(true)
}
