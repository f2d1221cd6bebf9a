/*
 * Runs the published OData service of the running example app end to end over HTTP. Each test
 * sends requests through `call` and checks status codes and JSON or Atom bodies. Where a
 * navigation matters, the test links a customer and an order directly through InternalCore and
 * commits both, then reads the result back over the wire. Order numbers are random and filters
 * stay inside the range a test created, so the assertions do not depend on rows left by other
 * tests or earlier runs.
 */
package com.dravivo.integration

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.concurrent.ThreadLocalRandom

import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.appcontainer.ExampleApp
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The example app's published OData service Shop.ShopOData (odata/shop/v1), called over the runtime port. */
class PublishedODataTest {
  /**
   * Gives tests a system context for creating customers and setting the order–customer association
   * outside the OData service.
   */
  private val core = ExampleApp.component(classOf[InternalCore])
  private val client = HttpClient.newHttpClient()

  /**
   * Headers are a flat name, value, name, value sequence, paired by grouped(2); an odd count
   * leaves a lone name and fails on h(1). A non-null body adds Content-Type application/json ahead
   * of the caller's headers, and a null body sends no body at all.
   */
  private def call(method: String, path: String, body: String = null, headers: Seq[String] = Nil): HttpResponse[String] = {
    // The path is appended unencoded and URI.create rejects raw spaces, so callers write query
    // options already percent-encoded (%20).
    val builder = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/odata/shop/v1/$path"))
    (if (body != null) Seq("Content-Type", "application/json") ++ headers else headers).grouped(2).foreach(h => builder.header(h(0), h(1)))
    val publisher = if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body)
    // Sends synchronously and reads the body as a String; error statuses do not throw, so each
    // caller asserts the status itself.
    client.send(builder.method(method, publisher).build(), HttpResponse.BodyHandlers.ofString())
  }

  /**
   * Returns the object's id as a Long for key paths such as Orders(id).
   */
  private def order(number: Int, amount: String): Long = ExampleApp.order(number, amount).getId.toLong

  /**
   * Covers $metadata, $filter with $orderby and $top, a div inside $filter, a single-entity read
   * with its context URL and decimal amount, and $expand over the customer navigation.
   */
  @Test
  def readsMetadataAndQueriesOrders(): Unit = {
    val metadata = call("GET", "$metadata")
    assertEquals(200, metadata.statusCode(), metadata.body())
    assertTrue(metadata.body().contains("Name=\"Orders\""), metadata.body())

    // The bound Int.MaxValue - 10 is exclusive, so n is at most Int.MaxValue - 11 and n + 3 cannot
    // overflow Int.
    val n = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue - 10)
    // Makes orders n to n+3 with amounts 0.5, 1.5, 2.5 and 3.5, so ids(k) is the key of order n+k.
    val ids = (0 to 3).map(k => order(n + k, s"$k.5"))
    // $$ yields a literal $ in the interpolator. The range n+1 to n+3 matches three orders,
    // descending order puts n+3 first, and $top=2 keeps n+3 and n+2.
    val query = s"Orders?$$filter=Number%20ge%20${n + 1}%20and%20Number%20le%20${n + 3}&$$orderby=Number%20desc&$$top=2"
    val list = call("GET", query)
    assertEquals(200, list.statusCode(), list.body())
    val values = new JSONObject(list.body()).getJSONArray("value")
    assertEquals(Seq(n + 3, n + 2), (0 until values.length).map(values.getJSONObject(_).getInt("Number")), list.body())
    // n+2 div 1 evaluates to n+2, so the filter should return order n+2 as the first value.
    val divided = call("GET", s"Orders?$$filter=Number%20eq%20${n + 2}%20div%201")
    assertEquals(200, divided.statusCode(), divided.body())
    assertEquals(n + 2, new JSONObject(divided.body()).getJSONArray("value").getJSONObject(0).getInt("Number"), divided.body())

    // ids(1) is order n+1, created with amount 1.5.
    val one = call("GET", s"Orders(${ids(1)})")
    assertEquals(200, one.statusCode(), one.body())
    val json = new JSONObject(one.body())
    assertEquals(n + 1, json.getInt("Number"))
    assertEquals(s"http://127.0.0.1:${ExampleApp.runtimePort}/odata/shop/v1/$$metadata#Orders/$$entity", json.getString("@odata.context"))
    // compareTo ignores scale, so 1.5 and 1.50 both count as equal.
    assertEquals(0, new java.math.BigDecimal("1.5").compareTo(json.getBigDecimal("Amount")), one.body())

    // The link is made through the core and committed before the $expand request that should
    // return the customer.
    val context = core.createSystemContext()
    val customer = core.instantiate(context, "Shop.Customer")
    customer.setValue(context, "Name", s"Customer $n")
    core.commit(context, customer)
    // Finds order n+1 by its Number and takes the first hit; the association is set to the
    // customer's id.
    val linked = core.retrieveXPathQuery(context, s"//Shop.Order[Number = ${n + 1}]").get(0)
    linked.setValue(context, "Shop.Order_Customer", customer.getId)
    core.commit(context, linked)
    val expanded = call("GET", s"Orders(${ids(1)})?$$expand=Customer")
    assertEquals(s"Customer $n", new JSONObject(expanded.body()).getJSONObject("Customer").getString("Name"), expanded.body())
  }

  /** POST creates an order (returned with its new key), PATCH changes only the given property, DELETE removes it. */
  @Test
  def createsChangesAndDeletesAnOrder(): Unit = {
    // Only n itself is used, so the bound needs no margin below Int.MaxValue.
    val n = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue)
    // Prefer return=representation makes the 201 response carry the created entity, including the
    // generated ID.
    val created = call("POST", "Orders", s"""{"Number": $n, "Amount": 3.25}""", Seq("Prefer", "return=representation"))
    assertEquals(201, created.statusCode(), created.body())
    val id = new JSONObject(created.body()).getLong("ID")
    assertEquals(204, call("PATCH", s"Orders($id)", """{"Amount": 4.75}""").statusCode())
    val changed = new JSONObject(call("GET", s"Orders($id)").body())
    assertEquals(n, changed.getInt("Number"))
    assertEquals(0, new java.math.BigDecimal("4.75").compareTo(changed.getBigDecimal("Amount")), changed.toString)
    assertEquals(204, call("DELETE", s"Orders($id)").statusCode())
    // After the delete, reading the same key is expected to give 404.
    assertEquals(404, call("GET", s"Orders($id)").statusCode())
  }

  /** Any media type gets the contract's Atom service document; no Accept header the JSON one, both at this server's root. */
  @Test
  def servesTheServiceDocument(): Unit = {
    // The root ends in a slash, so calling with an empty path requests the service document.
    val root = s"http://127.0.0.1:${ExampleApp.runtimePort}/odata/shop/v1/"
    val atom = call("GET", "", headers = Seq("Accept", "*/*"))
    assertEquals(200, atom.statusCode(), atom.body())
    assertTrue(atom.body().contains(s"""xml:base="$root"""") && atom.body().contains("<collection href=\"Orders\">"), atom.body())
    // Sent without an Accept header, so the JSON service document is expected, with the root plus
    // $metadata as its context.
    val json = call("GET", "")
    assertEquals(200, json.statusCode(), json.body())
    assertEquals(root + "$metadata", new JSONObject(json.body()).getString("@odata.context"))
  }

  /** A single-valued navigation answers the one entity, or 204 for none. */
  @Test
  def navigatesToTheOrdersCustomer(): Unit = {
    val n = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue)
    val order = ExampleApp.order(n, "1.00")
    assertEquals(204, call("GET", s"Orders(${order.getId.toLong})/Customer").statusCode())
    val context = core.createSystemContext()
    val customer = core.instantiate(context, "Shop.Customer")
    customer.setValue(context, "Name", s"Customer $n")
    core.commit(context, customer)
    // The association is set on the same order object and committed before the navigation is read
    // again.
    order.setValue(context, "Shop.Order_Customer", customer.getId)
    core.commit(context, order)
    val one = call("GET", s"Orders(${order.getId.toLong})/Customer")
    assertEquals(200, one.statusCode(), one.body())
    val json = new JSONObject(one.body())
    assertEquals((s"Customer $n", s"http://127.0.0.1:${ExampleApp.runtimePort}/odata/shop/v1/$$metadata#Customers/$$entity"),
      (json.getString("Name"), json.getString("@odata.context")), one.body())
  }

  /** An enumeration published as a string takes the name of one of its values, and no other. */
  @Test
  def writesEnumerationValuesByName(): Unit = {
    // Creates the order with the enumeration given by value name and checks that the name comes
    // back in the 201 body.
    val n = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue)
    val created = call("POST", "Orders", s"""{"Number": $n, "Status": "Open"}""", Seq("Prefer", "return=representation"))
    assertEquals(201, created.statusCode(), created.body())
    val id = new JSONObject(created.body()).getLong("ID")
    assertEquals("Open", new JSONObject(created.body()).getString("Status"))
    assertEquals(204, call("PATCH", s"Orders($id)", """{"Status": "Closed"}""").statusCode())
    assertEquals(422, call("PATCH", s"Orders($id)", """{"Status": "Lost"}""").statusCode())
    assertEquals("Closed", new JSONObject(call("GET", s"Orders($id)").body()).getString("Status"))
  }

  /** all holds for an order whose customer passes and for one without a customer, not for one whose customer fails. */
  @Test
  def filtersWithAllOverANavigation(): Unit = {
    // The bound leaves room for n + 2 without overflow.
    val n = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue - 10)
    val orders = (0 to 2).map(k => ExampleApp.order(n + k, "1.00"))
    val context = core.createSystemContext()
    // Order n gets a customer named "Customer n", order n+2 gets "Other", and order n+1 keeps no
    // customer.
    Seq(0 -> s"Customer $n", 2 -> "Other").foreach { case (k, name) =>
      val customer = core.instantiate(context, "Shop.Customer")
      customer.setValue(context, "Name", name)
      core.commit(context, customer)
      orders(k).setValue(context, "Shop.Order_Customer", customer.getId)
      core.commit(context, orders(k))
    }
    // all over the single-valued Customer navigation is expected to hold for order n (name
    // matches) and for n+1 (no customer) but not for n+2. With $orderby=Number the result is [n,
    // n+1].
    val list = call("GET", s"Orders?$$filter=Number%20ge%20$n%20and%20Number%20le%20${n + 2}%20and%20Customer/all(c:%20c/Name%20eq%20'Customer%20$n')&$$orderby=Number")
    assertEquals(200, list.statusCode(), list.body())
    val values = new JSONObject(list.body()).getJSONArray("value")
    assertEquals(Seq(n, n + 1), (0 until values.length).map(values.getJSONObject(_).getInt("Number")), list.body())
  }

  /**
   * An entity set the service does not publish gives 404; a filter cut off after eq gives 400.
   */
  @Test
  def refusesUnknownSetsAndBadFilters(): Unit = {
    assertEquals(404, call("GET", "Invoices").statusCode())
    assertEquals(400, call("GET", "Orders?$filter=Number%20eq").statusCode())
  }
}
