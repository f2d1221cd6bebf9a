package shop.actions

import com.dravivo.modules.email.{Message, SMTPConfiguration}
import com.dravivo.modules.email.internal.EmailModuleProvider
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}

import scala.jdk.CollectionConverters._

/**
 * The example app's own code for its Java action Shop.SendOrderMail (the class `shop.actions.SendOrderMail` is called
 * by the action name `shop.SendOrderMail`): it mails "Order <number>" to the address through the app's e-mail module, at
 * the SMTP host and port it is given, and answers the subject. One app runs per process, so the provider holds its one
 * e-mail module. The test registers it as the app's loader would.
 */
class SendOrderMail(context: IContext, number: Int, to: String, smtpHost: String, smtpPort: Int) extends UserAction[String](context) {
  override def executeAction(): String = {
    val subject = s"Order $number"
    val email = EmailModuleProvider.emailModules.values.iterator.next()
    email.sendEmail(getContext, new SMTPConfiguration(smtpHost, smtpPort, false, "", "", "shop@example.com", ""),
      new Message(s"Order $number is placed.", null), subject, List(to).asJava, null, null, null)
    subject
  }
}
