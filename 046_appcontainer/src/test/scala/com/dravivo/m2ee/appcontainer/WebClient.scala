/*
 * A test-side browser for the example app's runtime port. One HttpClient shares a CookieManager,
 * so the session cookie from login is sent on later calls. send posts a JSON action to /xas/ with
 * the current CSRF token. login keeps the token from a successful answer, so it must precede calls
 * that need one. Files go through /file: downloads by query, uploads as a hand-built multipart
 * body.
 */
package com.dravivo.m2ee.appcontainer

import java.net.{CookieManager, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.UUID

import org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters._

/** One browser: its cookies and the CSRF token its login answered. */
class WebClient {
  private val cookies = new CookieManager()
  private val http = HttpClient.newBuilder().cookieHandler(cookies).build()
  /**
   * Empty until a login answers 200; sent as X-Csrf-Token on every send and upload.
   */
  var csrf = ""
  /**
   * The session id from the cookie store, or None before the server has set one.
   */
  def session: Option[String] = cookies.getCookieStore.getCookies.asScala.find(_.getName == "XASSESSIONID").map(_.getValue)
  def send(action: String, params: JSONObject = new JSONObject(), contentType: String = "application/json",
           changes: JSONObject = null, objects: Seq[JSONObject] = Nil, operationId: String = null): (Int, JSONObject) = {
    // putOpt drops null values, so a null changes, a null operationId and an empty objects list
    // are all left out of the body.
    val body = new JSONObject().put("action", action).put("params", params).putOpt("changes", changes).putOpt("operationId", operationId)
      .putOpt("objects", Option.when(objects.nonEmpty)(new JSONArray(objects.toArray)).orNull).toString
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/xas/"))
      .header("Content-Type", contentType).header("X-Csrf-Token", csrf).POST(HttpRequest.BodyPublishers.ofString(body)).build()
    // An empty response body becomes an empty JSON object rather than a parse error.
    val response = http.send(request, HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), if (response.body().isEmpty) new JSONObject() else new JSONObject(response.body()))
  }
  def login(user: String, password: String = WebClient.Password): Int = {
    val (status, body) = send("login", new JSONObject().put("username", user).put("password", password))
    // A failed login keeps the previous token and only reports its status.
    if (status == 200) csrf = body.getString("csrftoken")
    status
  }
  def retrieve(xpath: String, schema: JSONObject = new JSONObject()) =
    // The schema defaults to an empty object, which is still sent.
    send("retrieve_by_xpath", new JSONObject().put("xpath", xpath).put("schema", schema))
  private def file(query: String) = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/file?$query"))
  def download(query: String): HttpResponse[Array[Byte]] = http.send(file(query).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
  /** The client's file upload: one multipart part "content" with the file's name, the CSRF token as header. */
  def upload(query: String, name: String, bytes: Array[Byte]): (Int, String) = {
    val boundary = UUID.randomUUID().toString
    // The random boundary is unlikely to occur in the file bytes; the name is inserted unescaped
    // into the filename parameter.
    val head = s"--$boundary\r\nContent-Disposition: form-data; name=\"content\"; filename=\"$name\"\r\nContent-Type: application/octet-stream\r\n\r\n"
    // Header, raw bytes, then the closing boundary with its trailing dashes.
    val body = head.getBytes("UTF-8") ++ bytes ++ s"\r\n--$boundary--\r\n".getBytes("UTF-8")
    val response = http.send(file(query).header("Content-Type", s"multipart/form-data; boundary=$boundary").header("X-Csrf-Token", csrf)
      .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), response.body())
  }
}

object WebClient {
  /** A password that the example's password policy accepts. */
  val Password = "Str0ng!pass#word"
}
