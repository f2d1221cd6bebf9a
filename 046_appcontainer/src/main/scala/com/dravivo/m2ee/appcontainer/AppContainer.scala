/*
 * Runs the admin HTTP endpoint and holds the runtime's Jetty server. startAdminServer puts one
 * servlet on every path of a separate admin Jetty server. Each request goes through handle, which
 * checks the method, the content type and the password in that order and then reads and parses the
 * body. It then goes through run, which looks up the named action and turns its result or
 * exception into a status and a JSON answer. setRuntimeServer swaps the runtime server and
 * shutDown stops it; registerWebSocketEndpoint needs setRuntimeServletContextHandler to have run
 * first.
 */
package com.dravivo.m2ee.appcontainer

import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{AdminAction, AdminException, AdminHandlerErrorCode, IMxRuntime, InfoAdminException}
import com.dravivo.m2ee.appcontainer.server.Util
import com.dravivo.m2ee.appcontainer.util.AdminRuntimeException
import org.eclipse.jetty.http.MimeTypes
import org.eclipse.jetty.server._
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.eclipse.jetty.websocket.javax.server.internal.JavaxWebSocketServerContainer
import org.json.{JSONException, JSONObject}

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import javax.websocket.Endpoint
import javax.websocket.server.ServerEndpointConfig
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * The app container: the admin HTTP port, which takes JSON admin actions by name, and the runtime's Jetty server,
 * which update_appcontainer_configuration builds. A request is a POST with content type application/json, the
 * password base64-encoded in the X-Admin-Authentication header and a body {"action": name, "params": {...}};
 * the answer is {"result": code, "feedback": {...}} or {"result": code, "message": text}. The runtime and the logger
 * are looked up when used, since the container exists before the components that provide them.
 */
