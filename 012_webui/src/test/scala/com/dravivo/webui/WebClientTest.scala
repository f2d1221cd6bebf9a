/*
 * Drives the example app's web client back end over real HTTP and then checks what the runtime
 * holds, reading it back through InternalCore with a system context. Each test creates fresh admin
 * users through the app's admin API and logs them in with a WebClient that carries a session and a
 * CSRF token. Tests seed data directly with core.instantiate and commit, and make numbers and
 * names random from UUIDs so they do not collide with other data in the same running app. The
 * users buffer records every user name this instance creates, so the AfterEach hook can log out
 * only those sessions.
 */
package com.dravivo.webui

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.{Date, UUID}

import com.dravivo.basis.action.system.SessionKeepAliveUpdateAction
import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.m2ee.appcontainer.{ExampleApp, WebClient}
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import org.json.{JSONArray, JSONObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** The web client back end (`xas/`) over HTTP at the started example app's runtime port. */
class WebClientTest {
  /**
   * Core used for every direct read, write, query and session lookup; the tests compare its view
   * with what the HTTP answers claim.
   */
  private val core = ExampleApp.component(classOf[InternalCore])
  /**
   * Main component whose sessionManager maps a client's session id to its System.Session object;
   * it is also handed to SessionKeepAliveUpdateAction.
   */
  private val component = ExampleApp.component(classOf[MxRuntime]).getMainComponent
  /**
   * One system context shared by all direct reads and writes of this instance; the cleanup call in
   * the session test makes its own instead.
   */
  private val context = core.createSystemContext()
  /**
   * adminUser creates every user with this password, and loggedIn expects the one-argument login
   * to succeed for such a user.
   */
  private val Good = WebClient.Password
  /**
   * The tests only create orders with non-negative numbers, so this query finds none of their
   * orders; it is used where only the status of a retrieve matters.
   */
  private val NoOrders = "//Shop.Order[Number < 0]"
  /**
   * Names created by adminUser; the logout hook uses it as the filter over all active sessions.
   */
  private val users = mutable.Buffer[String]()

  /** The trial's session limit holds for all tests: this test's users' sessions are logged out. */
  @AfterEach def logout(): Unit = core.getActiveSessions.asScala.filter(s => users.contains(s.getUserName)).foreach(core.logout)

  /**
   * Creates an admin user through the app's admin API and returns the name, which is "w" plus the
   * first eight hex digits of a random UUID (nine characters, no hyphen).
   */
  private def adminUser(): String = {
    val user = "w" + UUID.randomUUID().toString.take(8)
    // Recorded before creation, so the logout hook still covers the user if the assertion below
    // fails.
    users += user
    // The admin call answers a pair whose second part is the JSON reply; a result of 0 is taken as
    // success.
    assertEquals(0, ExampleApp.admin("create_admin_user", new JSONObject().put("username", user).put("password", Good))._2.getInt("result"))
    user
  }

  /** A logged-in client that has asked for its session data, as the client does first. */
  private def loggedIn(user: String = adminUser()): (WebClient, JSONObject) = {
    // Each call builds its own WebClient, so two calls give two separate sessions; the
    // idle-session and stale-version tests rely on that.
    val client = new WebClient
    assertEquals(200, client.login(user))
    // get_session_data is sent first, as the real client does, and its answer is returned to
    // callers that check roles.
    val (status, data) = client.send("get_session_data")
    assertEquals(200, status, data.toString)
    // The token the client holds must equal the session's csrftoken; later tests swap client.csrf
    // to show refusal and then restore it.
    assertEquals(client.csrf, data.getString("csrftoken"))
    (client, data)
  }

  /**
   * Seeds an order directly, finds it through the client by XPath, first as ids and then as rows
   * with attributes, and checks that logout ends the runtime session.
   */
  @Test
  def logsInGetsSessionDataRetrievesOrdersAndLogsOut(): Unit = {
    // Masking with 0x3fffffff keeps the low 30 bits, so toInt is never negative (0 to 1073741823)
    // and the number is very unlikely to match another test's order.
    val number = (UUID.randomUUID().getMostSignificantBits & 0x3fffffff).toInt
    val order = core.instantiate(context, "Shop.Order")
    order.setValue(context, "Number", Int.box(number))
    core.commit(context, order)

    val user = adminUser()
    val (client, data) = loggedIn(user)
    assertEquals(List("Administrator"), data.getJSONArray("roles").toList.asScala)
    // The HTTP login must be visible as an active runtime session under the same user name.
    assertEquals(user, core.getActiveSession(user).getUserName)

    val xpath = s"//Shop.Order[Number = $number]"
    // Without a schema the answer lists matching ids under resultGuids; ids are the decimal
    // strings of getId.toLong.
    val (status, objects) = client.retrieve(xpath)
    assertEquals(200, status, objects.toString)
    assertEquals(List(order.getId.toLong.toString), objects.getJSONArray("resultGuids").toList.asScala.map(_.toString))
    // With an attributes schema the answer carries mxobjects rows whose attributes map each name
    // to an object holding its value.
    val (_, rows) = client.retrieve(xpath, new JSONObject().put("attributes", new JSONArray().put("Number")))
    val row = rows.getJSONArray("mxobjects").getJSONObject(0)
    // Both sides go through toString, so the comparison does not depend on which JSON number type
    // the parser produced.
    assertEquals((order.getId.toLong.toString, number.toString), (row.get("guid").toString, row.getJSONObject("attributes").getJSONObject("Number").get("value").toString), rows.toString)

    assertEquals(200, client.send("logout")._1)
    // After logout the runtime has no session for the user, and the same client's next retrieve
    // gets 401.
    assertNull(core.getActiveSession(user))
    assertEquals(401, client.retrieve(xpath)._1)
  }

  /**
   * Covers refused logins, requests without a session, a wrong CSRF token and a non-JSON content
   * type.
   */
  @Test
  def wrongPasswordsMissingSessionsAndWrongTokensAreRefused(): Unit = {
    val user = adminUser()
    val client = new WebClient
    // A wrong password and an unknown user both get 401, the same status, so the answer does not
    // reveal which case failed.
    assertEquals(401, client.login(user, "wrong"))
    assertEquals(401, client.login("nobody" + UUID.randomUUID()))
    assertEquals(401, client.retrieve(NoOrders)._1)
    // The example checks nothing, so guests may log in: the client's first request without a session starts a guest session.
    assertEquals(200, client.send("get_session_data")._1)
    // Ends the guest session started by the request above before the real user logs in on a new
    // client.
    assertEquals(200, client.send("logout")._1)

    val session = loggedIn(user)._1
    val token = session.csrf
    // With a random token even an unknown action gets 401 and the session message rather than 560,
    // so the token is checked before the action is looked up.
    session.csrf = UUID.randomUUID().toString
    assertEquals(401, session.retrieve(NoOrders)._1)
    assertEquals((401, "Invalid session, please login"), { val (s, b) = session.send("no_such_action"); (s, b.getString("result")) })
    // Restoring the saved token makes the same session usable again for the remaining checks.
    session.csrf = token
    // Only JSON requests are taken; an action the client does not know fails inside the session.
    assertEquals(401, session.send("keepalive", contentType = "text/plain")._1)
    // With a valid token the unknown action gets 560, and the body's result repeats the status.
    assertEquals((560, 560), { val (s, b) = session.send("no_such_action"); (s, b.getInt("result")) })
  }

  /**
   * Backdates two sessions, keeps one alive, runs the keep-alive update and the cleanup, and
   * expects only the other one to be removed.
   */
  @Test
  def idleSessionsAreCleanedUpAndKeptAliveOnesStay(): Unit = {
    // Two separate logged-in clients, one left idle and one kept alive.
    val (idle, kept) = (loggedIn()._1, loggedIn()._1)
    // Both sessions were last active longer ago than the session timeout.
    val longAgo = new Date(System.currentTimeMillis - core.getConfiguration.getSessionTimeout - 60000)
    // Both System.Session objects are backdated and committed, so the cleanup, which works on
    // stored sessions, sees them as expired.
    Seq(idle, kept).foreach { c =>
      // client.session is an optional id string; .get fails if the client holds no session, and
      // the session manager must still know the id.
      val o = component.sessionManager.getSessionById(UUID.fromString(c.session.get)).get.getDravivoObject
      o.setValue(context, "LastActive", longAgo)
      o.setValue(context, "LastActionExecution", longAgo)
      core.commit(context, o)
    }
    // Only kept sends keepalive after the backdating; the update action that runs next is expected
    // to record it so that cleanup spares kept.
    assertEquals(200, kept.send("keepalive")._1)
    // The scheduler's keep-alive update, then its session cleanup.
    new SessionKeepAliveUpdateAction(component).execute()
    // Cleanup must run after the keep-alive update; in the other order kept would still look idle
    // and be removed.
    component.sessionManager.cleanupPersistentSessions(core.createSystemContext())

    // The idle client is refused, and no System.Session row with its id is left.
    assertEquals(401, idle.retrieve(NoOrders)._1)
    assertTrue(core.createXPathQuery("//System.Session[SessionId = $id]").setVariable("id", idle.session.get).execute(context).isEmpty)
    assertEquals(200, kept.retrieve(NoOrders)._1)
  }

  /**
   * Request body naming the objects an action works on, e.g. guids("1", "2") gives
   * {"guids":["1","2"]}.
   */
  private def guids(ids: String*) = new JSONObject().put("guids", new JSONArray(ids.toArray))
  /**
   * Client change set for one object, e.g. change("5", "Name" -> "x") gives
   * {"5":{"Name":{"value":"x"}}}; if a member name is repeated, toMap keeps the last value.
   */
  private def change(id: String, members: (String, Any)*) =
    new JSONObject().put(id, new JSONObject(members.map { case (m, v) => m -> new JSONObject().put("value", v) }.toMap.asJava))
  /**
   * None when retrieveId returns null, which the tests read as "not stored".
   */
  private def stored(id: String) = Option(core.retrieveId(context, core.createDravivoIdentifier(id)))

  /**
   * Follows objects through the client's lifecycle: create in memory, refused and accepted
   * commits, rollback, delete, and a commit after each removal.
   */
  @Test
  def createsChangesCommitsRollsBackAndDeletesObjects(): Unit = {
    val (client, _) = loggedIn()
    // The client holds the new objects the answer sends and sends them back with its next requests.
    def create(entity: String) = {
      // instantiate answers the new id as actionResult along with the created objects; create
      // returns the id and the object that has that guid, and .get fails if it is missing.
      val (status, body) = client.send("instantiate", new JSONObject().put("objecttype", entity))
      assertEquals(200, status, body.toString)
      val id = body.get("actionResult").toString
      (id, body.getJSONArray("objects").asScala.collectFirst { case o: JSONObject if o.get("guid").toString == id => o }.get)
    }
    // Both objects exist only in the session so far, so the customer is not stored yet.
    val ((customer, c), (order, o0)) = (create("Shop.Customer"), create("Shop.Order"))
    assertEquals(None, stored(customer))

    // The required name refuses the commit with the client's validation answer; nothing is stored.
    val (refused, validation) = client.send("commit", guids(customer), objects = Seq(c))
    // The missing required name gives 551, and datavalidation names the object and the field Name.
    assertEquals(551, refused, validation.toString)
    val invalid = validation.getJSONArray("datavalidation").getJSONObject(0)
    assertEquals((customer, "Name"), (invalid.getString("guid"), invalid.getJSONArray("errorFields").getJSONObject(0).getString("name")))
    assertEquals(None, stored(customer))

    val name = "c" + UUID.randomUUID()
    // The same commit with a Name change succeeds and stores the name.
    val (s1, b1) = client.send("commit", guids(customer), changes = change(customer, "Name" -> name), objects = Seq(c))
    assertEquals(200, s1, b1.toString)
    assertEquals(name, stored(customer).get.getValue[String](context, "Name"))
    // Amount is sent as the string "12.50" and the association as the customer's id string; all
    // three changes are committed together.
    val (s2, b2) = client.send("commit", guids(order), changes = change(order, "Number" -> 7, "Amount" -> "12.50", "Shop.Order_Customer" -> customer), objects = Seq(o0))
    assertEquals(200, s2, b2.toString)
    val o = stored(order).get
    // compareTo gives 0 for 12.5 and 12.50, so a different decimal scale in storage does not fail
    // the check; the association comes back as an identifier.
    assertEquals((7, 0, customer), (o.getValue[Integer](context, "Number").intValue, new java.math.BigDecimal("12.5").compareTo(o.getValue(context, "Amount")), o.getValue[IDravivoIdentifier](context, "Shop.Order_Customer").toLong.toString))

    // A rolled-back change is reset in the client and not stored; a new object rolled back is gone, and committing it fails.
    val (s3, b3) = client.send("rollback", guids(order), changes = change(order, "Number" -> 8))
    assertEquals((200, List("Number")), (s3, b3.getJSONObject("resets").getJSONArray(order).toList.asScala), b3.toString)
    assertEquals(7, stored(order).get.getValue[Integer](context, "Number").intValue)
    // A new object that is rolled back no longer exists, so a later commit of its id gets 560.
    val (dropped, d) = create("Shop.Order")
    assertEquals(200, client.send("rollback", guids(dropped), objects = Seq(d))._1)
    assertEquals(560, client.send("commit", guids(dropped))._1)

    // Delete answers the deleted ids; the object is gone from storage and committing it afterwards
    // gets 560.
    val (s4, b4) = client.send("delete", guids(order))
    assertEquals((200, List(order)), (s4, b4.getJSONArray("deletes").toList.asScala), b4.toString)
    assertEquals(None, stored(order))
    assertEquals(560, client.send("commit", guids(order))._1)
    assertEquals(200, client.send("logout")._1)
  }

  /** A stored customer and the parameters of Shop.ACT_PlaceOrder for it and an amount of 150, as the client sends them. */
  private def placeOrderParams() = {
    // Stored directly with a name, since Name is required (the commit test shows an empty one
    // refused).
    val customer = core.instantiate(context, "Shop.Customer")
    customer.setValue(context, "Name", "c" + UUID.randomUUID())
    core.commit(context, customer)
    // Object parameters are sent as {"guid": id} and primitive ones as {"value": text}; the amount
    // of 150 travels as the string "150".
    val params = new JSONObject().put("Customer", new JSONObject().put("guid", customer.getId.toLong.toString))
      .put("Amount", new JSONObject().put("value", "150"))
    (customer, params)
  }

  /**
   * Runs a microflow by name, then checks refusal of an unknown microflow and of a parameter of
   * the wrong entity.
   */
  @Test
  def runsAMicroflowFromTheClient(): Unit = {
    val (customer, params) = placeOrderParams()
    val (client, _) = loggedIn()
    val (status, body) = client.send("executemicroflow", new JSONObject().put("name", "Shop.ACT_PlaceOrder").put("params", params))
    assertEquals(200, status, body.toString)
    val result = body.getJSONObject("actionResult")
    // An object result is typed ObjectReference, and its value is the id of the order the
    // microflow stored.
    assertEquals("ObjectReference", result.getString("type"))
    val order = stored(result.get("value").toString).get
    // The order holds amount 150, compared by compareTo, and points at the given customer.
    assertEquals((0, customer.getId), (new java.math.BigDecimal(150).compareTo(order.getValue(context, "Amount")), order.getValue[AnyRef](context, "Shop.Order_Customer")))

    val (unknown, error) = client.send("executemicroflow", new JSONObject().put("name", "Shop.NoSuchMicroflow").put("params", new JSONObject()))
    assertEquals(560, unknown, error.toString)

    // An object of another entity as the Customer is refused before the microflow runs; no order is placed.
    val wrong = new JSONObject(params.toString).put("Customer", new JSONObject().put("guid", order.getId.toLong.toString))
    // The params are copied through toString before Customer is replaced, so the original params
    // object is left as it was.
    assertEquals(560, client.send("executemicroflow", new JSONObject().put("name", "Shop.ACT_PlaceOrder").put("params", wrong))._1)
    // Exactly one order points at the customer, the one from the first call, so the refused call
    // placed none.
    assertEquals(1, core.createXPathQuery("//Shop.Order[Shop.Order_Customer = $c]").setVariable("c", customer.getId).execute(context).size)
    assertEquals(200, client.send("logout")._1)
  }

  /** The client creates the document and commits it; the upload names the stored document. */
  private def newDocument(client: WebClient, entity: String): String = {
    // Instantiates and then commits with every object from the answer, so an upload can name a
    // stored document; returns the new id.
    val (status, body) = client.send("instantiate", new JSONObject().put("objecttype", entity))
    assertEquals(200, status, body.toString)
    val id = body.get("actionResult").toString
    val (committed, answer) = client.send("commit", guids(id), objects = body.getJSONArray("objects").asScala.collect { case o: JSONObject => o }.toSeq)
    assertEquals(200, committed, answer.toString)
    id
  }

  /**
   * Uploads, downloads and renames a file document, and checks the size limit, unknown ids, the
   * CSRF token and logout.
   */
  @Test
  def uploadsAndDownloadsAFileDocument(): Unit = {
    val (client, _) = loggedIn()
    val id = newDocument(client, "System.FileDocument")
    // Random contents make the download check specific to this upload; the result is 45 bytes.
    val bytes = ("contents " + UUID.randomUUID()).getBytes("UTF-8")
    // output=json makes the answer JSON text; state is the raw body string.
    val (uploaded, state) = client.upload(s"guid=$id&maxFileSize=1000&output=json", "notes.txt", bytes)
    assertEquals(200, uploaded, state)
    val doc = stored(id).get
    // The upload sets the document's Name from the file name, HasContents and Size in bytes.
    assertEquals(("notes.txt", true, bytes.length.toLong), (doc.getValue[String](context, "Name"), doc.getValue[java.lang.Boolean](context, "HasContents").booleanValue, doc.getValue[java.lang.Long](context, "Size").longValue))

    // target=window gives an inline disposition; without it the disposition is attachment, as
    // checked below.
    val down = client.download(s"guid=$id&target=window")
    assertEquals(200, down.statusCode())
    assertArrayEquals(bytes, down.body())
    // Missing headers become null, so the list comparison shows which header is absent.
    val header = (h: String) => down.headers().firstValue(h).orElse(null)
    // The file name uses the RFC 5987 extended form, and no-store keeps the answer out of caches.
    assertEquals(List("text/plain", "inline; filename*=UTF-8''notes.txt", bytes.length.toString, "no-store"),
      List("Content-Type", "Content-Disposition", "Content-Length", "Cache-Control").map(header))
    assertTrue(client.download(s"guid=$id").headers().firstValue("Content-Disposition").get.startsWith("attachment"))
    // The answer carries the stored document; a commit at the version it gives is accepted.
    val sent = new JSONObject(state).getJSONArray("objects").getJSONObject(0)
    val version = sent.getJSONObject("attributes").getJSONObject("MxObjectVersion").get("value")
    val renamed = change(id, "Name" -> "renamed.txt", "MxObjectVersion" -> version)
    assertEquals(200, client.send("commit", guids(id), changes = renamed)._1)
    assertEquals("renamed.txt", stored(id).get.getValue[String](context, "Name"))

    // Too large a file is refused with 413 and leaves the stored contents; an unknown document answers 404 both ways.
    val (tooLarge, answer) = client.upload(s"guid=$id&maxFileSize=4&output=json", "big.txt", bytes)
    assertEquals(413, tooLarge, answer)
    assertArrayEquals(bytes, client.download(s"guid=$id").body())
    // Committing and then deleting gives an id that once existed but is unknown now, so 404 comes
    // from the lookup rather than a malformed id.
    val gone = core.instantiate(context, "System.FileDocument")
    core.commit(context, gone)
    core.delete(context, java.util.List.of(gone))
    val unknown = gone.getId.toLong
    assertEquals(404, client.upload(s"guid=$unknown&output=json", "x.txt", bytes)._1)
    assertEquals(404, client.download(s"guid=$unknown").statusCode())
    // An upload needs the session's CSRF token; without a session nothing is sent.
    val token = client.csrf
    client.csrf = "wrong"
    assertEquals(401, client.upload(s"guid=$id", "x.txt", bytes)._1)
    client.csrf = token
    assertEquals(200, client.send("logout")._1)
    // After logout even the download of an existing document gets 401.
    assertEquals(401, client.download(s"guid=$id").statusCode())
  }

  /**
   * Uploads a PNG with thumbnail bounds and checks the stored image, thumbnail sizes and the HTML
   * answer form.
   */
  @Test
  def uploadsAnImageWithAThumbnail(): Unit = {
    // 120 by 90 pixels, a 4:3 ratio that the thumbnail sizes below keep.
    val image = new java.awt.image.BufferedImage(120, 90, java.awt.image.BufferedImage.TYPE_INT_RGB)
    val png = new java.io.ByteArrayOutputStream()
    javax.imageio.ImageIO.write(image, "png", png)
    val (client, _) = loggedIn()
    val id = newDocument(client, "System.Image")
    // Without output=json the answer is the HTML page that iframe uploads read.
    assertTrue(client.upload(s"guid=$id&width=40&height=40", "picture.png", png.toByteArray)._2.contains("<textarea>{}</textarea>"))
    val down = client.download(s"guid=$id")
    assertArrayEquals(png.toByteArray, down.body())
    assertEquals("image/png", down.headers().firstValue("Content-Type").get)
    val thumb = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(client.download(s"guid=$id&thumb=true").body()))
    assertEquals((40, 30), (thumb.getWidth, thumb.getHeight))
    // A bound of 0 leaves the other side to bound the thumbnail; an image within the bounds is its own thumbnail.
    client.upload(s"guid=$id&width=0&height=45", "picture.png", png.toByteArray)
    val bounded = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(client.download(s"guid=$id&thumb=true").body()))
    assertEquals((60, 45), (bounded.getWidth, bounded.getHeight))
    // A 30 by 20 image fits within 40 by 40, so its thumbnail download equals the uploaded bytes.
    val small = new java.io.ByteArrayOutputStream()
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", small)
    client.upload(s"guid=$id&width=40&height=40", "small.png", small.toByteArray)
    assertArrayEquals(small.toByteArray, client.download(s"guid=$id&thumb=true").body())
    assertEquals(200, client.send("logout")._1)
  }

  /** The client's grid export: the action answers at once, the client polls the job and downloads the file the answer names. */
  private def export(client: WebClient, button: Int, params: JSONObject): (Int, JSONObject, Option[Array[Byte]]) = {
    // The low 32 bits of a random UUID, a non-negative long, as the job id that both export and
    // polling name.
    val asyncId = UUID.randomUUID().getMostSignificantBits & 0xffffffffL
    // params is changed in place by put; the button digit is appended to the id, so 3 gives one
    // ending in 0003.
    val (status, body) = client.send("export", params.put("gridid", "00000000-0000-0000-0012-000000000001")
      .put("buttonid", s"00000000-0000-0000-0012-00000000000$button").put("asyncid", asyncId))
    assertEquals(200, status, body.toString)
    def poll() = client.send("poll_background_job", new JSONObject().put("asyncid", asyncId))
    // Iterator.continually repeats the poll lazily, and find stops at the first answer that is not
    // 200 or reports finished.
    val (polled, answer) = Iterator.continually(poll()).find(p => p._1 != 200 || p._2.getJSONObject("response").getBoolean("finished")).get
    // The first instruction's FileDocumentGuid names the export file; without instructions there
    // is nothing to download and the third value is None.
    val file = Option(answer.optJSONArray("instructions")).map(_.getJSONObject(0).getJSONObject("args").getString("FileDocumentGuid"))
    (polled, answer, file.map(guid => client.download(s"guid=$guid").body()))
  }

  /**
   * Exports four seeded orders to Excel sorted descending, two chosen ones to CSV, and checks the
   * CSV button's row limit.
   */
  @Test
  def exportsAGridToExcelAndCsv(): Unit = {
    val name = "c" + UUID.randomUUID()
    val customer = core.instantiate(context, "Shop.Customer")
    customer.setValue(context, "Name", name)
    core.commit(context, customer)
    // Numbers number to number+3 get amounts 1.5, 20, 300.25 and 4; only the first three are
    // linked to the customer.
    val number = (UUID.randomUUID().getMostSignificantBits & 0x3fffffff).toInt
    val orders = Seq("1.5", "20", "300.25", "4").zipWithIndex.map { case (amount, i) =>
      val order = core.instantiate(context, "Shop.Order")
      order.setValue(context, "Number", Int.box(number + i))
      order.setValue(context, "Amount", new java.math.BigDecimal(amount))
      if (i < 3) order.setValue(context, "Shop.Order_Customer", customer.getId)
      core.commit(context, order)
      order.getId.toLong.toString
    }
    val (client, _) = loggedIn()
    // The range matches exactly the four seeded orders.
    val xpath = new JSONObject().put("xpath", s"//Shop.Order[Number >= $number and Number <= ${number + 3}]")

    // Excel: a header row, then one row per order in the asked order, numbers as numeric cells; no customer, an empty cell.
    val (status, answer, xls) = export(client, 3, new JSONObject(xpath.toString).put("sort", new JSONArray().put(new JSONArray().put("Number").put("desc"))))
    assertEquals(200, status, answer.toString)
    val sheet = org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.ByteArrayInputStream(xls.get)).getSheetAt(0)
    // getLastRowNum 4 means rows 0 to 4, a header plus four orders; getLastCellNum is one past the
    // last index, so 3 cells.
    assertEquals((4, 3), (sheet.getLastRowNum, sheet.getRow(0).getLastCellNum.toInt))
    assertEquals(List("Number", "Amount", "Customer"), (0 to 2).toList.map(sheet.getRow(0).getCell(_).getStringCellValue))
    // Rows run from number+3 down to number; the unlinked order number+3 has amount 4 and an empty
    // customer cell.
    assertEquals(List((number + 3.0, 4.0, ""), (number + 2.0, 300.25, name), (number + 1.0, 20.0, name), (number.toDouble, 1.5, name)), (1 to 4).toList.map { r =>
      val row = sheet.getRow(r)
      (row.getCell(0).getNumericCellValue, row.getCell(1).getNumericCellValue, row.getCell(2).getStringCellValue)
    })

    // CSV of the chosen objects: byte order mark, separator hint, quoted headers and values, decimals at the column's precision.
    val (csvStatus, csvAnswer, csv) = export(client, 4, new JSONObject().put("guids", new JSONArray(orders.take(2).toArray)))
    assertEquals(200, csvStatus, csvAnswer.toString)
    // The first line is a BOM followed by sep=; and the second is the quoted header; rows are
    // compared as a set because no sort was given.
    val lines = new String(csv.get, "UTF-8").split("\n").toList
    assertEquals(List("\uFEFFsep=;", "\"Number\";\"Amount\";\"Customer\""), lines.take(2))
    // Amounts appear with two decimals: 1.5 becomes "1.50" and 20 becomes "20.00".
    assertEquals(Set(s"\"$number\";\"1.50\";\"$name\"", s"\"${number + 1}\";\"20.00\";\"$name\""), lines.drop(2).toSet)

    // The CSV button allows two rows: four orders are refused and no file is offered.
    val (refused, error, none) = export(client, 4, new JSONObject(xpath.toString).put("sort", new JSONArray()))
    assertEquals((560, None, "The export is limited to 2 rows."), (refused, none, error.optString("description")), error.toString)
    assertEquals(200, client.send("logout")._1)
  }

  /** A page's URL leads the browser to the client with the page in its fragment; an unknown one is not found. */
  @Test
  def pageUrlsRedirectToTheClient(): Unit = {
    // A plain HttpClient without session; its default policy does not follow redirects, so the 301
    // itself is seen.
    def get(path: String) = HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/$path")).build(), HttpResponse.BodyHandlers.ofString())
    val home = get("p/home?from=test")
    // The query string stays before the fragment that names the page.
    assertEquals((301, "/?from=test#/home"), (home.statusCode(), home.headers().firstValue("Location").orElse("")))
    assertEquals(404, get("p/nowhere").statusCode())
  }

  // ---- What the client reads back: an asynchronous microflow's result, objects by id in pages, a remote entity, versions

  private def number() = (UUID.randomUUID().getMostSignificantBits & 0x3fffffff).toInt

  /** An asynchronous microflow call answers at once; its polled job answers the microflow's result as the call without asyncid does. */
  @Test
  def pollsTheResultOfAnAsynchronousMicroflow(): Unit = {
    // Same microflow as the synchronous test, but with an asyncid so the answer comes from
    // polling.
    val (customer, params) = placeOrderParams()
    val (client, _) = loggedIn()
    val asyncId = UUID.randomUUID().getMostSignificantBits & 0xffffffffL
    val (status, body) = client.send("executemicroflow", new JSONObject().put("name", "Shop.ACT_PlaceOrder").put("params", params).put("asyncid", asyncId))
    assertEquals(200, status, body.toString)
    def poll() = client.send("poll_background_job", new JSONObject().put("asyncid", asyncId))
    // Polls until finished or a non-200 status; the finished answer carries the actionResult.
    val (polled, answer) = Iterator.continually(poll()).find(p => p._1 != 200 || p._2.getJSONObject("response").getBoolean("finished")).get
    assertEquals(200, polled, answer.toString)
    val result = answer.getJSONObject("actionResult")
    assertEquals("ObjectReference", result.getString("type"))
    // The polled result names a stored order linked to the customer.
    assertEquals(customer.getId, stored(result.get("value").toString).get.getValue[AnyRef](context, "Shop.Order_Customer"))
    assertEquals(200, client.send("logout")._1)
  }

  @Test
  def retrievesObjectsByIdSortedAndPaged(): Unit = {
    // Orders are created at offsets 2, 0, 3, 1, so their creation order differs from their number
    // order.
    val first = number()
    val ids = Seq(2, 0, 3, 1).map(i => ExampleApp.order(first + i, "1").getId.toLong.toString)
    val (client, _) = loggedIn()
    // Sorting descending gives offsets 3, 2, 1, 0; offset 1 skips 3 and amount 2 takes 2 and 1.
    val schema = new JSONObject().put("attributes", new JSONArray().put("Number")).put("amount", 2).put("offset", 1)
      .put("sort", new JSONArray().put(new JSONArray().put("Number").put("desc")))
    val (status, body) = client.send("retrieve_by_ids", new JSONObject().put("ids", new JSONArray(ids.toArray)).put("schema", schema))
    assertEquals(200, status, body.toString)
    // Subtracting first turns numbers back into offsets, so the expected answer is List(2, 1).
    assertEquals(List(2, 1), body.getJSONArray("mxobjects").asScala.toList.map { case o: JSONObject =>
      o.getJSONObject("attributes").getJSONObject("Number").get("value").toString.toInt - first })
    assertEquals(200, client.send("logout")._1)
  }

  /** Without a schema the client gets the remote objects whole: their attributes read-only, and no access set twice. */
  @Test
  def readsARemoteEntityWithoutSchema(): Unit = {
    // Stores an order with a random number and finds it through Shop.RemoteOrder by that number.
    val n = number()
    ExampleApp.order(n, "12.50")
    val (client, _) = loggedIn()
    val (status, body) = client.retrieve(s"//Shop.RemoteOrder[Number = $n]")
    assertEquals(200, status, body.toString)
    val guid = body.getJSONArray("resultGuids").getString(0)
    // Attributes of the object whose guid is the first result id; .get fails if no such object was
    // sent.
    val remote = body.getJSONArray("objects").asScala.collectFirst { case o: JSONObject if o.get("guid").toString == guid => o.getJSONObject("attributes") }.get
    assertEquals((n.toString, true), (remote.getJSONObject("Number").get("value").toString, remote.getJSONObject("Number").getBoolean("readonly")), remote.toString)
    assertEquals(200, client.send("logout")._1)
  }

  /** The database holds the version that each commit answers. */
  @Test
  def readsBackTheVersionACommitAnswers(): Unit = {
    // Commits a new customer twice and checks that each commit's answered version matches the
    // version read back by query.
    val (client, _) = loggedIn()
    val (_, created) = client.send("instantiate", new JSONObject().put("objecttype", "Shop.Customer"))
    val id = created.get("actionResult").toString
    val name = "c" + UUID.randomUUID()
    // Finds the object with the created id in an answer's objects and reads its MxObjectVersion
    // value as a string.
    def version(answer: JSONObject) = answer.getJSONArray("objects").asScala.collectFirst { case o: JSONObject if o.get("guid").toString == id =>
      o.getJSONObject("attributes").getJSONObject("MxObjectVersion").get("value").toString }.get
    // The random name makes the query match only this customer.
    def readBack() = version(client.retrieve(s"//Shop.Customer[Name = '$name']")._2)
    // The first commit sends the created objects along, since the customer exists only in the
    // session.
    val (_, first) = client.send("commit", guids(id), changes = change(id, "Name" -> name), objects = created.getJSONArray("objects").asScala.collect { case o: JSONObject => o }.toSeq)
    assertEquals(("1", "1"), (version(first), readBack()), first.toString)
    // The second commit needs no objects because the customer is now stored; the version goes from
    // "1" to "2".
    val (_, second) = client.send("commit", guids(id), changes = change(id, "Active" -> false))
    assertEquals(("2", "2"), (version(second), readBack()), second.toString)
    assertEquals(200, client.send("logout")._1)
  }

  /** Two clients change the same order at version 1: the second commit is refused and the first one's amount stays. */
  @Test
  def refusesACommitOfAStaleVersion(): Unit = {
    // Both clients commit at version 1: the first succeeds, and the second gets 560 with the
    // concurrency message while the amount stays 20.
    val id = ExampleApp.order(number(), "10").getId.toLong.toString
    val (first, second) = (loggedIn()._1, loggedIn()._1)
    def commit(client: WebClient, amount: String) = client.send("commit", guids(id), changes = change(id, "Amount" -> amount, "MxObjectVersion" -> 1))
    assertEquals(200, commit(first, "20")._1)
    val (status, answer) = commit(second, "30")
    assertEquals((560, "Someone else is already modifying the same data. Please try again later."), (status, answer.optString("description")), answer.toString)
    assertEquals(0, new java.math.BigDecimal(20).compareTo(stored(id).get.getValue(context, "Amount")))
    Seq(first, second).foreach(c => assertEquals(200, c.send("logout")._1))
  }

  // ---- What the example app holds for the web client's jobs: offline errors, queries and operations, UI activities,
  // ---- the native profile's client logging and the web app manifest.

  private def customer(name: String) = {
    // Returns whatever core.commit gives for the new customer; callers use its getId.
    val c = core.instantiate(context, "Shop.Customer")
    c.setValue(context, "Name", name)
    core.commit(context, c)
  }

  /** One object of a sync fails (empty required name): it is recorded for its user, the others are stored. */
  @Test
  def aFailingOfflineObjectIsRecordedAndTheOthersAreSynchronized(): Unit = {
    // Reserves two customer ids, syncs one with an empty name and one with a valid name, and
    // checks the recorded error.
    val user = adminUser()
    val (client, _) = loggedIn(user)
    val (created, guids) = client.send("create_guids", new JSONObject().put("entities", new JSONObject().put("Shop.Customer", 2)))
    assertEquals(200, created, guids.toString)
    // The pattern expects exactly two ids; any other count throws a MatchError.
    val List(failing, good) = guids.getJSONObject("success").getJSONArray("Shop.Customer").toList.asScala.map(_.toString).toList
    val name = "c" + UUID.randomUUID()
    // Sync entry: the object's guid, a fresh syncId, and its changes in the value form.
    def sync(id: String, value: String) = new JSONObject().put("guid", id).put("syncId", UUID.randomUUID().toString)
      .put("changes", new JSONObject().put("Name", new JSONObject().put("value", value)))
    val (status, body) = client.send("synchronize_objects", new JSONObject().put("changes", new JSONArray().put(sync(failing, "")).put(sync(good, name))))
    assertEquals(200, status, body.toString)
    // The failing object is not stored; the valid one is stored with its name.
    assertEquals((None, Some(name)), (stored(failing), stored(good).map(_.getValue[String](context, "Name"))))
    // Exactly one SynchronizationError must exist for the failing id; none or several fail the
    // test with the list.
    val error = core.createXPathQuery("//System.SynchronizationError[ObjectId = $id]").setVariable("id", failing).execute(context).asScala.toList match {
      case List(e) => e
      case other => fail(s"one error expected: $other")
    }
    val owner = core.createXPathQuery("//System.User[Name = $n]").setVariable("n", user).execute(context).get(0)
    // The error records the entity, the failed changes as JSON, and the syncing user as owner.
    assertEquals(("Shop.Customer", "{\"Name\":\"\"}", owner.getId), (error.getValue[String](context, "ObjectType"),
      error.getValue[String](context, "ObjectContent"), error.getValue[IDravivoIdentifier](context, "System.owner")))
    assertTrue(error.getValue[String](context, "Reason").contains("Data validation failed"))
    assertEquals(200, client.send("logout")._1)
  }

  /**
   * Retrieves through a query id with CurrentObject set to a customer and expects only that
   * customer's order; an unknown query id gets 403.
   */
  @Test
  def retrievesByAQueryOfTheApp(): Unit = {
    // The order is linked to the customer after creation and committed again so the link is
    // stored.
    val c = customer("c" + UUID.randomUUID())
    val order = ExampleApp.order(7, "12.5")
    order.setValue(context, "Shop.Order_Customer", c.getId)
    core.commit(context, order)
    val (client, _) = loggedIn()
    // options are empty; params passes CurrentObject as a guid reference.
    def retrieve(queryId: String) = client.send("retrieve", new JSONObject().put("queryId", queryId).put("options", new JSONObject())
      .put("params", new JSONObject().put("CurrentObject", new JSONObject().put("guid", c.getId.toLong.toString))))
    val (status, body) = retrieve("CustomerOrders")
    assertEquals(200, status, body.toString)
    assertEquals(List(order.getId.toLong.toString), body.getJSONArray("resultGuids").toList.asScala.map(_.toString))
    assertEquals(403, retrieve("NoSuchQuery")._1)
    assertEquals(200, client.send("logout")._1)
  }

  /**
   * Runs the PlaceOrder operation by operationId with a customer and amount 20; an unknown
   * operation gets 403.
   */
  @Test
  def runsAnOperationOfTheApp(): Unit = {
    val c = customer("c" + UUID.randomUUID())
    val (client, _) = loggedIn()
    val params = new JSONObject().put("Customer", new JSONObject().put("guid", c.getId.toLong.toString)).put("Amount", new JSONObject().put("value", "20"))
    val (status, body) = client.send("runtimeOperation", params, operationId = "PlaceOrder")
    assertEquals(200, status, body.toString)
    val order = stored(body.getJSONObject("actionResult").get("value").toString).get
    assertEquals(c.getId, order.getValue[AnyRef](context, "Shop.Order_Customer"))
    assertEquals(403, client.send("runtimeOperation", params, operationId = "NoSuchOperation")._1)
    assertEquals(200, client.send("logout")._1)
  }

  /** Shop.ACT_ShowOrder: each of its UI activities reaches the client as an instruction, the feedback as data validation. */
  @Test
  def aMicroflowsUiActivitiesReachTheClient(): Unit = {
    // Order 8 supplies the number that the message and feedback texts contain.
    val order = ExampleApp.order(8, "1")
    val (client, _) = loggedIn()
    // A stored file document for the Doc parameter; its id comes back in the download_file
    // instruction.
    val doc = newDocument(client, "System.FileDocument")
    val params = new JSONObject().put("Order", new JSONObject().put("guid", order.getId.toLong.toString)).put("Doc", new JSONObject().put("guid", doc))
    val (status, body) = client.send("executemicroflow", new JSONObject().put("name", "Shop.ACT_ShowOrder").put("params", params))
    assertEquals(200, status, body.toString)
    val instructions = body.getJSONArray("instructions").asScala.map { case i: JSONObject => i }.toList
    // Six instructions in the order the microflow raises them.
    assertEquals(List("text_message", "open_form", "open_form", "close", "download_file", "push_to_client"), instructions.map(_.getString("type")))
    val args = instructions.map(_.getJSONObject("args"))
    // Indexes follow the types above: 0 is the message, 1 and 2 the two forms, 4 the download and
    // 5 the push.
    assertEquals(("Order 8 is shown.", "popup", "content", "/p/home", doc, List(order.getId.toLong.toString)), (args(0).getString("message"),
      args(1).getString("FormTarget"), args(2).getString("FormTarget"), args(2).getString("FormUrl"), args(4).getString("FileDocumentGuid"), args(5).getJSONArray("guids").toList.asScala.map(_.toString)))
    // The feedback comes back as a data-validation error on the field Number.
    val feedback = body.getJSONArray("datavalidation").getJSONObject(0).getJSONArray("errorFields").getJSONObject(0)
    assertEquals(("Number", "Check the order number 8."), (feedback.getString("name"), feedback.getString("message")))
    assertEquals(200, client.send("logout")._1)
  }

  /** The native profile has client logging: its two actions are registered. */
  @Test
  def takesClientLogLevelsAndLogs(): Unit = {
    // Reads log levels, sends one batched log, and expects 400 when the batch has no id.
    val (client, _) = loggedIn()
    val (levels, body) = client.send("get_client_log_levels")
    assertEquals(200, levels, body.toString)
    assertTrue(body.has("Core"), body.toString)
    val log = new JSONObject().put("node", "Navigation").put("level", 2).put("message", "home page shown").put("timestamp", System.currentTimeMillis)
    assertEquals(200, client.send("log_batched_client_logs", new JSONObject().put("id", "device").put("logs", new JSONArray().put(log)))._1)
    assertEquals(400, client.send("log_batched_client_logs", new JSONObject().put("logs", new JSONArray()))._1)
    assertEquals(200, client.send("logout")._1)
  }

  /**
   * Fetched without a session; the media type is compared up to any parameters such as charset.
   */
  @Test
  def servesTheWebAppManifest(): Unit = {
    val response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/manifest.webmanifest")).build(),
      HttpResponse.BodyHandlers.ofString())
    // takeWhile drops anything from the first semicolon, so a charset parameter does not fail the
    // check.
    assertEquals((200, "application/manifest+json"), (response.statusCode(), response.headers().firstValue("Content-Type").orElse("").takeWhile(_ != ';')))
    assertEquals("Shop", new JSONObject(response.body()).getString("name"))
  }
}
