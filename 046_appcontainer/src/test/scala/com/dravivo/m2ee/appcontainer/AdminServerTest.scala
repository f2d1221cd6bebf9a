package com.dravivo.m2ee.appcontainer

import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

class AdminServerTest {
  import ExampleApp.admin

  private def result(answer: (Int, JSONObject)) = answer._2.getInt("result")

  @Test
  def echoAnswers(): Unit = {
    val (status, answer) = admin("echo", new JSONObject().put("echo", "ping"))
    assertEquals(200, status)
    assertEquals(0, answer.getInt("result"))
    assertEquals("ping", answer.getJSONObject("feedback").getString("echo"))
    assertEquals(2, result(admin("echo")))
  }

  @Test
  def refusesBadRequests(): Unit = {
    val echo = new JSONObject().put("echo", 1)
    assertEquals(-4, result(admin("echo", echo, password = "wrong")))
    assertEquals(-3, result(admin("echo", echo, method = "GET")))
    assertEquals(-2, result(admin("echo", echo, contentType = "text/plain")))
    assertEquals(-5, result(admin("no_such_action")))
    assertEquals(-6, result(admin("", body = Some("{not json"))))
    assertEquals(-1, result(admin("", body = Some(""))))
  }

  /** The README's sequence: the database is missing, its DDL is listed and run, then the app runs and serves HTTP. */
  @Test
  def startsTheExampleApp(): Unit = {
    val answers = ExampleApp.sequence.map { case (action, answer) => action -> answer }
    def answer(i: Int) = answers(i)._2
    assertEquals(2, answer(2).getInt("result"), answer(2).toString)
    assertTrue(answer(3).getJSONObject("feedback").getInt("count") > 0, answer(3).toString)
    assertEquals(0, answer(4).getInt("result"), answer(4).toString)
    assertEquals(0, answer(5).getInt("result"), answer(5).toString)
    assertEquals(0, answer(6).getJSONObject("feedback").getInt("count"), answer(6).toString)
    assertEquals("running", answer(7).getJSONObject("feedback").getString("status"))
    val page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/")).build(),
      HttpResponse.BodyHandlers.ofString())
    assertEquals(200, page.statusCode())
  }

  /** check_health answers from the example's health-check microflow Shop.HC_CheckHealth, whose empty diagnosis is healthy. */
  @Test
  def checksHealthWithTheModelsMicroflow(): Unit = {
    ExampleApp.sequence
    val (_, answer) = ExampleApp.admin("check_health")
    assertEquals("healthy", answer.getJSONObject("feedback").getString("health"), answer.toString)
  }

  /** The runtime's version comes from the build and is the one the example's model names. */
  @Test
  def aboutReportsTheVersion(): Unit = {
    ExampleApp.sequence
    assertEquals("1.0.0", admin("about")._2.getJSONObject("feedback").getString("version"))
  }

  /** The runtime's statistics beans on the platform MBean server, as a JMX client reads them. */
  @Test
  def exposesStatisticsOverJmx(): Unit = {
    ExampleApp.sequence
    val server = java.lang.management.ManagementFactory.getPlatformMBeanServer
    def attribute(bean: String, name: String) = server.getAttribute(new javax.management.ObjectName(s"com.dravivo:type=$bean"), name)
    assertTrue(attribute("General", "Entities").asInstanceOf[Int] > 20)
    assertTrue(attribute("DataStorage", "Inserts").asInstanceOf[Long] > 0)
  }
}