class AppContainer(adminPort: Int, adminPassword: String, listenAddress: String, runtime: => IMxRuntime, logger: => ILogNode)
    extends com.dravivo.m2ee.api.AppContainer {

  /**
   * Actions by name; registering a second action under the same name replaces the first. A
   * concurrent map lets actions be registered from other threads while the servlet reads it.
   */
  private val adminActions = new ConcurrentHashMap[String, AdminAction]()
  /**
   * Starts from Jetty's default extension mappings; addMimeType extends them and getMimeType reads
   * them.
   */
  private val mimeTypes = new MimeTypes()
  /**
   * Volatile so that a server set on one thread, such as an admin request's, is seen by the
   * Shutdown thread and by later requests.
   */
  @volatile private var runtimeServer: Option[Server] = None
  @volatile private var runtimeContext: Option[ServletContextHandler] = None
  private val adminServer = new Server()

  // echo answers its echo parameter unchanged, so {"echo": "x"} gives feedback {"echo": "x"};
  // without that parameter it fails with NoPing.
  registerAdminAction(action("echo") { params =>
    if (!params.has("echo")) throw new InfoAdminException(AdminHandlerErrorCode.Echo.NoPing)
    new JSONObject().put("echo", params.get("echo"))
  })
  registerAdminAction(action("start") { _ =>
    // runtime is by-name, so this check looks it up again on each call; it is null while the
    // component that provides it has not been made.
    if (runtime == null) throw new InfoAdminException(AdminHandlerErrorCode.Start.InvalidState)
    runtime.start()
    new JSONObject()
  })
  registerAdminAction(action("shutdown") { _ =>
    // Runs on its own thread so that this request is still answered before the admin server stops.
    // It stops the runtime first, then the admin server, and then exits the process.
    new Thread(() => { shutDown(); shutdownAdminHandler(true) }, "Shutdown").start()
    new JSONObject()
  })

  /**
   * Wraps a function as a named AdminAction whose execute only applies it to the params.
   */
  private def action(name: String)(body: JSONObject => JSONObject): AdminAction = new AdminAction(name) {
    override def execute(params: JSONObject): JSONObject = body(params)
  }

  /** Starts the admin server; returns the port it listens on. */
  def startAdminServer(): Int = {
    // One connector on the configured address and port. With port 0 the system picks a free port,
    // which is why the port is read back from the connector after start.
    val connector = new ServerConnector(adminServer)
    connector.setHost(listenAddress)
    connector.setPort(adminPort)
    adminServer.addConnector(connector)
    val context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS)
    context.addServlet(new ServletHolder(new AdminServlet), "/*")
    adminServer.setHandler(context)
    adminServer.start()
    logger.info(s"Admin server listening on port ${connector.getLocalPort}")
    connector.getLocalPort
  }

  override def getRuntime: IMxRuntime = runtime

  /**
   * Jetty looks mime types up by file name, so the extension is turned into one; "png" is looked
   * up as "file.png".
   */
  override def getMimeType(extension: String): String = mimeTypes.getMimeByExtension("file." + extension)

  override def addMimeType(mimeType: String, extension: String): Unit = mimeTypes.addMimeMapping(extension, mimeType)

  override def registerAdminAction(adminAction: AdminAction): Unit = adminActions.put(adminAction.getName, adminAction)

  /**
   * Monitoring actions share the admin map, so a monitoring action and an admin action with the
   * same name replace each other.
   */
  override def registerMonitoringAction(monitoringAction: AdminAction): Unit = registerAdminAction(monitoringAction)

  override def registerWebSocketEndpoint(path: String, endpoint: Endpoint): Unit = {
    // Fails with IllegalStateException until setRuntimeServletContextHandler has been called.
    val context = runtimeContext.getOrElse(throw new IllegalStateException("The runtime server is not set up"))
    // The configurator returns the given endpoint instead of letting the container build one per
    // session, so every connection on this path uses that same object.
    val config = ServerEndpointConfig.Builder.create(endpoint.getClass, path).configurator(new ServerEndpointConfig.Configurator {
      override def getEndpointInstance[T](endpointClass: Class[T]): T = endpoint.asInstanceOf[T]
    }).build()
    JavaxWebSocketServerContainer.getContainer(context.getServletContext).addEndpoint(config)
  }

  def setRuntimeServer(server: Server): Unit = {
    // The old server is stopped before the new one starts, so the new one can bind the same port.
    runtimeServer.foreach(_.stop())
    server.start()
    runtimeServer = Some(server)
  }

  def getRuntimeServer: Option[Server] = runtimeServer

  def setRuntimeServletContextHandler(handler: ServletContextHandler): Unit = runtimeContext = Some(handler)

  /**
   * Builds one connector per address from Util.addresses, all on the same port and HTTP
   * configuration; a null or empty address list gives a single connector with no host. The caller
   * adds the connectors to the server.
   */
  def getConnectors(server: Server, port: Int, httpConfiguration: HttpConfiguration, listenAddresses: String): java.util.List[Connector] =
    Util.addresses(listenAddresses).map { address =>
      val connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration))
      connector.setHost(address)
      connector.setPort(port)
      connector: Connector
    }.asJava

  override def shutDown(): Unit = {
    // A failing runtime shutdown is logged and does not keep the runtime server from being
    // stopped.
    if (runtime != null) try runtime.shutdown() catch { case NonFatal(e) => logger.error("Runtime shutdown failed", e) }
    runtimeServer.foreach(_.stop())
    runtimeServer = None
  }

  override def shutdownAdminHandler(systemExit: Boolean): Unit = {
    adminServer.stop()
    // The JVM exits only when asked to, as the shutdown action does.
    if (systemExit) System.exit(com.dravivo.m2ee.api.IAppContainer.EXIT_CODE_WOOT)
  }

  private class AdminServlet extends HttpServlet {
    override def service(request: HttpServletRequest, response: HttpServletResponse): Unit = {
      // The answer is computed before anything is written, so a write failure can still fall back
      // to a 500 as long as the response is not committed.
      val (status, answer) = handle(request)
      try {
        response.setStatus(status)
        response.setContentType("application/json")
        response.getOutputStream.write(answer.toString.getBytes(StandardCharsets.UTF_8))
      } catch {
        case NonFatal(e) =>
          logger.error("Could not write the admin response", e)
          if (!response.isCommitted) response.sendError(500, AdminHandlerErrorCode.NotWritable.info)
      }
    }

    private def error(status: Int, code: AdminHandlerErrorCode) =
      (status, new JSONObject().put("result", code.code).put("message", code.info))

    private def handle(request: HttpServletRequest): (Int, JSONObject) = {
      // A header that is not valid base64 counts as no password at all.
      val password = Option(request.getHeader("X-Admin-Authentication"))
        .flatMap(h => scala.util.Try(Base64.getDecoder.decode(h.trim)).toOption)
      // Each check decides the status when it fails: 405 comes first, then 415, then 401. All
      // three are checked before the body is read.
      if (!"POST".equals(request.getMethod)) error(405, AdminHandlerErrorCode.InvalidHttpMethod)
      else if (!Option(request.getContentType).exists(_.toLowerCase.startsWith("application/json")))
        error(415, AdminHandlerErrorCode.InvalidContentType)
      else if (!password.exists(MessageDigest.isEqual(_, adminPassword.getBytes(StandardCharsets.UTF_8))))
        error(401, AdminHandlerErrorCode.Forbidden)
      else {
        val body = scala.util.Try(new String(request.getInputStream.readAllBytes(), StandardCharsets.UTF_8).trim)
        body.toOption match {
          case None => error(400, AdminHandlerErrorCode.NotReadable)
          // An empty body or the literal null gets NullRequest rather than NotReadable.
          case Some("") | Some("null") => error(400, AdminHandlerErrorCode.NullRequest)
          case Some(text) =>
            // A body that is not a JSON object, such as an array, is NotReadable.
            scala.util.Try(new JSONObject(text)).toOption match {
              case None => error(400, AdminHandlerErrorCode.NotReadable)
              case Some(json) => run(json)
            }
        }
      }
    }

    private def run(json: JSONObject): (Int, JSONObject) = {
      // A missing action field gives the empty string, which normally finds no action and so leads
      // to a 404.
      val name = json.optString("action")
      Option(adminActions.get(name)) match {
        case None => error(404, AdminHandlerErrorCode.ActionNotFound)
        case Some(action) =>
          // params is optional; when it is absent or not an object, the action gets an empty
          // object.
          val params = Option(json.optJSONObject("params")).getOrElse(new JSONObject())
          try {
            // An action may return null; the answer then carries an empty feedback object.
            val feedback = Option(action.execute(params)).getOrElse(new JSONObject())
            (200, new JSONObject().put("result", 0).put("feedback", feedback))
          } catch {
            // Failures an action signals are answered with HTTP 200 and their own result code, so
            // the client reads the outcome from result, not from the status.
            case e: AdminException =>
              logger.debug(s"Admin action '$name' failed: ${e.getMessage}")
              val answer = new JSONObject().put("result", e.getResultCode).put("message", e.getMessage)
              Option(e.getFeedback).foreach(answer.put("feedback", _))
              Option(e.getCause).foreach(c => answer.put("cause", String.valueOf(c.getMessage)))
              (200, answer)
            case e: AdminRuntimeException =>
              (200, new JSONObject().put("result", e.resultCode).put("message", e.getMessage))
            // A JSONException from the action is answered 400 with NotWritable.
            case e: JSONException => error(400, AdminHandlerErrorCode.NotWritable)
            // Any other failure is logged with its stack and answered 500 with the unknown-error
            // exit code as result.
            case NonFatal(e) =>
              logger.error(s"Admin action '$name' failed", e)
              (500, new JSONObject().put("result", com.dravivo.m2ee.api.IAppContainer.EXIT_CODE_UNKNOWN_ERROR).put("message", String.valueOf(e.getMessage)))
          }
      }
    }
  }
}
