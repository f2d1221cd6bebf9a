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
  private val core = ExampleApp.component(classOf[InternalCore])
  private val client = HttpClient.newHttpClient()

  private def call(method: String, path: String, body: String = null): HttpResponse[String] = {
    val builder = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${ExampleApp.runtimePort}/odata/shop/v1/$path"))
    if (body != null) builder.header("Content-Type", "application/json")
    val publisher = if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body)
    client.send(builder.method(method, publisher).build(), HttpResponse.BodyHandlers.ofString())
  }

  private def order(number: Int, amount: String): Long = {
    val context = core.createSystemContext()
    val order = core.instantiate(context, "Shop.Order")
    order.setValue(context, "Number", Int.box(number))
    order.setValue(context, "Amount", new java.math.BigDecimal(amount))
    core.commit(context, order)
    order.getId.toLong
  }

  @Test
  def readsMetadataAndQueriesOrders(): Unit = {
    val metadata = call("GET", "$metadata")
    assertEquals(200, metadata.statusCode(), metadata.body())
    assertTrue(metadata.body().contains("Name=\"Orders\""), metadata.body())

    val n = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue - 10)
    val ids = (0 to 3).map(k => order(n + k, s"$k.5"))
    val query = s"Orders?$$filter=Number%20ge%20${n + 1}%20and%20Number%20le%20${n + 3}&$$orderby=Number%20desc&$$top=2"
    val list = call("GET", query)
    assertEquals(200, list.statusCode(), list.body())
    val values = new JSONObject(list.body()).getJSONArray("value")
    assertEquals(Seq(n + 3, n + 2), (0 until values.length).map(values.getJSONObject(_).getInt("Number")), list.body())

    val one = call("GET", s"Orders(${ids(1)})")
    assertEquals(200, one.statusCode(), one.body())
    val json = new JSONObject(one.body())
    assertEquals(n + 1, json.getInt("Number"))
    assertEquals(0, new java.math.BigDecimal("1.5").compareTo(json.getBigDecimal("Amount")), one.body())
  }

  @Test
  def refusesUnknownSetsAndBadFilters(): Unit = {
    assertEquals(404, call("GET", "Invoices").statusCode())
    assertEquals(400, call("GET", "Orders?$filter=Number%20eq").statusCode())
  }
}
