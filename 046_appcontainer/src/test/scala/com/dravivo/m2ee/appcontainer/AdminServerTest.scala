package com.dravivo.m2ee.appcontainer

import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.Base64

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdminServerTest {
  private val launched = Launcher.start(0, "secret", "127.0.0.1")
  private val client = HttpClient.newHttpClient()

  private def call(body: String, password: String = "secret", method: String = "POST",
                   contentType: String = "application/json"): (Int, JSONObject) = {
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${launched.adminPort}/"))
      .header("Content-Type", contentType)
      .header("X-Admin-Authentication", Base64.getEncoder.encodeToString(password.getBytes("UTF-8")))
      .method(method, if (method == "GET") HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body)).build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), new JSONObject(response.body()))
  }

  private def result(answer: (Int, JSONObject)) = answer._2.getInt("result")

  @Test
  def echoAnswers(): Unit = {
    val (status, answer) = call("""{"action": "echo", "params": {"echo": "ping"}}""")
    assertEquals(200, status)
    assertEquals(0, answer.getInt("result"))
    assertEquals("ping", answer.getJSONObject("feedback").getString("echo"))
    assertEquals(2, result(call("""{"action": "echo", "params": {}}""")))
  }

  @Test
  def refusesBadRequests(): Unit = {
    val echo = """{"action": "echo", "params": {"echo": 1}}"""
    assertEquals(-4, result(call(echo, password = "wrong")))
    assertEquals(-3, result(call(echo, method = "GET")))
    assertEquals(-2, result(call(echo, contentType = "text/plain")))
    assertEquals(-5, result(call("""{"action": "no_such_action"}""")))
    assertEquals(-6, result(call("{not json")))
    assertEquals(-1, result(call("")))
  }

  @AfterAll
  def stop(): Unit = {
    launched.container.shutDown()
    launched.container.shutdownAdminHandler(false)
  }
}
