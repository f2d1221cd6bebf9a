package com.dravivo.modules.microflowengine

import java.math.BigDecimal
import java.util.{Date, UUID}

import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.{LogLevel, LogMessage, LogSubscriber}
import com.dravivo.m2ee.appcontainer.ExampleApp
import com.dravivo.m2ee.appcontainer.ExampleApp.await
import com.dravivo.modules.microflowengine.actions.list.AggregateUsingDatabaseAction
import com.dravivo.modules.microflowengine.actions.mxobject.RetrieveByXPathAction
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The example's microflows run through the started app's core: calls, decisions, loops, errors, queues and scheduled events. */
class MicroflowEngineTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val context = core.createSystemContext()
  private val shopLog = new java.util.concurrent.ConcurrentLinkedQueue[String]()
  core.registerLogSubscriber(new LogSubscriber("Test" + UUID.randomUUID(), LogLevel.INFO) {
    def processMessage(m: LogMessage): Unit = if (m.node.name == "Shop") shopLog.add(String.valueOf(m.message))
  })

  private def customer(): (String, IDravivoObject) = {
    val name = "C" + UUID.randomUUID()
    val c = core.instantiate(context, "Shop.Customer")
    c.setValue(context, "Name", name)
    (name, core.commit(context, c))
  }
  private def orders(name: String) =
    core.retrieveXPathQuery(context, s"//Shop.Order[Shop.Order_Customer/Shop.Customer/Name = '$name']").asScala.toSeq
  private def placeOrder(c: IDravivoObject, amount: BigDecimal): IDravivoObject =
    core.microflowCall("Shop.ACT_PlaceOrder").withParam("Customer", c).withParam("Amount", amount).execute(context)

  /** Create, commit, the decision's two branches and the merge, and the returned object; the after-startup microflow's Boolean. */
  @Test
  def placesOrdersThroughBothBranches(): Unit = {
    val (name, c) = customer()
    shopLog.clear()
    val large = placeOrder(c, new BigDecimal(150))
    assertEquals(Seq("Large order placed"), shopLog.asScala.toSeq)
    val small = placeOrder(c, new BigDecimal(50))
    assertEquals(Seq("Large order placed"), shopLog.asScala.toSeq)
    val stored = orders(name).map(o => o.getId -> o).toMap
    assertEquals(Set(large.getId, small.getId), stored.keySet)
    assertEquals(0, new BigDecimal(50).compareTo(stored(small.getId).getValue[BigDecimal](context, "Amount")))
    assertEquals(c.getId, stored(large.getId).getValue[AnyRef](context, "Shop.Order_Customer"))
    assertNotNull(stored(large.getId).getValue[Date](context, "Placed"))
    assertEquals(true, core.microflowCall("Shop.ASU_Startup").execute[java.lang.Boolean](context))
    assertEquals("Shop started", shopLog.asScala.last)
  }

  /** The decision fails on an empty amount after the commit: the commit is rolled back and the caller gets the microflow's exception. */
  @Test
  def failingMicroflowRollsBack(): Unit = {
    val (name, c) = customer()
    val e = assertThrows(classOf[MicroflowException], () => placeOrder(c, null))
    assertTrue(e.getMessage.contains("at Shop.ACT_PlaceOrder (Gateway : 'Large?')"), e.getMessage)
    assertEquals(Seq(), orders(name))
  }

  /** Retrieve by XPath, the loop that changes and commits each order, and the sub-microflow call; also as the scheduler runs it. */
  @Test
  def closesOpenOrdersInALoop(): Unit = {
    val (name, c) = customer()
    def open() = (1 to 3).map { _ =>
      val o = placeOrder(c, new BigDecimal(50)); o.setValue(context, "Status", "Open"); core.commit(context, o)
    }
    def statuses = orders(name).map(_.getValue[String](context, "Status")).toSet
    open()
    shopLog.clear()
    core.microflowCall("Shop.ACT_CloseOrders").execute[AnyRef](context)
    assertEquals(Set("Closed"), statuses)
    assertEquals(Seq("Open orders closed"), shopLog.asScala.toSeq)

    open()
    core.schedule("Shop.ACT_CloseOrders", new Date(System.currentTimeMillis + 100)).get()
    assertEquals(Set("Closed"), statuses)
    val info = core.retrieveXPathQuery(context, "//System.ScheduledEventInformation[Name = 'Shop.ACT_CloseOrders']").asScala
    assertTrue(info.exists(_.getValue[String](context, "Status") == "Completed"))
  }

  /** A microflow with an object parameter run in the background through the model's task queue. */
  @Test
  def runsAMicroflowThroughATaskQueue(): Unit = {
    val (name, c) = customer()
    core.microflowCall("Shop.ACT_PlaceOrder").withParam("Customer", c).withParam("Amount", new BigDecimal(70))
      .executeInBackground(context, "Shop.OrderQueue")
    await(orders(name).nonEmpty)
    assertEquals(0, new BigDecimal(70).compareTo(orders(name).head.getValue[BigDecimal](context, "Amount")))
  }

  /** Retrieve over an association, sort, create list and variable, a loop with an enumeration split (delete and continue, add to
   *  the list and change the variable, break), head, count, sum, change and roll back an object, a list returned; then the custom
   *  error handler of a failing sub-microflow call, which rolls back the deletion. */
  @Test
  def summarizesOrdersWithListsAndErrorHandler(): Unit = {
    def setup() = {
      val (name, c) = customer()
      val os = Seq(10 -> "Open", 20 -> "Closed", 30 -> "Open", 40 -> null, 50 -> "Open").map { case (amount, status) =>
        val o = core.instantiate(context, "Shop.Order")
        o.setValue(context, "Amount", new BigDecimal(amount)); o.setValue(context, "Status", status); o.setValue(context, "Shop.Order_Customer", c.getId)
        core.commit(context, o)
      }
      (name, c, os)
    }
    def summarize(c: IDravivoObject, extra: BigDecimal) = core.microflowCall("Shop.ACT_SummarizeOrders").withParam("Customer", c)
      .withParam("Extra", extra).execute[java.util.List[IDravivoObject]](context).asScala.map(_.getId)
    def amounts(name: String) = orders(name).map(_.getValue[BigDecimal](context, "Amount").intValue).sorted

    val (name, c, os) = setup()
    shopLog.clear()
    assertEquals(Seq(os(0).getId, os(2).getId), summarize(c, new BigDecimal(60)))
    assertEquals(Seq("2 40 40 10 3 30"), shopLog.asScala.toSeq.map(_.replace(".00", "")))
    assertEquals(Seq(10, 30, 40, 50, 60), amounts(name))

    val (name2, c2, os2) = setup()
    shopLog.clear()
    assertEquals(Seq(os2(0).getId, os2(2).getId), summarize(c2, null))
    assertEquals("Extra order failed", shopLog.asScala.last)
    assertEquals(Seq(10, 20, 30, 40, 50), amounts(name2))
  }

  /** Create with values and commit, change with commit and refresh, a while loop, a list from a sub-microflow, union, subtract, tail,
   *  range, list remove and clear, an inheritance split with a cast; a failing call with Continue and one with CustomWithoutRollBack
   *  keep the earlier changes (each failed call's own order is rolled back), and the error event in the handler rolls back all. */
  @Test
  def reviewsOrdersWithWhileLoopCastAndErrorKinds(): Unit = {
    def review(c: IDravivoObject, docType: String, fail: Boolean) = {
      val doc = core.instantiate(context, docType); doc.setValue(context, "Name", "pic")
      core.microflowCall("Shop.ACT_ReviewOrders").withParam("Customer", c).withParam("Doc", doc)
        .withParam("Fail", java.lang.Boolean.valueOf(fail)).execute[String](context)
    }
    def amounts(name: String) = orders(name).map(_.getValue[BigDecimal](context, "Amount").intValue).sorted

    val (name, c) = customer()
    assertEquals("1 1 0 1 3 6 pic", review(c, "System.Image", fail = false).replace(".00", ""))
    assertEquals(Seq(1, 6), amounts(name))
    assertTrue(review(customer()._2, "System.FileDocument", fail = false).endsWith(" 6 file"))

    val (name2, c2) = customer()
    val e = assertThrows(classOf[MicroflowException], () => review(c2, "System.FileDocument", fail = true))
    assertTrue(e.getMessage.contains("Large?"), e.getMessage)
    assertEquals(Seq(), amounts(name2))
  }

  /** A retrieve by XPath whose list only an aggregate on one branch of a decision uses, the other branch (walked first) without it:
   *  at load the aggregate becomes a database count and the retrieve is dropped; both branches still run. */
  @Test
  def countsOnOneBranchInTheDatabase(): Unit = {
    val structure = ExampleApp.component(classOf[com.dravivo.basis.component.MxRuntime]).getMainComponent.microflowEngine()
      .getMicroflowStructure("Shop.ACT_CountOrders")
    val actions = structure.microflowObjects.asScala.flatMap(o => Option(o.getMicroflowAction)).toSeq
    assertTrue(actions.exists(_.isInstanceOf[AggregateUsingDatabaseAction]) && !actions.exists(_.isInstanceOf[RetrieveByXPathAction]),
      actions.map(_.getClass.getSimpleName).toString)
    val (_, c) = customer()
    Seq(50, 60).foreach(a => placeOrder(c, new BigDecimal(a)))
    def count(all: Boolean) = core.microflowCall("Shop.ACT_CountOrders").withParam("Customer", c)
      .withParam("Count", java.lang.Boolean.valueOf(all)).execute[Number](context).longValue
    assertEquals((2L, -1L), (count(true), count(false)))
  }

  /** interrupt_request on a microflow run asynchronously that reads the database in a loop: it ends with the interruption. */
  @Test
  def interruptedMicroflowEndsWithItsInterruption(): Unit = {
    val result = core.executeAsync[AnyRef](context, "Shop.ACT_ScanOrders", false, new java.util.HashMap[String, AnyRef]())
    val runtime = ExampleApp.component(classOf[com.dravivo.basis.component.MxRuntime])
    def execution = runtime.getCurrentExecutions.flatMap(r => Option(r.get))
      .find(_.getActionStack.asScala.exists(a => String.valueOf(a.getActionName).contains("ACT_ScanOrders")))
    await(execution.isDefined)
    val answer = ExampleApp.admin("interrupt_request", new org.json.JSONObject().put("request_id", execution.get.getExecutionId))._2
    assertTrue(answer.getJSONObject("feedback").getBoolean("result"), answer.toString)
    val ended = assertThrows(classOf[java.util.concurrent.ExecutionException], () => result.get(20, java.util.concurrent.TimeUnit.SECONDS))
    assertTrue(Iterator.iterate[Throwable](ended)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[InterruptedException]), ended.toString)
  }
}
