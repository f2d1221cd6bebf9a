package com.dravivo.integration

import java.math.BigDecimal
import java.net.{InetAddress, ServerSocket}
import java.util.concurrent.ThreadLocalRandom

import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.appcontainer.ExampleApp
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The example's integration microflows: export and import with the Shop.Order JSON mappings, and the REST call action. */
class IntegrationActionsTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val context = core.createSystemContext()

  private def call[T](microflow: String, parameter: String, value: AnyRef): T =
    core.microflowCall(microflow).withParam(parameter, value).execute[T](context)
  private def order(amount: String): Int = {
    val number = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue)
    ExampleApp.order(number, amount)
    number
  }
  private def stored(number: Int): Seq[IDravivoObject] =
    core.retrieveXPathQuery(context, s"//Shop.Order[Number = $number]").asScala.toSeq

  /** Export to a JSON string and import that JSON, with another number, into a new committed order; malformed JSON fails and stores nothing. */
  @Test
  def exportsAndImportsOrderJson(): Unit = {
    val number = order("12.5")
    val json = call[String]("Shop.INT_ExportOrder", "Order", stored(number).head)
    assertEquals(s"""{"number":$number,"amount":12.5}""", json)
    val copy = number - 1
    val imported = call[IDravivoObject]("Shop.INT_ImportOrder", "Json", json.replace(number.toString, copy.toString))
    assertEquals(Seq(imported.getId), stored(copy).map(_.getId))
    assertEquals(0, new BigDecimal("12.5").compareTo(stored(copy).head.getValue[BigDecimal](context, "Amount")))
    assertThrows(classOf[MicroflowException], () => call[IDravivoObject]("Shop.INT_ImportOrder", "Json", s"""{"number":${copy - 1},"amount":"""))
    assertEquals(Seq(), stored(copy - 1))
  }

  /** The REST call action gets the app's own published REST operation; an error status or a port where nothing listens fails the microflow. */
  @Test
  def callsRestServices(): Unit = {
    val number = order("7.25")
    val url = s"http://127.0.0.1:${ExampleApp.runtimePort}/rest/shop/v1/orders/$number"
    assertEquals(s"Order $number: 7.25", call[String]("Shop.INT_CallRest", "Url", url))
    val notFound = assertThrows(classOf[MicroflowException], () => call[String]("Shop.INT_CallRest", "Url", url.replace("orders", "customers")))
    assertTrue(notFound.getCause.getMessage.startsWith("404: Not Found"), notFound.getCause.getMessage)
    val closedPort = { val s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress); try s.getLocalPort finally s.close() }
    val e = assertThrows(classOf[MicroflowException], () => call[String]("Shop.INT_CallRest", "Url", s"http://127.0.0.1:$closedPort/x"))
    assertTrue(e.getMessage.contains("Error calling REST service"), e.getMessage)
  }

  /** The web-service call action calls GetOrder of the app's own published web service at Shop.OrderWebServiceLocation and
   *  answers its result; a location where nothing listens ends in the microflow's error handler. */
  @Test
  def callsWebServices(): Unit = {
    val number = order("8.5")
    assertEquals(s"Order $number: 8.5", call[String]("Shop.INT_CallWebService", "Number", Long.box(number)))
    val closedPort = { val s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress); try s.getLocalPort finally s.close() }
    def location(url: String) = ExampleApp.admin("update_configuration", new org.json.JSONObject().put("MicroflowConstants",
      new org.json.JSONObject().put("Shop.OrderWebServiceLocation", url)))
    location(s"http://127.0.0.1:$closedPort/ws/OrderWebService/1")
    try assertEquals("Order service unavailable", call[String]("Shop.INT_CallWebService", "Number", Long.box(number)))
    finally location(s"http://127.0.0.1:${ExampleApp.runtimePort}/ws/OrderWebService/1")
  }
}
