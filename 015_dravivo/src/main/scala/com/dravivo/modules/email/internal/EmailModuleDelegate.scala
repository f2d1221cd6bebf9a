package com.dravivo.modules.email.internal

import com.dravivo.modules.email.Message
import com.dravivo.modules.email.interfaces.ISMTPConfiguration
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import java.util.{List => JList}

/** Sends email for the email module; reached per app through EmailModuleProvider. */
trait EmailModuleDelegate {
  def sendEmail(context: IContext, smtpConfiguration: ISMTPConfiguration, message: Message, subject: String,
                to: JList[String], cc: JList[String], bcc: JList[String], attachments: JList[IDravivoObject]): Unit
}
