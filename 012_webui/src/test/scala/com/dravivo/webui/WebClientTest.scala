package com.dravivo.webui

import java.net.{CookieManager, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.{Date, UUID}

import com.dravivo.basis.action.system.SessionKeepAliveUpdateAction
import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.m2ee.appcontainer.ExampleApp
import org.json.{JSONArray, JSONObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** The web client back end (`xas/`) over HTTP at the started example app's runtime port. */
class WebClientTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val component = ExampleApp.component(classOf[MxRuntime]).getMainComponent
  private val context = core.createSystemContext()
  private val Good = "Str0ng!pass#word"
  private val NoOrders = "//Shop.Order[Number < 0]"
  private val users = mutable.Buffer[String]()

  /** The trial's session limit holds for all tests: this test's users' sessions are logged out. */
  @AfterEach def logout(): Unit = core.getActiveSessions.asScala.filter(s => users.contains(s.getUserName)).foreach(core.logout)

  /** One browser: its cookies and the CSRF token its login answered. */
  private class Client {
    private val cookies = new CookieManager()
    private val http = HttpClient.newBuilder().cookieHandler(cookies).build()
    var csrf = ""
    def session: Option[String] = cookies.getCookieStore.getCookies.asScala.find(_.getName == "XASSESSIONID").map(_.getValue)
    def send(action: String, params: JSONObject = new JSONObject(), contentType: String = "application/json"): (Int, JSONObject) = {
      val body = new JSONObject().put("action", action).put("params", params).toString
      val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/xas/"))
        .header("Content-Type", contentType).header("X-Csrf-Token", csrf).POST(HttpRequest.BodyPublishers.ofString(body)).build()
      val response = http.send(request, HttpResponse.BodyHandlers.ofString())
      (response.statusCode(), if (response.body().isEmpty) new JSONObject() else new JSONObject(response.body()))
    }
    def login(user: String, password: String = Good): Int = {
      val (status, body) = send("login", new JSONObject().put("username", user).put("password", password))
      if (status == 200) csrf = body.getString("csrftoken")
      status
    }
    def retrieve(xpath: String, schema: JSONObject = new JSONObject()) =
      send("retrieve_by_xpath", new JSONObject().put("xpath", xpath).put("schema", schema))
  }

  private def adminUser(): String = {
    val user = "w" + UUID.randomUUID().toString.take(8)
    users += user
    assertEquals(0, ExampleApp.admin("create_admin_user", new JSONObject().put("username", user).put("password", Good))._2.getInt("result"))
    user
  }

  /** A logged-in client that has asked for its session data, as the client does first. */
  private def loggedIn(user: String = adminUser()): (Client, JSONObject) = {
    val client = new Client
    assertEquals(200, client.login(user))
    val (status, data) = client.send("get_session_data")
    assertEquals(200, status, data.toString)
    assertEquals(client.csrf, data.getString("csrftoken"))
    (client, data)
  }

  @Test
  def logsInGetsSessionDataRetrievesOrdersAndLogsOut(): Unit = {
    val number = (UUID.randomUUID().getMostSignificantBits & 0x3fffffff).toInt
    val order = core.instantiate(context, "Shop.Order")
    order.setValue(context, "Number", Int.box(number))
    core.commit(context, order)

    val user = adminUser()
    val (client, data) = loggedIn(user)
    assertEquals(List("Administrator"), data.getJSONArray("roles").toList.asScala)
    assertEquals(user, core.getActiveSession(user).getUserName)

    val xpath = s"//Shop.Order[Number = $number]"
    val (status, objects) = client.retrieve(xpath)
    assertEquals(200, status, objects.toString)
    assertEquals(List(order.getId.toLong.toString), objects.getJSONArray("resultGuids").toList.asScala.map(_.toString))
    val (_, rows) = client.retrieve(xpath, new JSONObject().put("attributes", new JSONArray().put("Number")))
    val row = rows.getJSONArray("mxobjects").getJSONObject(0)
    assertEquals((order.getId.toLong.toString, number.toString), (row.get("guid").toString, row.getJSONObject("attributes").getJSONObject("Number").get("value").toString), rows.toString)

    assertEquals(200, client.send("logout")._1)
    assertNull(core.getActiveSession(user))
    assertEquals(401, client.retrieve(xpath)._1)
  }

  @Test
  def wrongPasswordsMissingSessionsAndWrongTokensAreRefused(): Unit = {
    val user = adminUser()
    val client = new Client
    assertEquals(401, client.login(user, "wrong"))
    assertEquals(401, client.login("nobody" + UUID.randomUUID()))
    assertEquals(401, client.retrieve(NoOrders)._1)
    // The example checks nothing, so guests may log in: the client's first request without a session starts a guest session.
    assertEquals(200, client.send("get_session_data")._1)
    assertEquals(200, client.send("logout")._1)

    val session = loggedIn(user)._1
    val token = session.csrf
    session.csrf = UUID.randomUUID().toString
    assertEquals(401, session.retrieve(NoOrders)._1)
    assertEquals((401, "Invalid session, please login"), { val (s, b) = session.send("no_such_action"); (s, b.getString("result")) })
    session.csrf = token
    // Only JSON requests are taken; an action the client does not know fails inside the session.
    assertEquals(401, session.send("keepalive", contentType = "text/plain")._1)
    assertEquals((560, 560), { val (s, b) = session.send("no_such_action"); (s, b.getInt("result")) })
  }

  @Test
  def idleSessionsAreCleanedUpAndKeptAliveOnesStay(): Unit = {
    val (idle, kept) = (loggedIn()._1, loggedIn()._1)
    // Both sessions were last active longer ago than the session timeout.
    val longAgo = new Date(System.currentTimeMillis - core.getConfiguration.getSessionTimeout - 60000)
    Seq(idle, kept).foreach { c =>
      val o = component.sessionManager.getSessionById(UUID.fromString(c.session.get)).get.getDravivoObject
      o.setValue(context, "LastActive", longAgo)
      o.setValue(context, "LastActionExecution", longAgo)
      core.commit(context, o)
    }
    assertEquals(200, kept.send("keepalive")._1)
    // The scheduler's keep-alive update, then its session cleanup.
    new SessionKeepAliveUpdateAction(component).execute()
    component.sessionManager.cleanupPersistentSessions(core.createSystemContext())

    assertEquals(401, idle.retrieve(NoOrders)._1)
    assertTrue(core.createXPathQuery("//System.Session[SessionId = $id]").setVariable("id", idle.session.get).execute(context).isEmpty)
    assertEquals(200, kept.retrieve(NoOrders)._1)
  }
}
