package com.dravivo.m2ee.appcontainer

import java.net.{ServerSocket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path, Paths}
import java.util.Base64

import com.dravivo.logging.{ILogManager, LogLevel, LogMessage, LogSubscriber}
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import org.json.JSONObject

import scala.jdk.CollectionConverters._

/**
 * The program as the README starts it, once for all tests: the launcher, then the README's admin calls with a copy of
 * the example app in a temporary folder. `sequence` keeps each call's answer.
 */
object ExampleApp {
  val Password = "secret"
  private val client = HttpClient.newHttpClient()

  lazy val launched: Launcher.Launched = Launcher.start(0, Password, "127.0.0.1")

  def admin(action: String, params: JSONObject = new JSONObject(), password: String = Password, method: String = "POST",
            contentType: String = "application/json", body: Option[String] = None): (Int, JSONObject) = {
    val text = body.getOrElse(new JSONObject().put("action", action).put("params", params).toString)
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${launched.adminPort}/"))
      .header("Content-Type", contentType)
      .header("X-Admin-Authentication", Base64.getEncoder.encodeToString(password.getBytes("UTF-8")))
      .method(method, if (method == "GET") HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(text)).build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), new JSONObject(response.body()))
  }

  lazy val runtimePort: Int = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }

  lazy val basePath: Path = {
    val target = Files.createTempDirectory("example-app")
    val source = Paths.get("example")
    Files.walk(source).iterator.asScala.foreach { p =>
      val copy = target.resolve(source.relativize(p).toString)
      if (Files.isDirectory(p)) Files.createDirectories(copy) else Files.copy(p, copy)
    }
    target
  }

  /** The SMTP server that the example's constants Shop.SmtpHost and Shop.SmtpPort name (GreenMail, on a free port). */
  lazy val smtp: GreenMail = { val mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)); mail.start(); mail }

  /** The messages logged from the launch on, at level INFO and above. */
  val log = new java.util.concurrent.ConcurrentLinkedQueue[String]()

  /** Settings added to the README's update_configuration; a test JVM of its own sets them before the app starts. */
  var settings: Map[String, AnyRef] = Map.empty

  /** The README's calls with the example app, in order, with their answers. */
  lazy val sequence: Seq[(String, JSONObject)] = {
    val path = basePath.toAbsolutePath.toString
    launched.get(classOf[ILogManager]).get.registerLogSubscriber(new LogSubscriber("ExampleApp", LogLevel.INFO) {
      def processMessage(m: LogMessage): Unit = log.add(String.valueOf(m.message))
    })
    Seq(
      "update_appcontainer_configuration" -> new JSONObject().put("runtime_port", runtimePort),
      "update_configuration" -> new JSONObject(settings.asJava).put("BasePath", path).put("RuntimePath", path).put("DTAPMode", "D")
        .put("ScheduledEventExecution", "ALL").put("MicroflowConstants", new JSONObject()
          .put("Shop.ShopODataLocation", s"http://127.0.0.1:$runtimePort/odata/shop/v1/")
          .put("Shop.OrderWebServiceLocation", s"http://127.0.0.1:$runtimePort/ws/OrderWebService/1")
          .put("Shop.SmtpHost", "127.0.0.1").put("Shop.SmtpPort", smtp.getSmtp.getPort.toString)),
      "start" -> new JSONObject(),
      "get_ddl_commands" -> new JSONObject(),
      "execute_ddl_commands" -> new JSONObject(),
      "start" -> new JSONObject(),
      "get_ddl_commands" -> new JSONObject(),
      "runtime_status" -> new JSONObject()
    ).map { case (action, params) => action -> admin(action, params)._2 }
  }

  /** The started app's component of the type. */
  /** Waits up to 20 seconds for a condition that background work makes true, and asserts it. */
  def await(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 20000
    while (!condition && System.currentTimeMillis < deadline) Thread.sleep(100)
    org.junit.jupiter.api.Assertions.assertTrue(condition)
  }

  def component[T](cls: Class[T]): T = { sequence; launched.get(cls).get }

  /** A Shop.Order with the number and amount, committed through the started app's core. */
  def order(number: Int, amount: String): com.dravivo.systemwideinterfaces.core.IDravivoObject = {
    val core = component(classOf[com.dravivo.basis.component.InternalCore])
    val context = core.createSystemContext()
    val order = core.instantiate(context, "Shop.Order")
    order.setValue(context, "Number", Int.box(number))
    order.setValue(context, "Amount", new java.math.BigDecimal(amount))
    core.commit(context, order)
  }
}
