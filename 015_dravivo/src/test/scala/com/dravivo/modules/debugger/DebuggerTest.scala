/*
 * Drives the runtime's debugger HTTP endpoint as a client would. Each test enables the debugger
 * through the admin API with a random password and starts a session with a breakpoint on
 * Shop.ACT_PlaceOrder. It then runs its checks with the session token and disables the debugger at
 * the end. The main test runs the microflow in a Future, so that the run can block at the
 * breakpoint while the test polls events, reads variables and objects, steps and continues.
 */
package com.dravivo.modules.debugger

import java.math.BigDecimal
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.{Base64, UUID}

import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.appcontainer.ExampleApp
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global

/** A debugger client over the runtime port: session, breakpoint on Shop.ACT_PlaceOrder, pause, variables, step, continue. */
class DebuggerTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val client = HttpClient.newHttpClient()
  /**
   * A fresh password for each test instance; debugging sets it through the admin API before any
   * debugger request is made.
   */
  private val password = "dbg" + UUID.randomUUID()
  /**
   * Commit is the object id the session's breakpoint is set on; Split is the id at which the run
   * pauses after a step_over.
   */
  private val Commit = "00000000-0000-0000-0001-000000000009"
  private val Split = "00000000-0000-0000-0001-00000000000b"

  /**
   * Each request is a JSON POST with action, params and, when given, the session token; putOpt
   * leaves session_token out when it is null. The password travels Base64-encoded in a header, and
   * the reply is parsed as JSON whatever its status code.
   */
  private def call(action: String, params: JSONObject = new JSONObject, token: String = null, pw: String = password): (Int, JSONObject) = {
    val body = new JSONObject().put("action", action).put("params", params).putOpt("session_token", token)
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/debugger/"))
      .header("X-Debugger-Authentication", Base64.getEncoder.encodeToString(pw.getBytes("UTF-8")))
      .POST(HttpRequest.BodyPublishers.ofString(body.toString)).build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), new JSONObject(response.body()))
  }
  private def ok(action: String, params: JSONObject, token: String): JSONObject = {
    val (code, answer) = call(action, params, token)
    // Success needs HTTP 200 and status 0 in the body; a missing status reads as -1 and fails too,
    // with the whole answer shown as the message.
    assertEquals((200, 0), (code, answer.optInt("status", -1)), answer.toString)
    answer.getJSONObject("result")
  }
  private def breakpoint(objectId: String) =
    new JSONObject().put("microflow_name", "Shop.ACT_PlaceOrder").put("object_id", objectId).put("condition", "")
  /**
   * The finally block disables the debugger even when an assertion fails.
   */
  private def debugging(test: String => Unit): Unit = try {
    assertEquals(200, ExampleApp.admin("enable_debugger", new JSONObject().put("password", password))._1)
    val started = ok("start_session", new JSONObject().put("breakpoints", new org.json.JSONArray().put(breakpoint(Commit))), null)
    assertEquals((0, "1.0.0"), (started.getJSONArray("paused_microflows").length, started.optString("runtime_version")))
    test(started.getString("session_token"))
  } finally ExampleApp.admin("disable_debugger")
  private def status = ExampleApp.admin("get_debugger_status")._2.getJSONObject("feedback")
  private def pausedAt(token: String, objectId: String): JSONObject = {
    // Exactly one event is expected: the pause of Shop.ACT_PlaceOrder at the given object.
    val events = ok("poll_events", new JSONObject, token).getJSONArray("events")
    assertEquals(1, events.length, events.toString)
    assertEquals("paused_microflow", events.getJSONObject(0).getString("type"))
    val data = events.getJSONObject(0).getJSONObject("data")
    assertEquals(("Shop.ACT_PlaceOrder", objectId), (data.getString("microflow_name"), data.getString("object_id")))
    data
  }

  @Test
  def pausesStepsAndContinuesAMicroflow(): Unit = debugging { token =>
    val context = core.createSystemContext()
    val customer = core.instantiate(context, "Shop.Customer")
    customer.setValue(context, "Name", "C" + UUID.randomUUID())
    core.commit(context, customer)
    // The microflow runs on another thread because it blocks at the breakpoint until the debugger
    // releases it.
    val run = Future(core.microflowCall("Shop.ACT_PlaceOrder").withParam("Customer", customer)
      .withParam("Amount", new BigDecimal("150.50")).execute[IDravivoObject](context))
    val paused = pausedAt(token, Commit)
    val debugId = paused.getString("debug_id")
    val variables = paused.getJSONObject("variables")
    assertEquals("150.5", variables.getJSONObject("Amount").getString("value"))
    assertEquals("Shop.Order", variables.getJSONObject("NewOrder").getString("entity"))
    assertEquals(debugId, ok("get_paused_microflows", new JSONObject, token).getJSONArray("paused_microflows").getJSONObject(0).getString("debug_id"))
    assertEquals(1, status.getInt("number_of_paused_microflows"))
    val order = ok("get_object", new JSONObject().put("debug_id", debugId).put("variable_name", "NewOrder"), token).getJSONObject("object")
    assertEquals("150.5", order.getJSONObject("members").getJSONObject("Amount").getString("value"))
    assertFalse(run.isCompleted)

    ok("step_over", new JSONObject().put("debug_id", debugId), token)
    // The same debug_id pauses again at the next object, so stepping continues the same run.
    assertEquals(debugId, pausedAt(token, Split).getString("debug_id"))
    ok("continue", new JSONObject().put("debug_id", debugId), token)
    // compareTo is used instead of equals because BigDecimal equals also compares scale, and
    // 150.50 against 150.5 would differ.
    assertEquals(0, new BigDecimal("150.5").compareTo(Await.result(run, 20.seconds).getValue[BigDecimal](context, "Amount")))
    assertEquals(0, ok("get_paused_microflows", new JSONObject, token).getJSONArray("paused_microflows").length)
    // With the breakpoint removed, a second run has to finish within the timeout without pausing.
    ok("remove_breakpoint", new JSONObject().put("object_id", Commit), token)
    Await.result(Future(core.microflowCall("Shop.ACT_PlaceOrder").withParam("Customer", customer)
      .withParam("Amount", new BigDecimal(1)).execute[IDravivoObject](context)), 20.seconds)
  }

  /** A wrong password gets 401 and an empty answer; a wrong session token, an unknown id or activity gets status 2. */
  @Test
  def refusesWrongPasswordTokenAndIds(): Unit = debugging { token =>
    // The body is compared as text, so the answer must be exactly {}.
    assertEquals((401, "{}"), { val (c, a) = call("get_paused_microflows", token = token, pw = "wrong"); (c, a.toString) })
    val (_, badToken) = call("get_paused_microflows", token = UUID.randomUUID().toString)
    assertEquals((2, "Could not read session token: Invalid session token."), (badToken.getInt("status"), badToken.getString("message")))
    val (_, unknown) = call("continue", new JSONObject().put("debug_id", UUID.randomUUID().toString), token)
    assertEquals(2, unknown.getInt("status"), unknown.toString)
    val (_, missing) = call("add_breakpoint", breakpoint(UUID.randomUUID().toString), token)
    assertEquals(2, missing.getInt("status"), missing.toString)
    // The refused requests do not end the session: a client is still reported as connected.
    assertTrue(status.getBoolean("client_connected"))
  }
}
