package com.dravivo.integration.data.odata

import java.net.ServerSocket
import java.util.concurrent.ThreadLocalRandom

import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.appcontainer.ExampleApp
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** Shop.RemoteOrder is read from the consumed OData service Shop.ShopODataClient: the app's own Orders at odata/shop/v1. */
class ConsumedODataTest {
  private val core = ExampleApp.component(classOf[InternalCore])

  private def location(url: String) =
    ExampleApp.admin("update_configuration", new JSONObject().put("MicroflowConstants", new JSONObject().put("Shop.ShopODataLocation", url)))

  private def remoteOrders(xpath: String, amount: Int, offset: Int) = {
    val context = core.createSystemContext()
    val sort = new java.util.LinkedHashMap[String, String]()
    sort.put("Number", "asc")
    core.retrieveXPathQuery(context, xpath, amount, offset, sort).asScala.toSeq
      .map(o => (o.getType, o.getValue[Integer](context, "Number").intValue, o.getValue[java.math.BigDecimal](context, "Amount").stripTrailingZeros.toPlainString))
  }

  /** Five local orders with numbers from n on and amounts k.25; returns n. */
  private def orders(): Int = {
    val n = ThreadLocalRandom.current().nextInt(1000000, Int.MaxValue - 10)
    (0 to 4).foreach(k => ExampleApp.order(n + k, s"$k.25"))
    n
  }

  /** Orders created through the core come back as remote orders: constraints, sort, limit and offset go to the service. */
  @Test
  def retrievesRemoteOrdersThroughTheOrdersService(): Unit = {
    val n = orders()
    assertEquals(Seq(("Shop.RemoteOrder", n + 2, "2.25"), ("Shop.RemoteOrder", n + 3, "3.25")),
      remoteOrders(s"//Shop.RemoteOrder[Number >= ${n + 1}][Number < ${n + 5}][Amount < 4]", 2, 1))
  }

  /** Counts go to the service's count: the aggregate, none matching, and the total of a paged retrieval. */
  @Test
  def countsRemoteOrders(): Unit = {
    val n = orders()
    val context = core.createSystemContext()
    assertEquals(3L, core.retrieveXPathQueryAggregate(context, s"count(//Shop.RemoteOrder[Number >= $n][Number < ${n + 5}][Amount > 2])"))
    assertEquals(0L, core.retrieveXPathQueryAggregate(context, s"count(//Shop.RemoteOrder[Number >= $n][Number < ${n + 5}][Amount > 100])"))
    val schema = core.createRetrievalSchema()
    schema.setAmount(2)
    val page = core.createXPathQuery(s"//Shop.RemoteOrder[Number >= $n][Number < ${n + 5}]").setRetrievalSchema(schema).setShouldRetrieveCount(true).executeRaw(context)
    assertEquals((2, 5L), (page.getRowCount, page.getTotalRowCount))
  }

  /** A remote object is retrieved by its id through its remote key; the id carries the entity; a gone remote object is null. */
  @Test
  def retrievesRemoteOrderById(): Unit = {
    val n = orders()
    val context = core.createSystemContext()
    val found = core.retrieveXPathQuery(context, s"//Shop.RemoteOrder[Number >= ${n + 1}][Number <= ${n + 2}]").asScala.toSeq
      .sortBy(_.getValue[Integer](context, "Number").intValue)
    assertEquals(core.getMetaObject("Shop.RemoteOrder").getId, found.head.getId.getEntityId)
    val byId = core.retrieveId(core.createSystemContext(), found.last.getId)
    assertEquals((found.last.getId, found.last.getValue[Integer](context, "Number")), (byId.getId, byId.getValue[Integer](context, "Number")))
    assertEquals(found.map(_.getId).toSet, core.retrieveIdList(core.createSystemContext(), found.map(_.getId).asJava).asScala.map(_.getId).toSet)
    core.delete(context, core.retrieveXPathQuery(context, s"//Shop.Order[Number = ${n + 1}]"))
    assertNull(core.retrieveId(core.createSystemContext(), found.head.getId))
  }

  /** A service location where nothing listens fails the retrieval with the connection error. */
  @Test
  def unreachableServiceFailsTheRetrieval(): Unit = {
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    location(s"http://127.0.0.1:$port/odata/shop/v1/")
    try {
      val error = assertThrows(classOf[Exception], () => remoteOrders("//Shop.RemoteOrder[Number >= 1]", 1, 0))
      assertTrue(Iterator.iterate[Throwable](error)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[java.net.ConnectException]), error.toString)
    } finally location(s"http://127.0.0.1:${ExampleApp.runtimePort}/odata/shop/v1/")
  }
}
