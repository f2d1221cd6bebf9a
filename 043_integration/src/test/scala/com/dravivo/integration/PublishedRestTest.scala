/*
 * Calls the published REST services of the running example app over raw HTTP and checks status,
 * headers and body text. Requests carry no body; optional headers are passed as name, value pairs.
 * Tests that read an order create it first with a random number. The secured-service test makes a
 * throwaway admin user through ExampleApp.admin and logs out that user's sessions afterwards, even
 * when an assertion fails.
 */
package com.dravivo.integration

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.concurrent.ThreadLocalRandom
import java.util.{Base64, UUID}

import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.appcontainer.ExampleApp
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The example app's published REST service Shop.OrderService (rest/shop/v1), called over the runtime port. */
class PublishedRestTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val client = HttpClient.newHttpClient()

  /**
   * The path is taken from the server root, not from the service. builder.headers needs an even
   * number of name, value strings and rejects an odd count.
   */
  private def call(method: String, path: String, headers: String*): HttpResponse[String] = {
    val builder = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/$path"))
    if (headers.nonEmpty) builder.headers(headers: _*)
    client.send(builder.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString())
  }

  @Test
  def answersGetOrderWithTheMicroflowResult(): Unit = {
    // The random number keeps this order apart from others; the microflow's answer is expected to
    // read "Order <number>: 12.5".
    val number = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue)
    ExampleApp.order(number, "12.5")
    val response = call("GET", s"rest/shop/v1/orders/$number")
    assertEquals(200, response.statusCode(), response.body())
    assertEquals(s"Order $number: 12.5", response.body())
  }

  @Test
  def refusesUnknownPathsAndMethods(): Unit = {
    // A path the service does not publish gives 404; a published path with a method it does not
    // accept gives 405 and an Allow header listing only GET.
    assertEquals(404, call("GET", "rest/shop/v1/customers/1").statusCode())
    val wrongMethod = call("DELETE", "rest/shop/v1/orders/1")
    assertEquals(405, wrongMethod.statusCode())
    assertEquals("GET", wrongMethod.headers().firstValue("Allow").orElse(""))
  }

  /** Shop.SecureOrderService takes basic authentication only: no or wrong credentials get 401, the user's own run the microflow. */
  @Test
  def securedServiceTakesOnlyValidCredentials(): Unit = {
    val anonymous = call("GET", "rest/shop/secure/v1/orders/1")
    assertEquals(401, anonymous.statusCode())
    assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"))
    // Each run uses a fresh user name: "r" followed by the first 8 characters of a random UUID.
    val user = "r" + UUID.randomUUID().toString.take(8)
    val password = "Str0ng!pass#word"
    // The test requires the admin call to report result 0 before it goes on.
    assertEquals(0, ExampleApp.admin("create_admin_user", new JSONObject().put("username", user).put("password", password))._2.getInt("result"))
    // Encodes "user:secret" in UTF-8 and then Base64, as basic authentication expects.
    def basic(secret: String) = "Basic " + Base64.getEncoder.encodeToString(s"$user:$secret".getBytes("UTF-8"))
    try {
      // A random UUID as the password must be refused with 401.
      assertEquals(401, call("GET", "rest/shop/secure/v1/orders/1", "Authorization", basic(UUID.randomUUID().toString)).statusCode())
      val allowed = call("GET", "rest/shop/secure/v1/orders/-1", "Authorization", basic(password))
      // With the correct password, order number -1 is expected to answer 200 with the body "Order
      // : ".
      assertEquals((200, "Order : "), (allowed.statusCode(), allowed.body()))
    } finally core.getActiveSessions.asScala.filter(_.getUserName == user).foreach(core.logout)
  }
}
