/*
 * An OSGi component that sends email: each call builds a Sender on the runtime's main component
 * with the caller's context and passes all message details on to it.
 */
package com.dravivo.modules.email

import com.dravivo.basis.component.MxRuntime
import com.dravivo.modules.email.interfaces.ISMTPConfiguration
import com.dravivo.modules.email.internal.EmailModuleDelegate
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import java.util.{List => JList}

@Component
class EmailModuleImpl @Activate()(@Reference mxRuntime: MxRuntime) extends EmailModuleDelegate {
  override def sendEmail(context: IContext, smtpConfiguration: ISMTPConfiguration, message: Message, subject: String,
                         to: JList[String], cc: JList[String], bcc: JList[String], attachments: JList[IDravivoObject]): Unit =
    // A new Sender is created for each email, so no sender state carries over between calls.
    new Sender(mxRuntime.getMainComponent, context).send(smtpConfiguration, message, subject, to, cc, bcc, attachments)
}
