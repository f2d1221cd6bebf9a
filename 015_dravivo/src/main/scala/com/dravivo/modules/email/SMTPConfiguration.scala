/*
 * Holds fixed SMTP connection settings and sender addresses and hands them out through the
 * ISMTPConfiguration getters.
 */
package com.dravivo.modules.email

import com.dravivo.modules.email.interfaces.ISMTPConfiguration

/** SMTP settings; the default is an unauthenticated server on localhost port 25. */
class SMTPConfiguration(
    host: String,
    port: Int,
    ssl: Boolean,
    userName: String,
    userPass: String,
    fromAddress: String,
    replyToAddress: String
) extends ISMTPConfiguration {
  /**
   * The no-argument form gives localhost port 25 without SSL, with an empty user name, password,
   * from address and reply-to address.
   */
  def this() = this("localhost", 25, false, "", "", "", "")

  override def getSMTPHost: String = host
  override def getSMTPPort: Int = port
  override def useSSLSMTP: Boolean = ssl
  override def getUserName: String = userName
  override def getUserPass: String = userPass
  override def getFromAddress: String = fromAddress
  override def getReplyToAddress: String = replyToAddress
}
