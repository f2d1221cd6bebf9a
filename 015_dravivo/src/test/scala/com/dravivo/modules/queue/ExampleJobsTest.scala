package com.dravivo.modules.queue

import java.util.UUID
import java.util.concurrent.ThreadLocalRandom

import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.appcontainer.{ExampleApp, WebClient}
import com.dravivo.m2ee.appcontainer.ExampleApp.await
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import shop.actions.SendOrderMail

import scala.jdk.CollectionConverters._

/**
 * The example's jobs that run beside a client's call: its Java action Shop.SendOrderMail (registered through the started
 * app's core, as the app's loader would) in the foreground and in Shop.OrderQueue, mailing through the e-mail module to
 * GreenMail; a microflow queued in Shop.OrderQueue; and the scheduled event that the README's configuration turns on.
 */
class ExampleJobsTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val context = core.createSystemContext()
  core.addUserAction(classOf[SendOrderMail])

  private val client = new WebClient
  /** The client's call of a microflow with primitive parameters, as a logged-in administrator. */
  private def run(microflow: String, params: (String, String)*): (Int, JSONObject) = {
    if (client.csrf.isEmpty) {
      val user = "j" + UUID.randomUUID().toString.take(8)
      ExampleApp.admin("create_admin_user", new JSONObject().put("username", user).put("password", WebClient.Password))
      assertEquals(200, client.login(user))
      client.send("get_session_data")
    }
    val values = params.map { case (name, value) => name -> new JSONObject().put("value", value) }.toMap.asJava
    client.send("executemicroflow", new JSONObject().put("name", microflow).put("params", new JSONObject(values)))
  }
  @AfterEach def logout(): Unit = if (client.csrf.nonEmpty) client.send("logout")

  /** The Java action answers the mail's subject to the microflow; queued, it mails later; GreenMail gets both. */
  @Test
  def javaActionMailsInTheForegroundAndInTheQueue(): Unit = {
    val (status, body) = run("Shop.ACT_MailOrder", "Number" -> "41", "To" -> "buyer@example.com")
    assertEquals(200, status, body.toString)
    assertEquals("Order 41", body.getJSONObject("actionResult").get("value"))
    assertEquals(200, run("Shop.ACT_MailOrderInBackground", "Number" -> "42", "To" -> "queue@example.com")._1)
    def mails = ExampleApp.smtp.getReceivedMessages.toSeq.map(m => m.getSubject -> m.getAllRecipients.toSeq.map(_.toString))
    await(mails.contains("Order 42" -> Seq("queue@example.com")))
    assertTrue(mails.contains("Order 41" -> Seq("buyer@example.com")), mails.toString)
  }

  /** The microflow that the client runs puts the JSON import on Shop.OrderQueue, which stores the order. */
  @Test
  def queuedMicroflowImportsAnOrder(): Unit = {
    val number = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue)
    assertEquals(200, run("Shop.ACT_QueueImportOrder", "Json" -> s"""{"number": $number, "amount": 3.5}""")._1)
    def stored = core.retrieveXPathQuery(context, s"//Shop.Order[Number = $number]").asScala
    await(stored.nonEmpty)
    assertEquals(0, new java.math.BigDecimal("3.5").compareTo(stored.head.getValue[java.math.BigDecimal](context, "Amount")))
  }

  /** With ScheduledEventExecution ALL the start schedules Shop.SE_CloseOrders on its interval, one day. */
  @Test
  def scheduledEventIsScheduledOnItsInterval(): Unit = {
    val log = ExampleApp.log.asScala.filter(_.contains("SE_CloseOrders")).toSeq
    assertTrue(log.exists(_.startsWith("Scheduling Shop.SE_CloseOrders every 1 day")), log.toString)
  }
}
